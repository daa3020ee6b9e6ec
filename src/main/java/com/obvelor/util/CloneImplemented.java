package com.obvelor.util;

/**
 * Marks classes that implement a public clone, so holders of the interface can copy them.
 */
public interface CloneImplemented extends Cloneable
{
   /**
    * Declared here so clone() can be called through the interface type, since Object.clone is
    * protected.
    */
   Object clone() throws CloneNotSupportedException;
}
