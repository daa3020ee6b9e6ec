package com.obvelor.util.log4j;

import com.obvelor.util.advice.Advice;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names the loggers that report advice. Code that changes log levels across the board leaves
 * these alone, so advice is still reported while logging is turned down.
 */
public final class LoggerAdvice {

    private static final Set<String> PROTECTED_LOGGERS;

    static {
        // A LinkedHashSet keeps insertion order, so callers see the advice logger first.
        Set<String> s = new LinkedHashSet<String>();
        s.add(Advice.LOGGER_NAME);
        // This class's own logger is protected too.
        s.add(LoggerAdvice.class.getName());
        // Unmodifiable, so callers cannot add or drop protected names from the one shared set.
        PROTECTED_LOGGERS = Collections.unmodifiableSet(s);
    }

    private LoggerAdvice() {
    }

    /**
     * @return the names of the loggers whose level must not be changed; unmodifiable
     */
    public static Set<String> getProtectedLoggers() {
        return PROTECTED_LOGGERS;
    }
}
