package com.obvelor.util;

/**
 * Makes and recycles the objects of an {@link ObjectPool}.
 */
public interface ObjectPoolFactory
{
   /**
    * Makes a new object for the pool.
    */
   Object makePooledObject() throws Exception;

   /**
    * Prepares an object that was checked back in for its next user.
    */
   void resetForReuse(Object disposed);
}
