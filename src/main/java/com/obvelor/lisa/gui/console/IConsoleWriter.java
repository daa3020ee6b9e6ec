package com.obvelor.lisa.gui.console;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Interface used to push data into a Console instance
 * 
 */
public interface IConsoleWriter
{

    /**
     * Each call pushes one log4j event into the console; a writer decides how it is shown.
     */
    void write(LoggingEvent loggingEvent);

}
