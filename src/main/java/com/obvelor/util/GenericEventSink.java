package com.obvelor.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simple synchronous event fan-out: every pushed event is handed, on the caller's thread, to
 * each registered listener in the order the listeners were added.
 */
public class GenericEventSink
{
   private static final Log log = LogFactory.getLog(GenericEventSink.class.getName());

   /**
    * Receives the events pushed into a sink.
    */
   public interface Listener
   {
      void eventReceipt(Object event);
   }

   /**
    * Copy-on-write, so a listener may add or remove listeners while an event is being delivered;
    * the change takes effect from the next push.
    */
   private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

   public void addListener(Listener l)
   {
      // Null and already registered listeners are ignored, so each listener gets each event once.
      if (l != null && !listeners.contains(l))
         listeners.add(l);
   }

   public void removeAllListeners()
   {
      listeners.clear();
   }

   /**
    * Delivers the event to every listener. A listener that throws is logged and skipped, so the
    * remaining listeners still receive the event.
    */
   public void pushEvent(Object event)
   {
      // Iterates a snapshot of the list taken when the loop starts.
      for (Listener l : listeners)
      {
         // Only RuntimeExceptions are caught; an Error stops delivery and reaches the caller.
         try
         {
            l.eventReceipt(event);
         }
         catch (RuntimeException e)
         {
            log.warn("Listener " + l + " failed on event " + event, e);
         }
      }
   }
}
