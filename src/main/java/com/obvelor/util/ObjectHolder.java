package com.obvelor.util;

/**
 * A mutable box, so an anonymous class or another thread can hand a value back to the code that
 * created the holder.
 */
public class ObjectHolder<T>
{
   private volatile T o;

   public ObjectHolder()
   {
   }

   public T getO()
   {
      return o;
   }

   public void setO(T o)
   {
      this.o = o;
   }

   public String toString()
   {
      return String.valueOf(o);
   }
}
