package com.obvelor.lisa.test;

/**
 * NameGenerator provides generic methods for naming of things
 */
public interface NameGenerator
{
   /**
    * @return a name for this step.
    */
   String generateName();
   
   /**
    * @return true if <code>name</code> was calculated by the NameGenerator
    */
   boolean isGeneratedName(String name);
}
