package com.obvelor.lisa.junit;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JButton;
import javax.swing.JPanel;

import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The editor control for building a call to execute a JUnit compliant test case.
 * 
 */

public class ExecJUnitTestEditor extends CustomEditor {
  @NonNls
  static public final String CLASS = "com.obvelor.lisa.junit.ExecJUnitTestEditor";
  protected static Log cat=LogFactory.getLog(CLASS);
  static public final String NAME=ExecJUnitTestController.NAME; 

  private TestNodeInfo ni;
  private PrefillCombo testCaseClassTF; // Holds name of test case
  
  private NodeListDropdown onFail;
  private ExecJUnitLiveResults results; 
  private volatile TestResult runResult;

  private static final String PREFILL_KEY="ExecJUnitTestEditor";

  private void setup() {
    ni=getController().getTestNode();

    testCaseClassTF=new PrefillCombo(PREFILL_KEY,null,LisaPrefs.getLisaPrefsObj(),false,null);

    // add browse button for the file stream to reload
    LisaBrowseForStreamButton browseButton=new LisaBrowseForStreamButton(true,null,testCaseClassTF.getComponent(),true);
    // a set of filters ensuring only *.class and *.jar files are used
    final String[] filter={".class",".jar"};
    browseButton.setFileFilter(new SimpleFileFilter(filter,"*.class, *.jar"));
    browseButton.setIcons(GuiMenuBar.fileSysIcon,GuiMenuBar.classPathIcon,GuiMenuBar.urlIcon,GuiMenuBar.dirIcon);

    JButton loadIt=new JButton(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.1",new String[0]));
    loadIt.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) { load(false); }
    });
    JButton tryIt=new JButton(ModuleCore.resources.get("autogen.dynexec.ComplexObjEditor.str.4",new String[0]));
    tryIt.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) { exec(); }
    });

    onFail=new NodeListDropdown(false,true);

    results=new ExecJUnitLiveResults();

    // top half:
    GridPanel top=new GridPanel();
    JPanel htc=new JPanel(new BorderLayout(0,0));
    htc.add(testCaseClassTF.getComponent(),BorderLayout.NORTH);
    top.add(ModuleCore.resources.get("autogen.junit.ExecJUnitTestEditor.str.1",new String[0]),htc,browseButton.getComponent());
    top.add(ModuleCore.resources.get("autogen.junit.ExecJUnitTestEditor.str.2",new String[0]),onFail);

    JPanel topPanel=top.getPanel();
    JPanel bottomTop=new JPanel(new FlowLayout(FlowLayout.CENTER));
    bottomTop.add(loadIt);
    bottomTop.add(tryIt);

    JPanel fulltop=new JPanel(new BorderLayout());
    fulltop.setBorder(Borders.createGroupBox(null));
    fulltop.add(topPanel,BorderLayout.NORTH);
    fulltop.add(bottomTop,BorderLayout.SOUTH);
    setLayout(new BorderLayout());
    add(fulltop,BorderLayout.NORTH);
    add(results,BorderLayout.CENTER);
  }

  /** Load the Test Case Instance, if okay, reflect the tests that will be run */
  private TestSuite load(boolean quiet) {
    // Validation failure returns null before anything is saved or loaded; on success ok2Go has
    // already copied the editor fields into the step.
    if (!ok2Go(quiet)) return null;

    try {

      TestExec ts = this.ni.getTestCaseInfo().getTestExec();
      // The relative project root is set on every load, but LISA_PROJ_ROOT only when no state
      // holds it yet, so an existing value is kept.
      ts.setStateValue("LISA_RELATIVE_PROJ_ROOT", this.ni.getTestCaseInfo().getProjectRoot());
      if (!TestExec.hasState("LISA_PROJ_ROOT")) {
        ts.setStateValue("LISA_PROJ_ROOT", this.ni.getTestCaseInfo().getProjectRoot());
      }
      // The text field may hold a property-style reference, so it is turned into a real path
      // against the project root before the suite is built.
      String realFileRef=ProjectManager.convertPropertyStringToPath(testCaseClassTF.getText(),this.ni.getTestCaseInfo().getProjectRoot());      
      TestSuite test=ExecJUnitTestCase.makeTest(ts,realFileRef);
      refreshTestTree(test);
      return test;

    } catch (Throwable tw) {
      if (quiet) {
        cat.info("Could not load Test Case: "+tw.getMessage(),tw);
      } else {
        LisaGuiPanel.errorMsg(this,NAME,ModuleCore.resources.get("autogen.junit.ExecJUnitTestEditor.str.3",new String[]{tw.getMessage()}),tw);
      }
    }

    return null;
  }

  private void refreshTestTree(TestSuite test) {
    results.setSuite(test);
  }

  private void exec() {
    if (!ok2Go(false)) return;

    try {
      LisaGuiPanel.doProcessingDialog(NAME,this,ModuleCore.resources.get("autogen.junit.ExecJUnitTestEditor.str.4",new String[0]), new ProcessingCallback() {
        @Override
        public void doCallback(Object param) throws Throwable { doExec(); } },true);

    } catch (ProcessingDialogCancelledException pce) {
      // stop the running test result when the dialog is cancelled
      TestResult tr = runResult;
      if (tr != null) {
        // No result exists until a run has set one, so cancelling before that has nothing to stop.
        tr.stop();
      }
    } catch (ClassCastException cce) {
      LisaGuiPanel.errorMsg(this,NAME,ModuleCore.resources.get("autogen.junit.ExecJUnitTestEditor.str.5",new String[0]));

    } catch (Throwable e) {
      LisaGuiPanel.errorMsg(this,NAME,ModuleCore.resources.get("autogen.junit.ExecJUnitTestEditor.str.6",new String[]{e.getMessage()}),e);
    }
  }

  /**
   * checks if all of the setup is still valid and will return true if everything is okay, otherwise it will
   * pop up a message depending on if quiet is set or not, and return false
   * @param quiet if quiet is set, it will not pop up a message, just log it
   * @return true if okay, false otherwise
   */
  private boolean ok2Go(boolean quiet) {
    String msg=isEditorValid();
    if (msg!=null) {
      if (quiet) {
        cat.info(msg);

      } else {
        LisaGuiPanel.errorMsg(this,NAME,msg);
      }
      return false;
    }

    // Saving here means both load and exec always work from the values now in the editor, not the
    // ones last stored.
    save();
    return true;
  }

  private void doExec() {
    // A non-quiet load shows its own error dialog, so returning on null needs no further message.
    TestSuite sweet=load(false);
    if (sweet==null) return;
    results.setSuite(sweet);

    TestResult result=new TestResult();
    runResult=result;
    results.setResult(result);
    // The printer writes into memory so the whole report can become one string shown in the panel
    // and kept as the node response.
    ByteArrayOutputStream respBuffer=new ByteArrayOutputStream(512);
    PrintStream ps=new PrintStream(respBuffer);
    ResultPrinter rp = new ResultPrinter(ps);        
    result.addListener(rp);

    long startTime=System.currentTimeMillis();
    sweet.run(result);
    long endTime=System.currentTimeMillis();
    // Wall-clock time of the suite run only, e.g. start 1000 and end 1450 gives 450 ms passed to
    // the printer.
    final long runTime =endTime-startTime;        
    rp.print(result,runTime);
    
    ps.flush();

    String nr=respBuffer.toString();
    results.setNodeResponse(nr);

    // save it away as the ret
    ni.setRet(nr);
  }


  // OVERRIDE:
  // Load the GUI with the info from the node:
  @Override
  public void display() {
    // build the GUI on first use
    if (ni==null) setup();
    // This cast assumes the node is an ExecJUnitTestController, as in save().
    ExecJUnitTestCase junit=((ExecJUnitTestController)ni).getStep();

    // A second guard in case setup ran before without creating the combo.
    if (testCaseClassTF==null) setup();
    testCaseClassTF.setText(junit.getTestCase());

    // An empty error target defaults to "fail" so the dropdown always has a node to select.
    if (StrUtil.isEmpty(junit.getOnError())) junit.setOnError("fail");
    onFail.setList(this.ni.getTestCaseInfo().getNodes());
    onFail.setCurrentNodeName(junit.getOnError());

    load(true); // display everything silently if possible

    // show the saved response text
    results.setNodeResponse(StrUtil.safeString(ni.getRet()));
  }

  // OVERRIDE:
  @Override
  public String isEditorValid() {
    // Returns the first problem message, or null when both the class reference and the error
    // target are set.
    if (StrUtil.isEmpty(testCaseClassTF.getText())) return ModuleCore.resources.get("autogen.junit.ExecJUnitTestEditor.str.7",new String[0]);
    if (StrUtil.isEmpty(onFail.getCurrentNodeName())) return ModuleCore.resources.get("autogen.junit.ExecJUnitTestEditor.str.8",new String[0]);

    return null;
  }

  // OVERRIDE:
  @Override
  public void save() {
    ExecJUnitTestCase junit=((ExecJUnitTestController)ni).getStep();
    junit.setTestCase(testCaseClassTF.getText());
    junit.setOnError(onFail.getCurrentNodeName());
        
    // make sure it is saved now in a test node
    ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), ni.getRet());
  }

  // OVERRIDE:
  @Override
  public String toString() { return ModuleCore.resources.get("autogen.junit.ExecJUnitTestEditor.str.9",new String[0]); }
}
