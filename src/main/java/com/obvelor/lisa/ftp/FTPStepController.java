/*
 * Gives the generic StepDelegateController, typed on FTPStep, the FTP step's editor name, help
 * text, a new step object and its favourite filters.
 */
package com.obvelor.lisa.ftp;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;

import java.util.Collection;

/**
 * Controller of the FTP step.  The error connection is handled by the base class, since the step
 * is a StepWithErrorHandler.
 */
public class FTPStepController extends StepDelegateController<FTPStep> {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.ftp.FTPStepController";

    public FTPStepController() {
        super();
    }

    @Override
    public String getEditorName() {
        // The name comes from ModuleCore's resources, while the help text below comes from
        // ModuleLegacy's.
        return ModuleCore.resources.get("com.obvelor.lisa.ftp.FTPStep.name");
    }

    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.ftp");
    }

    /**
     * Each call builds a new FTPStep for the controller to work on.
     */
    @Override
    protected FTPStep createImpl() {
        return new FTPStep();
    }

    @Override
    public Collection<FullTypeExplain> getFavoriteFilters() {
        // Returns the same static collection object each time, shared with every other reader of
        // FilterController.otherFavorites.
        return FilterController.otherFavorites;
    }
}
