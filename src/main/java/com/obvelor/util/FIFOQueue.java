package com.obvelor.util;

import java.util.LinkedList;

/**
 * A synchronized first-in first-out queue: push adds at the tail, pop takes from the head.
 */
public class FIFOQueue
{
   private final LinkedList<Object> list = new LinkedList<Object>();

   public synchronized void push(Object o)
   {
      list.addLast(o);
   }

   /**
    * @return the oldest element, or null when the queue is empty
    */
   public synchronized Object pop()
   {
      // Null also means "empty", so a pushed null can't be told apart from an empty queue.
      return list.isEmpty() ? null : list.removeFirst();
   }

   /**
    * Each call is atomic on its own. Between empty() and pop() another thread may take the
    * element, so test the result of pop instead.
    */
   public synchronized boolean empty()
   {
      return list.isEmpty();
   }

   public synchronized int size()
   {
      return list.size();
   }

   public synchronized void clear()
   {
      list.clear();
   }
}
