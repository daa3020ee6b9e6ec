package com.obvelor.lisa.testing;

import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.testing.suitemon.SuiteRunPanel;
import com.obvelor.util.swing.SoftRefActionListener;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StageRegressionRun extends LisaGuiPanel {

	private static final long serialVersionUID = 1L;

	public static Log log = LogFactory.getLog(StageRegressionRun.class.getName());

    public static String title = ModuleLegacy.resources.get("testing.stagerr.title", new String[0]);

    /**
     * Replaced on every doRun; the old one is removed from the panel first.
     */
    private SuiteRunPanel rp;
    private StagedSuite ss;
    private ModelArchive mar;
    private boolean useTR;
    
    /**
     * Becomes true only once a run panel has been started; it is never reset.
     */
    private boolean isRunnable = false;

    public static SetupPanel doStagedRegressionSetup()
    {
        return SetupPanel.doDialog(LisaFrame.getMe());
    }

    
    public StageRegressionRun(SetupPanel sp)
    {
        try
        {
            useTR = sp.isUseTestRegistryOn();
            // The suite document path feeds both the archive info and the lookup of the project
            // root.
            ModelArchiveInfo marInfo = ModelArchiveInfo.createSuiteMARInfo(sp.getSuiteDoc(), sp.getConfiguration());
            mar = new ModelArchive(Project.loadProject(new File(ProjectManager.getProjectRoot(sp.getSuiteDoc()))), marInfo);
            setup();
            doRun();
        }catch (RuntimeException ex)
        {
            // Forced close so a partly built panel is destroyed even if something was already
            // running.
            closePanel(true);
            throw ex;
        }
    }

    public StageRegressionRun(ModelArchive mar, boolean useRegistry)
    {
        try
        {
            this.mar = mar;
            useTR = useRegistry;
            setup();
            doRun();
        }catch (RuntimeException ex)
        {
            closePanel(true);
            throw ex;
        }
    }
    
    public boolean isRunnable() {
    	return isRunnable;
    }

    public String getAppName()
    {
        return title;
    }

    public String getContextHelpPage()
    {
        return ModuleLegacy.resources.get("gui.help.stageregressions.page", new String[0]);
    }

    public boolean hasChanged()
    {
        return false;
    }

    /**
     * True only when the run was set up to use the test registry.
     */
    public boolean isRegistryDependent()
    {
        return useTR;
    }
    public String getHelpString()
    {
        return ModuleLegacy.resources.get("gui.help.stageRegressions", new String[0]);
    }

    
	/**
	 * Bound through SoftRefActionListener with this panel as target; closing is not forced, so it
	 * is refused during a run.
	 */
	private static class Closer extends SoftRefActionListener
	{
		public void actionPerformed(Object target, ActionEvent e)
		{
			StageRegressionRun srr = (StageRegressionRun) target;
			srr.closePanel(false);
		}
	}

	/**
	 * Save and Save As are disabled since hasChanged is always false and there is nothing to save.
	 */
	public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll)
	{
		close.setEnabled(true);
		closeAll.setEnabled(true);
		Closer cls = new Closer();
		cls.setTarget(this);
		close.addActionListener(cls);
		save.setEnabled(false);
		saveAs.setEnabled(false);
	}

    private void setup()
    {
        setLayout(new BorderLayout());
        JPanel ttop = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("gui.lmp.suiteapptab", new String[0]));
        add(ttop, "North");
    }

    // Reload the mar from the current Lisa Project and re-run.
    public void rebuildSuiteAndExecute() {

        // Uses the main frame's current project rather than the originally loaded one, but keeps
        // the existing archive info.
        Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
    	mar = new ModelArchive(project, mar.getMARInfo());
    	doRun();
    }

    public void doRun()
    {
        TestRegistry tr = null;
        // tr is also null if the registry is unavailable, and makeStagedSuite then runs the suite
        // locally.
        if(useTR)
            tr = TestAdmin.getTestRegistry();
        doRun(mar, tr);
    }

    private void doRun(ModelArchive mar, TestRegistry tr)
    {
        if(rp != null)
        {
            remove(rp);
            rp = null;
        }
        ss = makeStagedSuite(tr, mar);
        // makeStagedSuite has already shown the error, so the panel just closes.
        if(ss == null)
        {
            closePanel(true);
            return;
        }
        // A suite with no tests shows an error and throws; when reached from a constructor, this
        // closes the panel there.
        if(ss.getTestCount() < 1) {
        	errorMsg(this, title, ModuleCore.resources.get("autogen.testing.StageRegressionRun.str.0", new String[0]));
        	throw new IllegalStateException(ModuleCore.resources.get("autogen.testing.StageRegressionRun.str.1", new String[0]));
        }
        rp = new SuiteRunPanel(this, ss, mar.getMARInfo().getDeploymentParameter("PrimaryAsset"));
        add(rp, "Center");
        rp.go();
        // Set only after the run panel has been added and started.
        isRunnable = true;
    }

    public void hitCancel()
    {
        if(rp != null && rp.isRunning())
        {
            boolean yep = askYesNo(this, title, ModuleLegacy.resources.get("testing.stagerr.closeQ", new String[0]));
            // Rechecked because the run may have finished while the question was open.
            if(yep && rp != null && rp.isRunning())
                try
                {
                    // Only stops the suite; the panel stays open until closed again.
                    ss.stopRunningNative();
                }
                catch(Exception e)
                {
                    errorMsg(this, title, ModuleCore.resources.get("autogen.testing.StageRegressionRun.str.2", new String[0]), e);
                }
        } else
        {
            closePanel(false);
        }
    }

    /**
     * Returns null after showing an error if construction or loading the archive throws.
     */
    private StagedSuite makeStagedSuite(TestRegistry tr, ModelArchive mar)
    {
        try
        {
            StagedSuite ss = new StagedSuite();
            if(tr == null)
                ss.setRunLocally(true);
            ss.setModelArchive(mar);
            return ss;
        }
        catch(Exception ex)
        {
            errorMsg(this, title, ModuleCore.resources.get("autogen.testing.StageRegressionRun.str.3", new String[0]), ex);
        }
        return null;
    }

    public StagedSuite getStagedSuite()
    {
        return ss;
    }

    /**
     * Returns false and keeps the panel when closing is not forced and a run is in progress;
     * otherwise destroys it and returns true.
     */
    public boolean closePanel(boolean mustClose)
    {
        if(!mustClose && rp != null && rp.isRunning())
        {
            errorMsg(this, title, ModuleLegacy.resources.get("testing.stagerr.runningNoClose", new String[0]));
            return false;
        }
        destroy();
        return true;
    }
}
