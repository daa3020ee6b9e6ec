package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

/**
 * Exception representing the user canceling editing in the visual Asset editor window.  It is useful to know when
 * the exception occurs whether the parameters have been changed.
 *
 */
public class ConversionCanceledException extends LisaException
{


    /**
     * See {@link LisaException#LisaException(String)}.
     *
     * @param notError See {@link LisaException#LisaException(String)}
     */
    public ConversionCanceledException(String notError )
    {
        // A null cause marks a cancel that wraps no underlying error.
        this( notError, null );
    }

    /**
     * See {@link LisaException#LisaException(String, Throwable)}.
     *
     * @param notError See {@link LisaException#LisaException(String)}
     * @param realExceptionButSilent See {@link LisaException#LisaException(String, Throwable)}
     */
    public ConversionCanceledException(String notError, Throwable realExceptionButSilent )
    {
        // The message marks a user cancel rather than a failure; callers can tell a cancel apart
        // from an error by this type.
        super( notError, realExceptionButSilent );
    }

}
