/*
 * Base for editor controllers that keep a concrete step of type C in their TestNode's attribute
 * map under KEY. They forward naming, XML output, property scanning, error-handler links and asset
 * export to that step. initNewOne or migrate must store a step first, because most methods call
 * getStep without a null check.
 */
package com.obvelor.lisa;

import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.PropertyUserUtils;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.lisa.test.TestNode;

import java.io.PrintWriter;
import java.util.Collection;

/**
 * This is a componant that isolates componant editors from most of the operations
 * that can occur on a TestNode.  The managed step is kept as an attribute of the
 * TestNode.
 */
@SuppressWarnings({"ClassWithTooManyMethods"})
public abstract class StepDelegateController<C extends TestNode> extends TestNodeInfo implements StepNameChangeListener {
  private static final String KEY = "Step.Key";

  protected abstract C createImpl();

  public void migrate(Object tn) {
    setStep((C)tn);
  }

  public void initNewOne() {
    // Creates a step only when none is stored, so one set by migrate is kept. The test is attached
    // only when the test case info and its exec both exist.
    if (getStep() == null) {
      C impl = createImpl();
      if (impl != null) {
        impl.setName(getName());
        if (getTestCaseInfo() != null && getTestCaseInfo().getTestExec() != null) {
          impl.setTest(getTestCaseInfo().getTestExec().getTestCase());
        }
        setStep(impl);
      }
    }
  }

  // Updates the controller name first and then the step's, so the two names match.
  public void setName(String newName) {
    super.setName(newName);
    getStep().setName(newName);
  }

  public void writeSubXML(PrintWriter pw) {
    getStep().writeSubXML(pw);
  }

  public C getStep() {
    return (C)getTestNode().getAttribute(KEY);
  }

  public void setStep(C c) {
    getTestNode().putAttribute(KEY, c);
  }

  public String generateName() {
    C step = getStep();
    if (step != null) {
      return step.generateName();
    } else {
      return super.generateName();
    }
  }

  // A name counts as generated if either the controller's rule or the step's rule accepts it.
  public boolean isGeneratedName(String s) {
    C step = getStep();
    if (step != null) {
      return super.isGeneratedName(s) || step.isGeneratedName(s);
    } else {
      return super.isGeneratedName(s);
    }
  }

  // Only StepWithErrorHandler steps add a connection, the on-error link from this step's name.
  public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
    if (getStep() instanceof StepWithErrorHandler) {
      StepConnection.onError(getName(), (StepWithErrorHandler)getStep(), this, stepConnections);
    }
  }

  public void secondaryStepReferenceChanged(StepConnection conn, String newName) {
    if (getStep() instanceof StepWithErrorHandler) {
      StepWithErrorHandler step = (StepWithErrorHandler)getStep();
      // Retargets only an ON_ERROR connection whose source is this step, leaving connections from
      // other steps alone.
      if ((step != null) && (conn.getType() == StepConnectionType.ON_ERROR) &&
              (conn.getSourceStep().equals(getName()))) {
        step.setOnError(newName);
      }
    }
  }

  public void stepNameChanged(String oldName, String newName) {
    if (getStep() instanceof StepWithErrorHandler) {
      StepWithErrorHandler step = (StepWithErrorHandler)getStep();
      // When the renamed step is the current on-error target, the target follows the new name.
      if (oldName.equals(step.getOnError())) {
        step.setOnError(newName);
      }
    }
  }

  public void subFillPropsReferenced(Collection<String> set) {
    super.subFillPropsReferenced(set);
    // The flag is true here and false in subFillPropsSet; it is the only difference between the
    // two scans of the step.
    PropertyUserUtils.autoFillPropsFromObject(set, getStep(), true);
  }

  public void subFillPropsSet(Collection<String> set) {
    super.subFillPropsSet(set);
    PropertyUserUtils.autoFillPropsFromObject(set, getStep(), false);
  }

  // Exports assets once per configuration: the default first, then each other one. It refreshes
  // the exec state after every activation so the step reads that configuration's values. With
  // configs a, default, b, the order is default, a, b. The finally block restores the previously
  // active configuration and refreshes again, even if an export throws.
  public void exportAssets() {
    Project proj = LisaFrame.getLisaMainPanel().getCurrentProject();
    String[] configs = proj.getAllConfigs();
    Configuration orig = proj.getActiveConfig();
    try {
      String def = proj.getDefaultConfigFile();
      ProjectManager.activateConfig(proj, def);
      getTestNode().getTestCaseInfo().refreshInitStateIntoTestExec();
      getStep().exportAssets(AssetListPanel.getConfigAssetContext(proj), getTestNode().getTestCaseInfo().getTestExec());
      for (String config : configs) {
        if (!def.equals(config)) {
          ProjectManager.activateConfig(proj, config);
          getTestNode().getTestCaseInfo().refreshInitStateIntoTestExec();
          getStep().exportAssets(AssetListPanel.getConfigAssetContext(proj), getTestNode().getTestCaseInfo().getTestExec());
        }
      }
    } finally {
      ProjectManager.activateConfig(proj, orig.getLocation());
      getTestNode().getTestCaseInfo().refreshInitStateIntoTestExec();
    }
  }
}
