package com.obvelor.util;

/**
 * Caches an object made by a factory and remakes it once the cached copy is older than the
 * refresh interval. A refresh interval of 0 remakes the object on every call.
 */
public class AutoRefreshObject
{
   /**
    * Makes a fresh copy of the cached object.
    */
   public interface Factory
   {
      Object makeObject();
   }

   private final long refreshMs;
   private final Factory factory;
   private Object object = null;
   private long madeAt = 0L;
   private boolean made = false;

   /**
    * @param refreshMs the age in milliseconds after which the object is remade
    * @param factory makes the object
    */
   public AutoRefreshObject(long refreshMs, Factory factory)
   {
      this.refreshMs = refreshMs;
      this.factory = factory;
   }

   /**
    * Returns the cached object, remaking it first when it is missing or too old. The factory
    * runs on the calling thread; concurrent callers wait for it and then share its result.
    */
   public synchronized Object getObject()
   {
      long now = System.currentTimeMillis();
      // The made flag forces the first build whatever madeAt holds. A refreshMs of 0 or less
      // remakes the object on every call.
      if (!made || refreshMs <= 0 || now - madeAt >= refreshMs)
      {
         object = factory.makeObject();
         // Age counts from the end of makeObject. So with refreshMs 1000 and a factory taking 300
         // ms, the object is kept for a full second after it is made.
         madeAt = System.currentTimeMillis();
         made = true;
      }
      return object;
   }
}
