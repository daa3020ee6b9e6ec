/*
 * Checked exception for dynamic-execution errors that logs itself at info level when created,
 * using a localized prefix followed by its toString, whenever info logging is enabled.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DynExecEx extends LisaException {

    private static final long serialVersionUID = 4396623624009743142L;

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.DynExecEx"); //$NON-NLS-1$

    private int version = 1;

    public DynExecEx(String msg, String where, Throwable nested) {
        // The superclass takes where before msg, the reverse of this constructor's parameter
        // order.
        super(where, msg, nested);
        if (cat.isInfoEnabled()) {
            cat.info(ModuleLegacy.resources.get("dynexec.deex.gotone") + " " + toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    public DynExecEx(String msg, Throwable nested) {
        // Same self-logging as the three-argument form, with no location passed.
        super(msg, nested);
        if (cat.isInfoEnabled()) {
            cat.info(ModuleLegacy.resources.get("dynexec.deex.gotone") + " " + toString()); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
