package com.obvelor.util;

/**
 * Receives events from a {@link ThreadedEventSink}; eventReceipt runs on one of the sink's pool
 * threads, never on the thread that raised the event.
 */
public interface ThreadedEventListener
{
   /**
    * A listener that throws is logged; later listeners still get the event.
    */
   void eventReceipt(Object event);
}
