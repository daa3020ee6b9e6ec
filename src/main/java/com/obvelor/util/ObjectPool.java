package com.obvelor.util;

import java.util.LinkedList;

/**
 * A pool of reusable objects made by an {@link ObjectPoolFactory}. checkOut hands out an idle
 * object, making a new one when none is idle; checkIn resets the object and keeps it for the next
 * checkOut.
 */
public class ObjectPool
{
   private final ObjectPoolFactory factory;
   private final LinkedList<Object> idle = new LinkedList<Object>();

   /**
    * @param factory makes and resets the pooled objects
    * @param initialSize how many objects are made up front
    * @throws Exception when the factory fails to make the initial objects
    */
   public ObjectPool(ObjectPoolFactory factory, int initialSize) throws Exception
   {
      this.factory = factory;
      for (int i = 0; i < initialSize; i++)
         idle.add(factory.makePooledObject());
   }

   public Object checkOut() throws Exception
   {
      synchronized (idle)
      {
         if (!idle.isEmpty())
            return idle.removeFirst();
      }
      return factory.makePooledObject();
   }

   public void checkIn(Object o)
   {
      if (o == null)
         return;
      factory.resetForReuse(o);
      synchronized (idle)
      {
         idle.addLast(o);
      }
   }
}
