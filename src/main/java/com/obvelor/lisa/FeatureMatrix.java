package com.obvelor.lisa;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.IVSNode;
import com.obvelor.lisa.test.Signature;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.util.license.ILicense;

/**
 * Which features this program may use. Every feature rests on the licence: without a loaded
 * licence each gate is closed. With one, the edition decides: the VSE edition (6) has the virtual
 * service features only, the other editions have the rest, and the virtual service bundle and
 * cloud labs (DCM) only when the licence grants them. A licence term set to "false" closes the
 * feature of that name.
 */
public class FeatureMatrix {

    @NonNls private static final String TERM_VSE = "vse";
    @NonNls private static final String TERM_DCM = "dcm";

    private FeatureMatrix() {
    }

    private static boolean isVseEdition() {
        return Environment.getEdition() == Environment.VSE_EDITION;
    }

    /**
     * @param term     the licence term naming the feature
     * @param byDefault the answer when the licence does not name it
     * @return false without a licence; else whether the licence's term grants the feature
     */
    private static boolean licensed(String term, boolean byDefault) {
        // Without a licence every gate is closed, whatever byDefault says.
        if (!Environment.isLicenseLoaded()) {
            return false;
        }
        ILicense lic = Environment.getLicense(false);
        if (lic == null) {
            return false;
        }
        String v = lic.getCustomLicenseTerm(term);
        // The licence does not name the term.
        if (v == null) {
            return byDefault;
        }
        // Only "true" or "yes" grant, in any case and with surrounding spaces ignored. Any other
        // value closes the feature, e.g. "false", "1" or "".
        return "true".equalsIgnoreCase(v.trim()) || "yes".equalsIgnoreCase(v.trim());
    }

    /** a feature of the full editions, not of the VSE edition */
    private static boolean fullEditionFeature(String term) {
        // The edition is checked first, so in the VSE edition the licence is never consulted.
        return !isVseEdition() && licensed(term, true);
    }

    public static boolean canConnectToServer() {
        return licensed("server", true);
    }

    public static boolean canDoReporting() {
        return licensed("reporting", true);
    }

    public static boolean canViewSource() {
        return licensed("viewSource", true);
    }

    public static boolean hasVseBundle() {
        // In the VSE edition the bundle is on unless the licence turns it off. Other editions need
        // the term set explicitly.
        return isVseEdition() ? licensed(TERM_VSE, true) : licensed(TERM_VSE, false);
    }

    public static boolean canVseDoLoad() {
        // Load testing also needs the bundle itself.
        return hasVseBundle() && licensed("vseLoad", true);
    }

    public static boolean hasDCM() {
        return licensed(TERM_DCM, false);
    }

    public static boolean canDoCVS() {
        return fullEditionFeature("cvs");
    }

    public static boolean canDoMobileTesting() {
        return fullEditionFeature("mobile");
    }

    public static boolean canDoWebTesting() {
        return fullEditionFeature("web");
    }

    public static boolean canEditAlerts() {
        return fullEditionFeature("alerts");
    }

    /**
     * Editing and raising alerts share the "alerts" term, so they are always granted together.
     */
    public static boolean canRaiseAlerts() {
        return fullEditionFeature("alerts");
    }

    public static boolean canExternalMetrics() {
        return fullEditionFeature("externalMetrics");
    }

    public static boolean canLisaInt() {
        return fullEditionFeature("lisaint");
    }

    public static boolean canPathfinder() {
        return fullEditionFeature("pathfinder");
    }

    public static boolean canRunDoc() {
        return fullEditionFeature("runDoc");
    }

    public static boolean canTestSuites() {
        return fullEditionFeature("suites");
    }

    /**
     * @return whether a document may hold any kind of step; when not, each step is checked with
     *         {@link #canSeeNode(String)}
     */
    public static boolean canSaveAnyNode() {
        return fullEditionFeature("allNodes");
    }

    /**
     * @param nodeType the class name of a step
     * @return whether the step may be used: every step in the full editions, the virtual service
     *         steps in the VSE edition
     */
    public static boolean canSeeNode(String nodeType) {
        // No licence closes every step, before the edition is looked at.
        if (!Environment.isLicenseLoaded()) {
            return false;
        }
        if (!isVseEdition()) {
            return true;
        }
        try {
            // Loading with initialize=false means checking a step runs none of its static
            // initializers. A class that is missing or fails to link is refused.
            Class<?> c = Class.forName(nodeType, false, Environment.getClassLoader());
            return IVSNode.class.isAssignableFrom(c);
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * A test case signed by the VSE edition opens everywhere; the VSE edition opens only test
     * cases it signed itself (or unsigned ones, which carry no edition).
     *
     * @param tc  the test case being read
     * @param sig its signature, null when it has none
     */
    public static boolean canOpenThisTestcase(TestCase tc, Signature sig) {
        // Unsigned test cases, and every test case in the full editions, open.
        if (sig == null || !isVseEdition()) {
            return true;
        }
        try {
            return sig.getEdition() == Environment.VSE_EDITION;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
