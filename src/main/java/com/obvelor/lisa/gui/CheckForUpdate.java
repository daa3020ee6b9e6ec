package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper class for doing the actual update checking
 */
public class CheckForUpdate {
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.CheckForUpdate");

    private static final String URL_KEY = "lisa.update.URL";
    private static final String EVERY_KEY = "lisa.update.every";
    private static final String LAST_DONE_KEY = "lisa.update.last";
    /**
     * Shared object returned whenever no check runs or a check fails.
     */
    private static final UpdateResults NO_NEWER = new UpdateResults();
    @NonNls
    private static UpdateResults NEWER_CORE = new UpdateResults("install", true);

    public static class UpdateResults {
        private String newerComponents = "";
        private boolean newer = false;

        public UpdateResults() {
        }

        public UpdateResults(String newerComponents, boolean newer) {
            this.newerComponents = newerComponents;
            this.newer = newer;
        }

        public String getNewerComponents() {
            return newerComponents;
        }

        public boolean isNewer() {
            return newer;
        }
    }

    @NonNls
    private static final String VERSION_0 = "0";
    @NonNls
    private static final String VERSION_0_0_0_0 = "0.0.0.0";
    @NonNls
    private static final String VERSION_0_0_0 = "0.0.0";
    @NonNls
    private static final String VERSION_0_0 = "0.0";
    @NonNls
    private static final String REGEX_DOT = "\\.";

    /**
     * Check by comparing the local buildinfo.txt to the remote server's. Throw
     * up a dialog if there is an update.
     *
     * @param owner the component for the dialogs
     */
    public static void checkForUpdate(Component owner) {
        UpdateResults updateResults = isUpdateAvailable();
        if (updateResults.isNewer()) {
            String msg;
            // NEWER_CORE, or an empty component list, gets the plain message; otherwise the
            // message names the newer components.
            if (updateResults == NEWER_CORE || updateResults.getNewerComponents() == null || updateResults.getNewerComponents().length() == 0) {
                msg = ModuleLegacy.resources.get("check4update.newIsAvail.msg", new String[]{});
            } else {
                String fill[] = new String[]{updateResults.getNewerComponents()};
                msg = ModuleLegacy.resources.get("check4update.newIsAvailDetail.msg", fill);
            }
            LisaGuiPanel.infoMsg(owner, ModuleLegacy.resources.get("check4update.title", new String[]{}), msg);
        } else {
            cat.debug("No newer DevTest Solutions version available or did not check.");
        }
    }

    /**
     * Check by comparing the local buildinfo.txt to the remote server's.
     *
     * @return UpdateResults object, basically a bean with booleans/Strings
     */
    public static UpdateResults isUpdateAvailable() {
        try {
            // if there is a property url, then we are on...
            String s = System.getProperty(URL_KEY);
            // With no update URL property the check is off and nothing is fetched.
            if (s == null || s.length() == 0) {
                return NO_NEWER;
            }
            if (!shouldCheck()) {
                return NO_NEWER;
            }

            boolean results = false;

            // The base buildinfo.txt is compared against the local build number from Environment.
            String pre46buildinfo = goGetBuildInfo(new URL(s + "buildinfo.txt"));
            if (compareTheTwo(pre46buildinfo)) {
                results = true;
            }

            // compare each local component build info file against the remote one for that component
            ClassLoader cl = Splash.buildSpecialClassLoader();
            StringBuilder newerComps = new StringBuilder("");
            List<String> buildInfoFiles = Splash.getBuildInfoFiles();
            // Each local component build info file is compared with the remote
            // "buildinfo-<comp>.txt", and newer components are joined with ", ".
            for (String buildInfoFile : buildInfoFiles) {
                cat.debug("Found build info file - " + buildInfoFile);
                Matcher matcher = Splash.BUILD_INFO_FILE.matcher(buildInfoFile);
                if (matcher.matches()) {
                    String comp = matcher.group(1);

                    URL url = Splash.loadResource(cl, buildInfoFile);
                    if (url != null) {
                        try (InputStream is = url.openStream()) {
                            Properties buildInfoProps = new Properties();
                            buildInfoProps.load(is);
                            String version = buildInfoProps.getProperty("lisa.build.number", "unknown");
                            String rbi = goGetBuildInfo(new URL(s + "buildinfo-" + comp + ".txt"));
                            boolean isNewVersionAvail = compareTheTwo(rbi, version);

                            results |= isNewVersionAvail;
                            if (isNewVersionAvail) {
                                if (newerComps.length() != 0) {
                                    newerComps.append(", ");
                                }
                                newerComps.append(comp);
                            }
                        } catch (IOException | TestRunException e) {
                            cat.debug("unable to load version information for " + comp, e);
                        }
                    }
                }
            }

            return new UpdateResults(newerComps.toString(), results);
        } catch (IOException | TestRunException e) {
            cat.debug("Error reading build info.", e);
            return NO_NEWER;
        }
    }

    private static boolean shouldCheck() {
        if ((VERSION_0.equals(Environment.getBuildNumber()) || VERSION_0_0_0_0.equals(Environment.getBuildNumber())) &&
              (VERSION_0_0_0.equals(Environment.getVersionNumber()) || VERSION_0_0.equals(Environment.getVersionNumber()))) {
            return false;
        }

        // The interval defaults to 7 when the property is unset; 0 means check on every call.
        int every = TestExec.convertStateInt(System.getProperty(EVERY_KEY), 7);

        if (every == 0) {
            return true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(ModuleLegacy.resources.get("gui.chkup.dateformat", new String[]{}));
        // Days are numbers from the resource date format, so last + every compares them only as
        // plain numbers.
        long today = Long.valueOf(sdf.format(new Date(System.currentTimeMillis())));

        long last = LisaPrefs.getLong(LAST_DONE_KEY, 0);
        // Today is stored only when a check is going to run, so the interval counts from the
        // last actual check.
        if (last == today) return false;

        if (last + every <= today) {
            LisaPrefs.setPersistentPref(LAST_DONE_KEY, String.valueOf(today));
            return true;
        }
        return false;
    }


    private static String goGetBuildInfo(URL url) throws IOException, TestRunException {
        TestExec ts = TestExec.makeSimpleTestExec();
        CommTrans c = new CommTrans(ts);
        cat.debug("loading " + url.toString());
        c.sendGET(url);
        return c.getResult();
    }

    private static boolean compareTheTwo(String rbi, String localBuildNumber) throws IOException {
        ByteArrayInputStream is = new ByteArrayInputStream(rbi.getBytes());
        Properties remote = new Properties();
        remote.load(is);
        String rver = remote.getProperty("lisa.version.number", VERSION_0);
        // Falls back to the "version.number" key when "lisa.version.number" is absent or "0".
        if (VERSION_0.equals(rver)) rver = remote.getProperty("version.number", VERSION_0);

        String rbuild = remote.getProperty("lisa.build.number", VERSION_0);

        if (cat.isDebugEnabled()) {
            cat.debug("Local build is " + localBuildNumber + " and remote build is " + rbuild);
        }

        return compareVersionStrings(rbuild, rver, localBuildNumber);
    }

    private static boolean compareTheTwo(String rbi) throws IOException {
        String localBuild = Environment.getBuildNumber();
        return compareTheTwo(rbi, localBuild);
    }

    /**
     * Given a remote build and version and the local build (assume the remote
     * is XXX.YYY.ZZZ and the local is AAA.BBB.CCC) returns true if the
     * remote is newer than local.
     *
     * @param rbuild remote build
     * @param rver remote version
     * @param localBuild local build AAA.BBB.CCC or XXX.YYY.ZZZ
     * @return true if remote is newer than local
     */
    public static boolean compareVersionStrings(String rbuild, String rver, String localBuild) {
        String remoteBuild = rbuild;

        // if the build number doesn't start with the version, treat them as separate
        // and combine them into X.Y.Z.n where n is the build number.
        if (!rbuild.startsWith(rver)) {
            // check if there are enough dots
            remoteBuild = rver;
            if (rver.length() < 5) remoteBuild += ".0";
            remoteBuild += "." + rbuild;
        }

        // it is so old, there isn't a number
        if (VERSION_0.equals(remoteBuild)) {
            return false;
        }
        // YYY >, <, or = AAA if > we are out of date
        if (cat.isDebugEnabled()) {
            cat.debug("Comparing Local build of " + localBuild + " against remote build of " + remoteBuild);
        }

        String[] lParts = localBuild.split(REGEX_DOT);
        String[] rParts = remoteBuild.split(REGEX_DOT);

        // Parts are compared as numbers from the left; parts that do not parse count as 0, so "10"
        // beats "9".
        for (int i = 0; i < lParts.length; i++) {
            int l = TestExec.convertStateInt(lParts[i], 0);

            // if there aren't any more remote parts and the locals are the same. Assume the remote is an older
            if (rParts.length <= i) {
                cat.debug("didn't find any more digits in the remote version so local must be newer");
                return false;
            }

            int r = TestExec.convertStateInt(rParts[i], 0);
            if (r > l) {
                cat.debug("remote " + r + " > local " + l + " so the remote is newer than the local - need to update");
                return true;
            } else if (r < l) {
                cat.debug("remote " + r + " < local " + l + " so the remote is older than the local - no need to update");
                return false;
            }
        }
        // Now local version is 1.2.3 and the remote version is 1.2.3.1
        if (rParts.length > lParts.length) {
            cat.debug("we found more remote parts than local, so we must need to update");
            return true;
        }
        cat.debug("we are equal");
        // equal, so no update
        return false;
    }

    // manual test entry point that shows the update check dialog.
    public static void main(String[] args) {
        LisaFrame f = new LisaFrameSwing();
        f.setVisible(true);
        checkForUpdate(f);
    }

}
