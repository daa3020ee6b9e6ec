package com.obvelor.util;

/**
 * Called by {@link Pulse} each time its interval elapses.
 */
public interface PulseCallback
{
   /**
    * Exceptions thrown here are logged; a repeating callback stays registered.
    */
   void pulse();
}
