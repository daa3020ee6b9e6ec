/*
 * Holds one log record as logger name, level and message text, fixed at construction and exposed
 * read-only.
 */
package com.obvelor.lisaint;

import java.io.Serializable;

/**
 * A log message written by a component while it handled the transaction.
 */
public class LoggedMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String logger;
    private String level;
    private String message;

    public LoggedMessage() {
    }

    public LoggedMessage(String logger, String level, String message) {
        this.logger = logger;
        this.level = level;
        this.message = message;
    }

    public String getLogger() {
        return logger;
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        // Gives "[level] logger: message", for example "[WARN] db: slow query"; a null field
        // prints as "null".
        return "[" + level + "] " + logger + ": " + message;
    }
}
