/*
 * Answers feature-enablement queries through a single enum instance by matching the feature ID
 * against fixed groups of strings. Most groups need both a license check from FeatureMatrix and a
 * permission check for the current user from LisaSecurityManager. The two open actions also pass
 * when the environment edition is 6. Unknown IDs are disabled. Nothing is cached, so each call
 * queries the edition, license and permissions again.
 */
package com.obvelor.lisa.auth;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;

/**
 * Issues enablement decisions for specific system features or capabilities.
 * This class maps feature identifiers (typically VSE-specific) to license
 * bundle features and ACL activities.  Clients can use the {@link #isEnabled(String)}
 * method to determine whether a given feature's underlying implementation should
 * be enabled or not.
 */
public enum PolicyDecisionPoint implements IPolicyDecisionPoint {

    INSTANCE;

    public boolean isEnabled(String id) {
        // edition 6 is the VSE edition
        final boolean IS_VSE_EDITION = Environment.getEdition() == 6;
        boolean enabled = false;

        // Switching on a null id throws NullPointerException, which matches the interface's rule
        // that id must not be null.
        switch (id) {
            case "openVSI":
            case "combineSIProjMenuItem":
                // Opening is allowed in edition 6 whatever the license or permission. Otherwise
                // both the VSE bundle and VIEW_VSI are needed, and because && short-circuits, the
                // permission is checked only when the bundle is present.
                enabled = IS_VSE_EDITION ||
                        (FeatureMatrix.hasVseBundle() &&
                         LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_VSI, false));
                break;

		    case "openVSM":
                // Same rule as above, gated by VIEW_VSM.
                enabled = IS_VSE_EDITION ||
                        (FeatureMatrix.hasVseBundle() &&
                         LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_VSM, false));
		      break;
		      
            case "newVSIScratch":
            case "newVSIScratchProjMenuItem":
            case "newVSIProjMenu":
            case "newVSIWSDLProjMenuItem":
            case "newVSIWADLProjMenuItem":
            case "newVSILayer7ProjMenuItem":
            case "newVSIRRProjMenuItem":
            case "newVSIPCAPProjMenuItem":
            case "newVSIRecordProjMenuItem":
            case "newVSIFromWSDL":
            case "newVSIRAMLProjMenuItem":
            case "newVSIFromRAML":
            case "newVSIFromWADL":
            case "newVSISwaggerProjMenuItem":
            case "newVSIFromSwagger":
            case "newVSIFromLayer7WSDL":
            case "newVSIRRPair":
            case "newVSIRecording":
            case "project.menu.new.vsi":
            case "menu.filenew.vsi":
                // Creation has no edition shortcut, so even edition 6 needs the bundle and the
                // NEW_VSI permission.
                enabled = FeatureMatrix.hasVseBundle() &&
                          LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSI, false);
                break;
            case "newVSM":
		      case "newVSMProject":
		        // Same as VSI creation, gated by NEW_VSM.
		        enabled = FeatureMatrix.hasVseBundle() &&
		                  LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.NEW_VSM, false);
		        break;

            case "wsdlBundler":
                enabled = true;

            // Both this ID and wsdlBundler end with enabled set to true, with no license or
            // permission check.
            case "bubba":
                enabled = true;
                break;

		    case "deployVSE":
		    	// Deployment needs the VSE bundle and the VSE_SERVICE_DEPLOYMENT activity.
		    	enabled = FeatureMatrix.hasVseBundle() &&
		            LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VSE_SERVICE_DEPLOYMENT, false);
		      break;

            case "PFUI":
                // Gated by Pathfinder licensing rather than the VSE bundle, plus the
                // PATHFINDER_ADMINISTRATION activity.
                enabled = FeatureMatrix.canPathfinder() &&
                          LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.PATHFINDER_ADMINISTRATION, false);
                break;
            // String cases match exactly, so any unlisted or differently cased ID returns false.
            default:
                enabled = false;
        }

        return (enabled);
    }
}
