/*
 * Provides the Swing editor for a dynamic-execution test node. The user picks a Java object either
 * in the local JVM, built from a class name or taken from a state property, or in a remote JVM
 * reached through an EJB or RMI remote object manager, built from a type name or from a script.
 * setup builds the components once, display loads the node's attributes into them, and doEditor
 * puts either a construct button or the object's own Swing editor in the centre. The node
 * attribute "objStream" holds the current DynObject and is the state these methods share. Changes
 * of class, property, container type, connection settings or target JVM drop it through
 * clearDynObject, which redraws the centre. Connection settings are kept in fields and reach the
 * controller only in save, while isEditorValid reports what the form still lacks.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.EJBWizardStep;
import com.obvelor.lisa.core.helpers.JEEHelper;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.remoteproxy.client.GenerateRemoteProxyClassesCallback;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectContainerType;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerClientHelper;
import com.obvelor.lisa.remoteproxy.common.RemoteConstructor;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.ejb.LISARemoteObjectManagerEJB;
import com.obvelor.lisa.remoteproxy.rmi.LISARemoteObjectManagerRMI;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.server.utils.AutoSizeJDialog;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.cpdlg.PackageBrowser;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The framework-facing entry points are display, isEditorValid, save and toString. Every other
 * method is private or protected and is driven by listeners registered in setup.
 */
public class DynExecEditor extends CustomEditor {
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.dynexec.DynExecEditor";
  /**
   * Logger named after the CLASS constant. It records failures that are not shown to the user,
   * such as an unparsable RMI URL or a call that cannot be reapplied.
   */
  protected static Log       cat   = LogFactory.getLog(CLASS);

  /**
   * Static, so one local class chooser is shared by every editor instance.
   * classNameDotDotDotClicked creates it lazily, and setup calls ClasspathDlg.prepareForUse only
   * while it is still null.
   */
  static ClasspathDlg cpdlg = null;
  /**
   * Also static and shared. remoteClasspathButtonClicked creates it once, then swaps in the
   * current filter on later uses instead of building a new dialog.
   */
  private static ClasspathDlg remoteClasspathDialog;

  /**
   * Module helper used for two things: building the EJB connection wizard panel and opening the
   * JNDI context in getContext.
   */
  private static JEEHelper jeeHelper =
      ModuleUtils.getModuleHelper(JEEHelper.class);

  private TestCaseInfo tc;
  /**
   * Assigned in setup from the controller's test node. The same object is cast to
   * DynExecController wherever the remote flag or connection settings are needed.
   */
  private TestNodeInfo ni;
  private JRadioButton makeNewRB = null;
  private JRadioButton loadFromPropRB = null;
  private PrefillCombo classTF = null;
  private JButton cpbtn = null;
  private JButton refreshButton;

  private PrefillCombo propDropDown = null;
  private NodeListDropdown onError = null;

  /**
   * The component currently in the BorderLayout centre. doEditor removes it before adding a
   * replacement, so it must always point at what was last added.
   */
  private Component center = null;

  private JComboBox remoteObjectContainerTypeComboBox;

  private JPanel contentPanel;
  private JPanel localPanel;
  private JPanel remotePanel;
  private JPanel topPanel;

  // Prefill combo needed so that drop-down can be used to list previously used values
  private PrefillCombo remoteObjectClassPrefillCombo;

  /**
   * Both dialogs are rebuilt each time they are shown and are set back to null when disposed, so a
   * non-null value means the dialog is open.
   */
  private AutoSizeJDialog ejbConfigurationDialog;
  private AutoSizeJDialog rmiConfigurationDialog;

  // The URL for the LISARemoteObjectManager that will be used for RMI communication
  private String rmiURL;

  /**
   * Working copies of the EJB connection settings. setup and display fill them from the controller
   * or node, the EJB dialog's OK replaces them, and only save writes them back.
   */
  private String appServerType;
  private String appServerHost;
  private String appServerPort;
  private String jndiFactory;
  private String jndiServerURL;
  private String jndiPkgPrefixes;
  private String username;
  private String password;

  private JRadioButton localJVMTypeRadioButton;
  private JRadioButton remoteJVMTypeRadioButton;

  /**
   * Preference key under which the RMI URL combo keeps its history of entered URLs.
   */
  private static final String DYN_EXEC_EDITOR_RMI_URL_PROPERTY_KEY =
      "DynExecEditor.rmiURL";

  /**
   * Cached filter for the remote class browser. It is set to null whenever the container type or
   * connection settings change, so the next browse builds a fresh filter and forces a refresh
   * against the new target.
   */
  private RemoteClasspathFilter remoteClasspathFilter;

  /**
   * Runs once per editor, because display calls it only while classTF is null. It reads the
   * controller's saved connection settings, falling back to defaults for the JNDI factory, the
   * JNDI URL and the RMI URL. It then builds the local and remote panels, wires their listeners
   * and, for a remote node, reattaches a live proxy to the stored object.
   */
  protected void setup() {
    ni = getController().getTestNode();
    tc = ni.getTestCaseInfo();

    DynExecController controller = (DynExecController)ni;

    jndiFactory = controller.getJNDIFactory();
    // StrUtil.isEmpty covers both null and blank, so a node saved without a JNDI factory opens
    // with the default factory rather than an empty field.
    if (StrUtil.isEmpty(jndiFactory)) {
      jndiFactory = "org.jnp.interfaces.NamingContextFactory";
    }

    jndiServerURL = controller.getJNDIServerURL();
    if (StrUtil.isEmpty(jndiServerURL)) {
      jndiServerURL = "jnp://localhost:1099";
    }

    jndiPkgPrefixes = controller.getJNDIPkgPrefixes();
    if (StrUtil.isEmpty(jndiPkgPrefixes)) {
      // Normalises a null prefix list to an empty string, so later checks in getContext see an
      // empty value rather than null.
      jndiPkgPrefixes = "";
    }

    appServerType = controller.getAppServerType();
    appServerHost = controller.getAppServerHost();
    appServerPort = controller.getAppServerPort();
    username = controller.getUsername();
    password = controller.getPassword();

    rmiURL = controller.getRMIURL();
    if (StrUtil.isEmpty(rmiURL)) {
      rmiURL = "rmi://localhost:1099/LISARemoteObjectManager";
    }

    if (cpdlg == null) {
      ClasspathDlg.prepareForUse();
    }

    setLayout(new BorderLayout());
    setBorder(Borders.createOuterBox());

    // START TOP CLASS_NAME BUILD
    makeNewRB = new JRadioButton(ModuleLegacy.resources.get("dynexec.deed.newObjRB") + " ");
    makeNewRB.setMargin(new Insets(1, 1, 1, 1));

    // The first argument is the preference key under which this combo stores its history of
    // previously entered class names.
    classTF = new PrefillCombo("DynExecEditor.className",
        (String[])null, (String)null, LisaPrefs.getLisaPrefsObj(), true, this);
    classTF.setTooltipText(
        ModuleLegacy.resources.get("dynexec.deed.needclassnameTT"));
    classTF.setWidth(20);
    // Leaving the field compares the typed text with the saved className attribute. For example,
    // saved "a.B" and typed "a.C" drops the constructed object. When no class name was saved, any
    // text drops it.
    classTF.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent fe) {
        blankIfChanged(classTF, (String)ni.getAttribute("className"));
      }
    });

    cpbtn = new JButton(". . .");
    cpbtn.setMargin(new Insets(1, 2, 1, 2));

    cpbtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        classNameDotDotDotClicked();
      }
    });

    refreshButton = ButtonManager.makeIconButton(
        ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.2"),
        ModuleLegacy.resources.getIcon("icon.web20.reload"),
        "refreshLoadedClass");
    refreshButton.setMargin(new Insets(1, 2, 1, 2));
    // Dropping the object returns the centre to the construct button, so the next click builds a
    // new instance of the class.
    refreshButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent a) {
        clearDynObject();
      }
    });

    // START TOP LOAD_FROM_PROP BUILD
    loadFromPropRB = new JRadioButton(
        ModuleLegacy.resources.get("dynexec.deed.loadpropRB") + " ");
    loadFromPropRB.setMargin(new Insets(1, 1, 1, 1));
    // Built with an empty list. display fills it from the test case through CEProperty.refreshList
    // before setting the saved property key.
    propDropDown = CEProperty.makePropertyCombo(new String[0], false, true);
    propDropDown.setTooltipText(
        ModuleLegacy.resources.get("dynexec.deed.loadpropTT"));
    propDropDown.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent fe) {
        blankIfChanged(propDropDown, (String)ni.getAttribute("propKey"));
      }
    });

    onError = new NodeListDropdown(false, true);

    // Placeholder for the centre until the first doEditor call replaces it.
    center =
        new JLabel(" " + ModuleLegacy.resources.get("dynexec.deed.edgoeshereL"),
            JLabel.LEFT);
    add(center, "Center");

    ButtonGroup bg = new ButtonGroup();
    bg.add(makeNewRB);
    bg.add(loadFromPropRB);

    // One listener serves both source radios. Any action on either radio enables the matching
    // fields and discards the current object.
    ActionListener onRadio = new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        handleRadios();
      }
    };
    makeNewRB.addActionListener(onRadio);
    loadFromPropRB.addActionListener(onRadio);

	localJVMTypeRadioButton =
			  new JRadioButton(ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.4"));
	remoteJVMTypeRadioButton =
			  new JRadioButton(ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.5"));

	ButtonGroup buttonGroup = new ButtonGroup();
	buttonGroup.add(localJVMTypeRadioButton);
	buttonGroup.add(remoteJVMTypeRadioButton);

	if (controller.isRemoteObject()) {
	  localJVMTypeRadioButton.setSelected(true);
	} else {
	  remoteJVMTypeRadioButton.setSelected(true);
	}

	ActionListener jvmTypeActionListener = new ActionListener() {
	  @Override
	  public void actionPerformed(ActionEvent event) {
		DynExecController controller = (DynExecController)ni;
		// The controller's flag is updated straight away, before save, so that updateContentPanel
		// reads the new value when it picks the panel to show.
		JVMSelection jvmSelection = localJVMTypeRadioButton.isSelected()
			  ? JVMSelection.LOCAL
			  : JVMSelection.REMOTE;
		boolean isRemoteObject = jvmSelection == JVMSelection.REMOTE;
		// only react to a real switch between 'Local' and 'Remote'
		boolean selectionChanged =
			  controller.isRemoteObject() != isRemoteObject;

		if (selectionChanged) {
		  controller.setRemoteObject(isRemoteObject);
		  updateContentPanel();
		  // switching the target JVM discards the existing dynamic object
		  clearDynObject();
		}
	  }
	};
	localJVMTypeRadioButton.addActionListener(jvmTypeActionListener);
	remoteJVMTypeRadioButton.addActionListener(jvmTypeActionListener);

	JPanel jvmSelectionPanel = new JPanel(new GridLayout(2, 1));
	jvmSelectionPanel.setBorder(Borders.createGroupBox(
			  ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.6")));

	jvmSelectionPanel.add(localJVMTypeRadioButton);
	jvmSelectionPanel.add(remoteJVMTypeRadioButton);

	JLabel newRemoteObjectLabel =
		  new JLabel(ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.7"));

	remoteObjectClassPrefillCombo = new PrefillCombo(
			  "DynExecEditor.remoteClassName",
			  (String[])null, (String)null, LisaPrefs.getLisaPrefsObj(), true,
			  this);
	remoteObjectClassPrefillCombo.setTooltipText(
		  ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.9"));
	remoteObjectClassPrefillCombo.addFocusListener(new FocusAdapter() {
	  @Override
	  public void focusLost(FocusEvent fe) {
		blankIfChanged(remoteObjectClassPrefillCombo,
				(String)ni.getAttribute("className"));
	  }
	});
	// Seeds the remote class field from the controller. display later overwrites it from the
	// node's className attribute.
	remoteObjectClassPrefillCombo.setText(controller.getClassName());

	JLabel containerTypeLabel = new JLabel(ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.10"));

    // The container choice offers exactly two entries, EJB first and then RMI.
    Object[] containerTypes = {
        RemoteObjectContainerType.EJB,
        RemoteObjectContainerType.RMI };
	remoteObjectContainerTypeComboBox =
        new JComboBox<>(containerTypes);

    remoteObjectContainerTypeComboBox.setSelectedItem(controller.getContainerType());
	// oldType comes from the controller, which changes only in save. For example, if EJB is saved
	// and the user goes to RMI and back to EJB, the second switch compares EJB with EJB: it leaves
	// the object alone and keeps the cached remote classpath filter.
	remoteObjectContainerTypeComboBox.addActionListener(new ActionListener() {
	  @Override
	  public void actionPerformed(ActionEvent event) {
		RemoteObjectContainerType newType =
				(RemoteObjectContainerType)remoteObjectContainerTypeComboBox.getSelectedItem();
		RemoteObjectContainerType oldType = controller.getContainerType();
		// a change of container type clears the dynamic object
		blankIfChanged(oldType, newType);

		if (newType != oldType) {
		  remoteClasspathFilter = null;
		}
	  }
	});

	JButton configureContainerButton =
		  new JButton(ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.11"));

	// Opens the settings dialog for the type currently selected in the combo, which may not be
	// saved yet. Any selection other than EJB opens the RMI dialog.
	configureContainerButton.addActionListener(new ActionListener() {
	  @Override
	  public void actionPerformed(ActionEvent event) {
		RemoteObjectContainerType remoteObjectContainerType =
				(RemoteObjectContainerType)
						remoteObjectContainerTypeComboBox.getSelectedItem();
		if (remoteObjectContainerType == RemoteObjectContainerType.EJB) {
		  showEJBConfigurationDialog();
		} else {
		  showRMIConfigurationDialog();
		}
	  }
	});

	// One constraints object is reused for remotePanel and both nested panels. GridBagLayout
	// copies the constraints on each add, so every field change affects only the components added
	// after it, and the order of these assignments sets the layout.
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.anchor = GridBagConstraints.NORTHWEST;

	// remotePanel has three rows: a class label with its field and browse button, a spacer, and a
	// container label with its combo and configure button.
	remotePanel = new JPanel(new GridBagLayout());

	constraints.gridwidth = 1;
	constraints.weightx = 0;
	constraints.weighty = 0;

	remotePanel.add(newRemoteObjectLabel, constraints);

	remotePanel.add(Box.createHorizontalStrut(5), constraints);

	JButton remoteClasspathButton = new JButton(". . .");
	remoteClasspathButton.setMargin(new Insets(1, 2, 1, 2));

	remoteClasspathButton.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent ae) {
		remoteClasspathButtonClicked();
	  }
	});

	JPanel nestedPanel = new JPanel(new GridBagLayout());

	// Inside the nested row the combo takes all extra width, while the strut and button keep their
	// preferred sizes.
	constraints.weightx = 1;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	nestedPanel.add(remoteObjectClassPrefillCombo.getComponent(), constraints);

	constraints.weightx = 0;
	constraints.fill = GridBagConstraints.NONE;
	nestedPanel.add(Box.createHorizontalStrut(5), constraints);

	constraints.gridwidth = GridBagConstraints.REMAINDER;
	nestedPanel.add(remoteClasspathButton);

	constraints.weightx = 1;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.gridwidth = GridBagConstraints.REMAINDER;

	remotePanel.add(nestedPanel, constraints);

	constraints.weightx = 0;
	constraints.fill = GridBagConstraints.NONE;

	// A full-width vertical strut ends the first row and leaves 11 pixels before the container
	// row.
	remotePanel.add(Box.createVerticalStrut(11), constraints);

	constraints.gridwidth = 1;

	remotePanel.add(containerTypeLabel, constraints);

	remotePanel.add(Box.createHorizontalStrut(5), constraints);

	nestedPanel = new JPanel(new GridBagLayout());

	constraints.weightx = 1;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	nestedPanel.add(remoteObjectContainerTypeComboBox, constraints);

	constraints.weightx = 0;
	constraints.fill = GridBagConstraints.NONE;
	nestedPanel.add(Box.createHorizontalStrut(5), constraints);

	constraints.gridwidth = GridBagConstraints.REMAINDER;
	nestedPanel.add(configureContainerButton);

	constraints.weightx = 1;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.gridwidth = GridBagConstraints.REMAINDER;

	remotePanel.add(nestedPanel, constraints);

	// The final strut has weighty 1 and absorbs any spare height, which keeps the rows pinned to
	// the top of the panel.
	constraints.weightx = 1;
	constraints.weighty = 1;

	remotePanel.add(Box.createVerticalStrut(0), constraints);

	GridBagConstraints gbc = new GridBagConstraints();

	// localPanel has two rows. Row 0 holds the new-object radio, the class field, the browse
	// button and the refresh button. Row 1 holds the property radio and the property combo, which
	// spans the remaining three columns.
	localPanel = new JPanel(new GridBagLayout());

	gbc.anchor = GridBagConstraints.NORTHWEST;
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.gridwidth = 1;
	gbc.weightx = 0;
	gbc.weighty = 0;
	// Cells get 5 pixels of right and bottom spacing. The right inset is zeroed for the refresh
	// button at the row's end and restored for the next row.
	gbc.insets.right = 5;
	gbc.insets.bottom = 5;

	localPanel.add(makeNewRB, gbc);
	gbc.gridx++;

	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.weightx = 1;

	localPanel.add(classTF.getComponent(), gbc);
	gbc.gridx++;

	gbc.fill = GridBagConstraints.NONE;
	gbc.weightx = 0;

	localPanel.add(cpbtn, gbc);
	gbc.anchor = GridBagConstraints.WEST;
	gbc.gridx++;
	gbc.insets.right = 0;

	localPanel.add(refreshButton, gbc);

	gbc.gridx = 0;
	gbc.gridy++;
	gbc.insets.right = 5;
	gbc.insets.bottom = 0;

	localPanel.add(loadFromPropRB, gbc);
	gbc.gridx++;

	gbc.weightx = 1;
	gbc.gridwidth = 3;
	gbc.fill = GridBagConstraints.HORIZONTAL;

	localPanel.add(propDropDown.getComponent(), gbc);

	// topPanel stacks the switchable content panel, a spacer and the on-error node row.
	topPanel = new JPanel(new GridBagLayout());

	topPanel.setBorder(Borders.createGroupBox(
		  ModuleLegacy.resources.get("dynexec.deed.classSelectT")));

	// border controlled by updateContentPanel
	contentPanel = new JPanel(new BorderLayout());

	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.weightx = 1;
	constraints.weighty = 1;
	constraints.fill = GridBagConstraints.HORIZONTAL;

	topPanel.add(contentPanel, constraints);

	// Must run after contentPanel has been added and after topPanel exists, because it fills
	// contentPanel and revalidates topPanel.
	updateContentPanel();

	constraints.weightx = 0;
	constraints.weighty = 0;
	constraints.fill = GridBagConstraints.NONE;

	topPanel.add(Box.createVerticalStrut(11), constraints);

	constraints.gridwidth = 1;
	constraints.fill = GridBagConstraints.BOTH;

	JLabel onErrorLabel =
		  new JLabel(ModuleLegacy.resources.get("dynexec.deed.onexexnode"));

	topPanel.add(onErrorLabel, constraints);

	topPanel.add(Box.createHorizontalStrut(5), constraints);

	constraints.gridwidth = GridBagConstraints.REMAINDER;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	topPanel.add(onError, constraints);

	// The JVM choice sits to the left of the class settings, and the whole block goes NORTH,
	// leaving the centre free for doEditor.
	JPanel whole = new JPanel(new BorderLayout());
	whole.add(jvmSelectionPanel, BorderLayout.WEST);
	whole.add(topPanel, BorderLayout.CENTER);

	add(whole,
		  BorderLayout.NORTH);

	// reattach a fresh remote proxy to the stored dynamic object
	if (controller.isRemoteObject()) {
	  // The proxy is built from the current class text and connection settings. When that
	  // succeeds, the stored object gets the new proxy as its value and is reconstituted against
	  // the TestExec. A failed reconstitution, or no proxy at all, removes "objStream" and shows
	  // an error.
	  Object javaProxyObject;

	  RemoteObjectContainerType remoteObjectContainerType =
			  (RemoteObjectContainerType)
					  remoteObjectContainerTypeComboBox.getSelectedItem();

	  if (remoteObjectContainerType == RemoteObjectContainerType.RMI) {
		javaProxyObject = createRemoteProxyUsingRMI();
	  } else {
		javaProxyObject = createRemoteProxyUsingEJB();
	  }

	  if (javaProxyObject != null) {
		DynObject dynObject = (DynObject)ni.getAttribute("objStream");

		if (dynObject != null) {
		dynObject.setValue(javaProxyObject);

		try {
		  dynObject.reconstitute(controller.getTestCaseInfo().getTestExec());
		} catch (DynExecEx dynExecEx) {
		  LisaGuiPanel.errorMsg(this, DynExecController.NAME,
			  ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.12"),
			  dynExecEx);
		  ni.removeAttribute("objStream");
		}
		}
	  } else {
		LisaGuiPanel.errorMsg(this, DynExecController.NAME,
			ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.13"));
		ni.removeAttribute("objStream");
	  }
	}
  }

  /**
   * Swaps localPanel and remotePanel according to the controller's remote flag and retitles the
   * border to match. The revalidate and repaint are needed because children change after the panel
   * has been laid out.
   */
  private void updateContentPanel() {
	contentPanel.removeAll();

	DynExecController dynExecController = (DynExecController)ni;
	boolean isRemoteObject = dynExecController.isRemoteObject();

	Border titledBorder = BorderFactory.createTitledBorder(
		  !isRemoteObject ?
			  ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.14") :
			  ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.15"));

	Border border = BorderFactory.createCompoundBorder(titledBorder,
		  BorderFactory.createEmptyBorder(5, 5, 5, 5));

	contentPanel.setBorder(border);
	contentPanel.add(!isRemoteObject ? localPanel : remotePanel,
		  BorderLayout.CENTER);

    topPanel.revalidate();
    topPanel.repaint();
  }

  /**
   * The dialog is rebuilt on every show, so it always starts from the current working values
   * rather than from an earlier session.
   */
  private void showEJBConfigurationDialog() {
	buildEJBConfigurationDialog();
	ejbConfigurationDialog.setVisible(true);
  }

  /**
   * Builds a wizard connection panel seeded with the working EJB settings. The wizard's own Cancel
   * is hidden because the dialog supplies its own OK, Cancel and test buttons.
   */
  private void buildEJBConfigurationDialog() {
	WizardPanel wp = new WizardPanel();
	wp.getCancel().setVisible(false);

	final EJBWizardStep ejbConnectionPanel;
	ejbConnectionPanel =
			jeeHelper.createJ2EEConnectWizPanel(wp, tc,
					ni.getTestCaseInfo().getTestExec(), appServerType,
					appServerHost, appServerPort, jndiFactory, jndiServerURL,
					jndiPkgPrefixes, username, password);

	JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

	JButton okButton = new JButton(
	  ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.5"));
	JButton cancelButton = new JButton(
	  ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.6"));
	JButton testConnectionButton =
		  new JButton(ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.16"));

	buttonPanel.add(okButton);
	buttonPanel.add(cancelButton);
	buttonPanel.add(testConnectionButton);

	JPanel contentPane = new JPanel(new BorderLayout());

	contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

	ejbConfigurationDialog = new AutoSizeJDialog(LisaFrame.getMe(),
		  ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.17"), true);
	ejbConfigurationDialog.setContentPane(contentPane);
	// Test connection relies on the panel's save() result and shows the success message only when
	// it returns true. It does not copy any values into the editor.
	testConnectionButton.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent ae) {
				if (ejbConnectionPanel.save()) {
					LisaGuiPanel.infoMsg(
				ejbConfigurationDialog, ejbConfigurationDialog.getTitle(),
							  ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.18"));
				}
			}
	});

    contentPane.add(ejbConnectionPanel, BorderLayout.CENTER);
    contentPane.add(buttonPanel, BorderLayout.SOUTH);

    // The dialog opens at its minimum size of 600 by 350 and is centred on the main frame.
    Dimension minimumSize = new Dimension(600, 350);
	ejbConfigurationDialog.setMinimumSize(minimumSize);
	ejbConfigurationDialog.setSize(minimumSize);
	Utils.centerWindow(LisaFrame.getMe(), ejbConfigurationDialog);

	// Nothing changes unless the panel's save() succeeds, in which case the dialog stays open. On
	// success the working settings are replaced from the panel and the dialog is disposed.
	okButton.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent ae) {
		if (ejbConnectionPanel.save()) {
		  ejbConfigurationDialog.setVisible(false);
		  // app server values are only kept when the built-in server option is selected
		  if (ejbConnectionPanel.getBuiltInServerOption()) {
			appServerType = ejbConnectionPanel.getAppServerType();
			appServerHost = ejbConnectionPanel.getAppServerHost();
			appServerPort = ejbConnectionPanel.getAppServerPort();
		  } else {
			appServerType = null;
			appServerHost = null;
			appServerPort = null;
		  }
		  jndiFactory = ejbConnectionPanel.getJndiFactory();
		  jndiServerURL = ejbConnectionPanel.getJndiServerURL();
		  jndiPkgPrefixes = ejbConnectionPanel.getJndiPkgPrefixes();
		  username = ejbConnectionPanel.getUser();
		  password = ejbConnectionPanel.getPassword();
		  disposeEJBConfigurationDialog();

		  // new target JVM options invalidate the current object and classpath
		  clearDynObject();
		  remoteClasspathFilter = null;

		}
	  }
	});

	// Shared by the Cancel button and the Escape key. The windowClosed listener below calls the
	// same disposal.
	Action closeAction = new AbstractAction() {
	  public void actionPerformed(ActionEvent ae) {
		disposeEJBConfigurationDialog();
	  }
	};

	cancelButton.addActionListener(closeAction);

	ejbConfigurationDialog.addWindowListener(new WindowAdapter() {
	  @Override
	  public void windowClosed(WindowEvent e) {
		disposeEJBConfigurationDialog();
	  }
	});

	Utils.registerEscapeKeyAction(ejbConfigurationDialog,
		  "CloseEJBConfigurationDialog", closeAction);
  }

  /**
   * Null-checked, so repeated calls are harmless. dispose triggers windowClosed, which calls this
   * again and finds the field already null.
   */
  private void disposeEJBConfigurationDialog() {
	if (ejbConfigurationDialog != null) {
	  ejbConfigurationDialog.setVisible(false);
	  ejbConfigurationDialog.dispose();
	  ejbConfigurationDialog = null;
	}
  }

  /**
   * Like the EJB dialog, it is rebuilt on each show so the URL field starts from the current
   * rmiURL.
   */
  private void showRMIConfigurationDialog() {
	buildRMIConfigurationDialog();
	rmiConfigurationDialog.setVisible(true);
  }

  @NonNls
  private void buildRMIConfigurationDialog() {
	JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));

	JButton okButton = new JButton(
	  ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.5"));
	JButton cancelButton = new JButton(
	  ModuleCore.resources.get("autogen.util.cpdlg.ClasspathDlg.str.6"));
	JButton testConnectionButton =
		  new JButton(ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.16"));

	buttonPanel.add(okButton);
	buttonPanel.add(cancelButton);
	buttonPanel.add(testConnectionButton);

	JPanel contentPane = new JPanel(new BorderLayout());

	contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

	rmiConfigurationDialog = new AutoSizeJDialog(LisaFrame.getMe(),
		  ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.19"), true);
	rmiConfigurationDialog.setContentPane(contentPane);

	final JPanel mainPanel = new JPanel(new GridBagLayout());

	final JLabel rmiURLLabel = new JLabel("RMI URL:");
	// The combo keeps its URL history under the preference key and starts with the working rmiURL.
	final PrefillCombo rmiURLPrefillCombo = new PrefillCombo(
		  DYN_EXEC_EDITOR_RMI_URL_PROPERTY_KEY, (String[])null, (String)null,
		  LisaPrefs.getLisaPrefsObj(), true, this);
	rmiURLPrefillCombo.setText(rmiURL);

	testConnectionButton.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent ae) {
				// Tests the URL typed in the dialog, not the stored rmiURL. When no manager is
				// returned, no message is shown here.
				Object object = getRemoteObjectManagerRMI(rmiURLPrefillCombo.getText());
				if (object != null) 
					LisaGuiPanel.infoMsg(
							rmiConfigurationDialog, rmiConfigurationDialog.getTitle(),
							  ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.18"));

			}
	});

	GridBagConstraints constraints = new GridBagConstraints();

	mainPanel.add(rmiURLLabel, constraints);

	mainPanel.add(Box.createHorizontalStrut(5), constraints);

	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 1;
	constraints.gridwidth = GridBagConstraints.REMAINDER;

	mainPanel.add(rmiURLPrefillCombo.getComponent(), constraints);

	contentPane.add(mainPanel, BorderLayout.CENTER);
	contentPane.add(buttonPanel, BorderLayout.SOUTH);

	Dimension minimumSize = new Dimension(450, 120);
	rmiConfigurationDialog.setMinimumSize(minimumSize);
	rmiConfigurationDialog.setSize(minimumSize);
	Utils.centerWindow(LisaFrame.getMe(), rmiConfigurationDialog);

	okButton.addActionListener(
			  new
			  ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
				  // An empty URL shows an error and leaves the dialog open. Otherwise the URL is
				  // first passed through ConfigEditSession.toUrlWithProperties with the property
				  // names RMISERVER and RMIPORT, and the session is closed right after.
				  String temp = rmiURLPrefillCombo.getText();

				  if (StrUtil.isEmpty(temp)) {
					LisaGuiPanel.errorMsg(rmiConfigurationDialog,
						  rmiConfigurationDialog.getTitle(),
						  ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.21"));
				  } else {
					try {
					  try (ConfigEditSession es = new ConfigEditSession(tc)) {
						temp =
							  es.toUrlWithProperties(
								  temp, "RMISERVER","RMIPORT");
					  }
					} catch (Exception ex) {
					  // A conversion failure is only logged. The return leaves the dialog open and
					  // keeps rmiURL unchanged.
					  cat.error("Couldn't autoparse RMI URL for configuration.",
						  ex);
					  return;
					}

					// remember the URL in the prefill history
					rmiURL = temp;
					rmiURLPrefillCombo.setText(rmiURL);
					rmiURLPrefillCombo.saveCurrentEntry();
					disposeRMIConfigurationDialog();

					// new target JVM options invalidate the current object and classpath
					clearDynObject();
					remoteClasspathFilter = null;
				  }
				}
			  });

	// Hides the dialog first, then disposes it and clears the field.
	Action closeAction = new AbstractAction() {
	  public void actionPerformed(ActionEvent ae) {
		rmiConfigurationDialog.setVisible(false);
		disposeRMIConfigurationDialog();
	  }
	};

	cancelButton.addActionListener(closeAction);

	rmiConfigurationDialog.addWindowListener(new WindowAdapter() {
	  @Override
	  public void windowClosed(WindowEvent e) {
		disposeRMIConfigurationDialog();
	  }
	});

	Utils.registerEscapeKeyAction(rmiConfigurationDialog,
		  "CloseRMIConfigurationDialog", closeAction);
  }

  private void disposeRMIConfigurationDialog() {
	if (rmiConfigurationDialog != null) {
	  rmiConfigurationDialog.setVisible(false);
	  rmiConfigurationDialog.dispose();
	  rmiConfigurationDialog = null;
	}
  }

  /**
   * Compares the combo's current text with a saved attribute value, using the Object overload
   * below.
   */
  private void blankIfChanged(PrefillCombo cb, String prev) {
	String newv = cb.getText();
	blankIfChanged(prev, newv);
  }

  /**
   * A null old value always counts as a change. For example, old "x" and new "x" keep the object,
   * but old null and new null still clear it. Clearing has an effect only when an object is
   * stored.
   */
  private void blankIfChanged(Object oldValue, Object newValue) {
    if ((oldValue == null) || (!oldValue.equals(newValue))) {
      clearDynObject();
    }
  }

  /**
   * Redraws only when an object was actually removed, so calls with nothing stored leave the
   * centre untouched.
   */
  private void clearDynObject() {
    if (ni.getAttribute("objStream") != null) {
      ni.removeAttribute("objStream");
      doEditor();
    }
  }

  /**
   * Enables the controls of the chosen source and blanks the other source's field, so save stores
   * a value for only one of them. The object is dropped and the centre redrawn on every radio
   * action.
   */
  private void handleRadios() {
    boolean makenewobj = makeNewRB.isSelected();

    classTF.setEnabled(makenewobj);
    cpbtn.setEnabled(makenewobj);
    refreshButton.setEnabled(makenewobj);
    propDropDown.setEnabled(!makenewobj);
    if (makenewobj) {
      propDropDown.setText("");
    } else {
      classTF.setText("");
    }

    ni.removeAttribute("objStream");
    doEditor();
  }

  /**
   * A null result from the dialog leaves everything as it was. Otherwise the chosen class fills
   * the field and the centre is redrawn, but the stored object is not discarded here.
   */
  protected void classNameDotDotDotClicked() {
    if (cpdlg == null)
      cpdlg = ClasspathDlg.makeClasspathDlg(this, ClasspathFilter.getClassFilter());
    String nc = cpdlg.getClassFromUser();
    if (nc == null)
      return;
    classTF.setText(nc);
    doEditor();
  }

  // Browses the classpath of the remote JVM for the class of the object to create
  private void remoteClasspathButtonClicked() {
	// A refresh is needed only for a newly created filter. A cached filter keeps the package
	// browser it already fetched from the remote JVM.
	boolean refreshRequired = false;

	if (remoteClasspathFilter == null) {
	  remoteClasspathFilter = new RemoteClasspathFilter();
	  refreshRequired = true;
	}

	RemoteObjectContainerType containerType =
			(RemoteObjectContainerType)
					remoteObjectContainerTypeComboBox.getSelectedItem();
	// The container type is set on each use, so the filter's next refresh queries the right kind
	// of manager.
	remoteClasspathFilter.setRemoteObjectContainerType(containerType);

	if (remoteClasspathDialog == null) {
	  remoteClasspathDialog = ClasspathDlg.makeClasspathDlg(this,
		  remoteClasspathFilter);
	} else {
	  remoteClasspathDialog.setClasspathFilter(remoteClasspathFilter);
	}

	remoteClasspathDialog.setTitle(
		  ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.25"));

	// Refreshing contacts the remote manager through RemoteClasspathFilter.refresh and installs
	// the returned package browser.
	if (refreshRequired) {
	  remoteClasspathDialog.refresh();
	}

	// A null result means no class was chosen, and nothing changes.
	String remoteClassName = remoteClasspathDialog.getClassFromUser();
	if (remoteClassName == null) {
	  return;
	}

	remoteObjectClassPrefillCombo.setText(remoteClassName);
	doEditor();
  }

  @Override
  public void display() {

    if (classTF == null) {
      setup();
    }
    onError.setList(tc.getNodes());

	// populate either the local or the remote fields from the node
	DynExecController dynExecController = (DynExecController)ni;
	if (!dynExecController.isRemoteObject()) {
	  localJVMTypeRadioButton.setSelected(true);
      classTF.setText((String)ni.getAttribute("className"));
      CEProperty.refreshList(propDropDown, tc);
      propDropDown.setText((String)ni.getAttribute("propKey"));
      // The source radio follows whichever saved text is non-empty, and new-object is the default
      // when both are empty. Because both radios share a ButtonGroup, if both texts are set the
      // later call wins and load-from-property is selected.
      makeNewRB.setSelected(classTF.getText().length() > 0);
      loadFromPropRB.setSelected(propDropDown.getText().length() > 0);
      if (!makeNewRB.isSelected() && !loadFromPropRB.isSelected()) {
        makeNewRB.setSelected(true);
      }

    } else {
	  remoteJVMTypeRadioButton.setSelected(true);
	  remoteObjectClassPrefillCombo.setText(
			  (String)ni.getAttribute("className"));

	  // The container type is parsed from the node attribute. The RMI branch reads only the URL,
	  // and every other type reads the EJB connection attributes.
	  RemoteObjectContainerType remoteObjectContainerType =
			  RemoteObjectContainerType.fromString(
					  (String)ni.getAttribute("remoteContainerType"));

      remoteObjectContainerTypeComboBox.setSelectedItem(remoteObjectContainerType);

      // copy the connection settings of the node into the fields used
      // by the EJB or RMI configuration dialogs
	  if (remoteObjectContainerType == RemoteObjectContainerType.RMI) {
	  	rmiURL = (String)ni.getAttribute("remoteRMIURL");
	  } else {
	    appServerType = (String)ni.getAttribute("appServerType");
	    appServerHost = (String)ni.getAttribute("appServerHost");
	    appServerPort = (String)ni.getAttribute("appServerPort");
	    jndiFactory = (String)ni.getAttribute("remoteEJBJNDIFactory");
	    jndiServerURL = (String)ni.getAttribute("remoteEJBJNDIServerUrl");
	    username = (String)ni.getAttribute("remoteEJBUsername");
	    password = (String)ni.getAttribute("remoteEJBPassword");
	  }  
    }
    TestNodeInfo tni = tc.findNode((String)ni.getAttribute("onExNode"));
    if (tni != null) {
      onError.setCurrElement(tni.getName());
    } else {
      onError.setCurrElement("");
    }

    doEditor();
  }

  /**
   * Only composite objects can be edited. Null or non-composite objects are rejected by makeNewObj
   * and createDynObjectForRemoteProxy.
   */
  private boolean isEditable(DynObject d) {
    if (d == null) {
      return false;
    }

    if (d.isComposite()) {
      return true;
    }

    return false;
  }

  /**
   * Shows the construct button when no object is stored, or, in property mode, when the stored
   * object has no value. Otherwise it shows the object's editor and records the object under the
   * transient "last_key" attribute for applyPrevCalls. Any failure is reported to the user.
   */
  private void doEditor() {
    try {
      if (center != null) {
        remove(center);
      }
      DynObject d = (DynObject)ni.getAttribute("objStream");

      boolean notYet = false;
      if (d == null)
        notYet = true;
      if (loadFromPropRB.isSelected()) {
        if (d == null || d.getValue() == null)
          notYet = true;
      }

      if (notYet) {
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(Borders.createGroupBox(""));
        JButton getIt = new JButton(
          ModuleLegacy.resources.get("dynexec.deed.ctrobjB"));
        getIt.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
			// a remote target JVM needs a dynamic object built around a remote proxy
			DynExecController controller = (DynExecController)ni;
			// The button picks the build path when clicked, not when the panel is created, so
			// later changes to the target JVM or source radios take effect.
			if (!controller.isRemoteObject()) {
              if (makeNewRB.isSelected()) {
                makeNewObj();
              } else {
                loadPropObj();
              } 
            } else {
              createDynObjectForRemoteProxy();
            }
          }
        });

        GridBagHelper.addRow2GB(p, new JLabel(), getIt);
        center = p;
      } else {
        // The object's editor is bound to this node and the object before it replaces the centre.
        DynObjectEditorBase se = d.getSwingEditor(false);
                se.setObject(ni, d);
                ni.putTransientAttribute("last_key", d);
                center = se;
      }
      add(center, BorderLayout.CENTER);

      // Repaints only when the editor is visible. A hidden editor picks up the change when it is
      // next laid out.
      if (isVisible())
        SwingMisc.repaintContainer(this);
    } catch (Exception ex) {
      LisaGuiPanel.errorMsg(this, DynExecController.NAME,
          ModuleLegacy.resources.get("dynexec.deed.exeditingMsg"), ex);
    }
  }

  // method to load the object from a property
  private void loadPropObj() {
    // Looks up the state object named by the property. A missing value shows an error and changes
    // nothing.
    String prop = propDropDown.getText();
    Object o = tc.getTestExec().getStateObject(prop);
    if (o == null) {
      LisaGuiPanel.errorMsg(this, DynExecController.NAME,
          ModuleLegacy.resources.get("dynexec.deed.propNotAvailMsg"));
      return;
    }
    DynObject d;
    // use the wrapped value rather than the DynObject itself
    if (o instanceof DynObject) {
      try {
        d = (DynObject)o;
        o = d.getValue();
      } catch (Exception e) {
        LisaGuiPanel.errorMsg(
            this,
            DynExecController.NAME,
            ModuleLegacy.resources.get("dynexec.deed.propNotAvailMsg") + "-"
                + e.getMessage(), e);
        return;
      }
    }
    // An object already on the node keeps its wrapper and just takes the new value. Without one, a
    // new wrapper is built, and simple or array values are refused before anything is stored.
    DynObject old = (DynObject)ni.getAttribute("objStream");
    if (old != null) {
      old.setValue(o);
    // previous object does not exist on the node
    } else {
        d = DynObject.makeDynObjectFrom(o.getClass(), o, ni, this);
          if (d.isSimple() || d.isArray()) {
            LisaGuiPanel.errorMsg(this, DynExecController.NAME,
              ModuleLegacy.resources.get("dynexec.deed.simplenotsupportedMsg"));
              return;
          }
        // put that obj onto the node
        ni.putAttribute("objStream", d);
    }

    // Calls from the previously displayed object are carried over before the editor is redrawn.
    applyPrevCalls();
    doEditor();
  }

  /**
   * Copies the calls of the last displayed object ("last_key") onto the current one ("objStream").
   * Only calls compatible with the new value class are copied, each marked as not yet made and
   * retargeted. A call that throws is logged and skipped, and the rest still run.
   */
  private void applyPrevCalls() {
    ComplexObj last = (ComplexObj)ni.getAttribute("last_key");
    ComplexObj co = (ComplexObj)ni.getAttribute("objStream");
    if ((last == null) || (co == null) || (last.getCalls() == null)) {
      return;
    }
    for (Call c : last.getCalls()) {
      try {
        if (c.isCompatibleWith(co.getValueClass())) {
          c.setIsCallMade(false);
          c.setTargetObject(co);
          co.addCall(c);
        }
      } catch (Exception ex) {
        cat.error(ex);
      }
    }
  }

  // method to make a new object
  private void makeNewObj() {
    // A null result means construction was abandoned, and the request is ignored. A non-composite
    // object is removed with an informational message instead of being stored.
    try {
      String nc = classTF.getText();
      cat.debug("Loading dynclass named: " + nc);
      DynObject d = DynObject.makeDynObjectOf(nc, ni.getTestCaseInfo().getTestExec(), ni, this);
      if (d == null) {
        cat.info("Object was not constructed, so we will ignore the request.");
        return;
      }
      if (!isEditable(d)) {
        ni.removeAttribute("objStream");
        LisaGuiPanel.infoMsg(this, DynExecController.NAME,
          ModuleLegacy.resources.get("dynexec.deed.onlycomplexMsg"));
      } else {
        ni.putAttribute("objStream", d);
      }
      applyPrevCalls();
      doEditor();
    } catch (Throwable tw) {
      // Classpath problems get a message naming the class parsed from the throwable. Everything
      // else, including Errors, since Throwable is caught, gets a generic construction failure
      // message.
      if (Utilities.isClasspathIssue(tw)) {
        LisaGuiPanel.errorMsg(this, DynExecController.NAME,
          ModuleLegacy.resources.get("dynexec.deed.classnotfoundMsg")
            + Utilities.parseForClassString(tw), tw);
      } else {
        LisaGuiPanel.errorMsg(this, DynExecController.NAME,
          ModuleLegacy.resources.get("dynexec.deed.badmakedynobjMsg"), tw);
      }
    }
  }

  /**
   * Uses the stored rmiURL, not any text still in an open dialog. A null manager yields a null
   * proxy.
   */
  private Object createRemoteProxyUsingRMI() {
	LISARemoteObjectManagerRMI rmiRemoteObjectManager =
			getRemoteObjectManagerRMI(rmiURL);

	if (rmiRemoteObjectManager == null) {
	  return null;
	}
	
	return createRemoteProxy(rmiRemoteObjectManager);
  }

  /**
   * The parameter shadows the rmiURL field, which lets the RMI dialog's test button try an unsaved
   * URL.
   */
  private LISARemoteObjectManagerRMI getRemoteObjectManagerRMI(String rmiURL) {
    TestExec testExec = ni.getTestCaseInfo().getTestExec();
    return RemoteObjectManagerClientHelper.
              getRMIRemoteObjectManagerFromUI(testExec, rmiURL, this, DynExecController.NAME);
  }

  /**
   * Each step returns null on failure, so the caller sees one null result whether the JNDI context
   * or the manager lookup failed.
   */
  private Object createRemoteProxyUsingEJB() {
	Context context = getContext();

	if (context == null) {
	  return null;
	}

	LISARemoteObjectManagerEJB ejbRemoteObjectManager =
			getRemoteObjectManagerEJB(context);

	if (ejbRemoteObjectManager == null) {
	  return null;
	}

	return createRemoteProxy(ejbRemoteObjectManager);
  }

  /**
   * Opens a JNDI context from the working settings and adds the package prefixes, principal and
   * credentials only when they are non-empty. A naming or class-loading failure is logged and
   * shown, and the method returns null.
   */
  private Context getContext() {
	TestExec testExec = ni.getTestCaseInfo().getTestExec();
    Context context = null;

    try {
        context = jeeHelper.getContext(testExec, appServerType, appServerHost, 
        		appServerPort, jndiFactory, jndiServerURL);
        if (!StrUtil.isEmpty(jndiPkgPrefixes)) {
          context.addToEnvironment(Context.URL_PKG_PREFIXES, jndiPkgPrefixes);
        }
        if (!StrUtil.isEmpty(username)) {
          context.addToEnvironment(Context.SECURITY_PRINCIPAL, username);
        }
        if (!StrUtil.isEmpty(password)) {
          context.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
        }
    } catch (NamingException e) {
      cat.error("A naming problem occurred creating the JNDI context for EJB lookup.", e);
      LisaGuiPanel.errorMsg(this, DynExecController.NAME,
          ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.26"), e);
    } catch (ClassNotFoundException e) {
      cat.error("A class couldn't be found creating the JNDI context for EJB lookup.", e);
      LisaGuiPanel.errorMsg(this, DynExecController.NAME,
          ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.27"), e);
    }
    return context;
  }

  private LISARemoteObjectManagerEJB getRemoteObjectManagerEJB(Context context) {
    TestExec testExec = ni.getTestCaseInfo().getTestExec();
    return RemoteObjectManagerClientHelper.
            getEJBRemoteObjectManagerFromUI(testExec, context, this, DynExecController.NAME);
  }


  /**
   * Asks the given manager to create the remote object, either by running the text as a script or
   * by instantiating it as a type name. It then turns the returned invocation handler into a local
   * Java proxy. An argument that is neither an EJB nor an RMI manager throws before the try block.
   * Failures inside the try are reported, and the method returns null.
   */
  private Object createRemoteProxy(Object remoteObjectManager) {
    String text = remoteObjectClassPrefillCombo.getText();
    // text containing a parenthesis is treated as a script, otherwise as a type name
    boolean isScript = text.contains("(");

    LISARemoteObjectManagerEJB ejbRemoteObjectManager = null;
    LISARemoteObjectManagerRMI rmiRemoteObjectManager = null;

    if (remoteObjectManager instanceof LISARemoteObjectManagerEJB) {
      ejbRemoteObjectManager = (LISARemoteObjectManagerEJB)remoteObjectManager;
    } else if (remoteObjectManager instanceof LISARemoteObjectManagerRMI) {
      rmiRemoteObjectManager = (LISARemoteObjectManagerRMI)remoteObjectManager;
    } else {
	  throw new IllegalArgumentException(
              ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.28"));
	}

	Object javaProxyObject = null;
	try {
			if (isScript) {
			  Object remoteObject;
			  if (ejbRemoteObjectManager != null) {
				remoteObject = RemoteObjectManagerClientHelper.createObjectFromScriptFromUI(ejbRemoteObjectManager, text, this, DynExecController.NAME);
			  } else {
				remoteObject =
                    RemoteObjectManagerClientHelper.createObjectFromScriptFromUI(rmiRemoteObjectManager, text, this, DynExecController.NAME);
			  }

			  if (remoteObject == null) {
				return null;
			  }

			// A script result that is not an invocation handler produces no proxy, so the method
			// returns null.
			if (remoteObject instanceof RemoteObjectInvocationHandler) {
				RemoteObjectInvocationHandler invocationHandler =
						(RemoteObjectInvocationHandler)remoteObject;
                javaProxyObject =
                    GenerateRemoteProxyClassesCallback.getJavaProxyObjectFromUI(invocationHandler, DynExecController.NAME, ni.getTestCaseInfo());
					}
			} else {
			  RemoteObjectInvocationHandler invocationHandler;
			  if (ejbRemoteObjectManager != null) {
				invocationHandler = RemoteObjectManagerClientHelper
                    .createObjectFromTypeNameFromUI(ejbRemoteObjectManager, text, this, DynExecController.NAME);
			  } else {
				invocationHandler =
                    RemoteObjectManagerClientHelper.createObjectFromTypeNameFromUI(rmiRemoteObjectManager, text, this, DynExecController.NAME);
			  }

			  if (invocationHandler != null) {
                javaProxyObject =
                    GenerateRemoteProxyClassesCallback.getJavaProxyObjectFromUI(invocationHandler, DynExecController.NAME, ni.getTestCaseInfo());
				}
			}
    } catch (Throwable e) {
	  cat.error("An unexpected exception occurred creating a remote proxy object.", e);
      LisaGuiPanel.errorMsg(this, DynExecController.NAME,
				ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.29"), e);
	}

    return javaProxyObject;
  }

  /**
   * Builds the proxy for the current container type and wraps it in a DynObject. A script result
   * is wrapped directly. A type name goes through ComplexObjValueFactory for a constructor, and
   * the instance it creates is wrapped with that constructor attached. No constructor, or no
   * proxy, ends the request without storing anything.
   */
  private void createDynObjectForRemoteProxy() {
    Object javaProxyObject;

    RemoteObjectContainerType remoteObjectContainerType =
        (RemoteObjectContainerType)
            remoteObjectContainerTypeComboBox.getSelectedItem();

	  if (remoteObjectContainerType == RemoteObjectContainerType.RMI) {
      javaProxyObject = createRemoteProxyUsingRMI();
    } else {
      javaProxyObject = createRemoteProxyUsingEJB();
    }

    if (javaProxyObject == null) {
      cat.error("Couldn't create Java proxy object.");
      return;
    }

    DynObject dynObject = null;
	  String text = remoteObjectClassPrefillCombo.getText();
	  boolean isScript = text.contains("(");

    if (isScript) {
      // the script already created the object; simple case
      dynObject = DynObject.makeDynObjectFrom(javaProxyObject.getClass(), javaProxyObject);
    } else {
      // let the user pick a constructor, then wrap the new remote instance
      RemoteProxyDynObject remoteDynObject =
          new RemoteProxyDynObject(javaProxyObject.getClass(), javaProxyObject);
      ComplexObjValueFactory.factory(remoteDynObject, ni, this);

      RemoteConstructor remoteConstructor =
          (RemoteConstructor)remoteDynObject.getConstructor();

      if (remoteConstructor != null) {
        Object newInstanceProxyObject = remoteConstructor.getInstance();
        ComplexObj complexObj = (ComplexObj)
            DynObject.makeDynObjectFrom(newInstanceProxyObject.getClass(), newInstanceProxyObject);

	      complexObj.setConstructor(remoteConstructor);

        dynObject = complexObj;
      }
    }

    if (dynObject == null) {
      cat.info("Object was not constructed, so we will ignore the request.");
      return;
    }

    // Non-composite results are handled as in makeNewObj: removed from the node, with an
    // informational message.
    if (!isEditable(dynObject)) {
      ni.removeAttribute("objStream");
      LisaGuiPanel.infoMsg(this, DynExecController.NAME,
          ModuleLegacy.resources.get("dynexec.deed.onlycomplexMsg"));
    } else {
      ni.putAttribute("objStream", dynObject);
    }
    applyPrevCalls();
    doEditor();
  }

  @Override
  public String isEditorValid() {
	boolean isRemote = ((DynExecController)ni).isRemoteObject();

	if (!isRemote) {
      if (makeNewRB.isSelected() && classTF.getText().length() < 1)
        return ModuleLegacy.resources.get("dynexec.deed.needclassMsg");
      if (loadFromPropRB.isSelected() && propDropDown.getText().length() < 1)
        return ModuleLegacy.resources.get("dynexec.deed.selectpropMsg");
    } else {
	  String className = remoteObjectClassPrefillCombo.getText();
	  if (className.length() < 1)
        return ModuleLegacy.resources.get("dynexec.deed.needclassMsg");

	  RemoteObjectContainerType remoteObjectContainerType =
			  (RemoteObjectContainerType)
					  remoteObjectContainerTypeComboBox.getSelectedItem();

	  // the connection settings of the selected container type must be filled in
	  if (remoteObjectContainerType == RemoteObjectContainerType.EJB) {
		if (jndiFactory == null || "".equals(jndiFactory)) {
		  return ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.30");
		}
		if (jndiServerURL == null || "".equals(jndiServerURL)) {
		  return ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.31");
		}
	  } else if (remoteObjectContainerType == RemoteObjectContainerType.RMI) {
		if (rmiURL == null || "".equals(rmiURL)) {
		  return ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.32");
		}
	  }
	}

	// Both modes need a constructed object and a valid on-error node.
	if (ni.getAttribute("objStream") == null)
      return ModuleLegacy.resources.get("dynexec.deed.firstctrMsg");
    if (!onError.isNodeValid())
      return ModuleLegacy.resources.get("dynexec.deed.badonerrorMsg");

    return null;
  }

  @Override
  public void save() {
    try {
      DynObject d = (DynObject)ni.getAttribute("objStream");
      if (d != null) {
        ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), d.getValue());
      }

	  // clear out remote values before setting new values
	  ni.removeAttribute("remoteContainerType");
      ni.removeAttribute("remoteRMIURL");
      ni.removeAttribute("remoteEJBJNDIFactory");
      ni.removeAttribute("remoteEJBJNDIServerUrl");
      ni.removeAttribute("remoteEJBUsername");
      ni.removeAttribute("remoteEJBPassword");

	  DynExecController dynExecController = ((DynExecController)ni);
	  // The remote flag is taken from the radio, so the JVM choice is written again even though
	  // the radio listener already set it.
	  dynExecController.setRemoteObject(remoteJVMTypeRadioButton.isSelected());

      // In local mode both propKey and className are written, and handleRadios has blanked the
      // field of the unused source. In remote mode propKey is removed.
      if (!dynExecController.isRemoteObject()) {
        ni.putAttribute("propKey", propDropDown.getText());
		ni.putAttribute("className", classTF.getText());
	  } else {
		ni.removeAttribute("propKey");
		ni.putAttribute("className", remoteObjectClassPrefillCombo.getText());

		RemoteObjectContainerType remoteObjectContainerType = 
            (RemoteObjectContainerType)
				remoteObjectContainerTypeComboBox.getSelectedItem();
		dynExecController.setContainerType(remoteObjectContainerType);

		if (remoteObjectContainerType == RemoteObjectContainerType.RMI) {
		  dynExecController.setRMIURL(rmiURL);
		} else {
		  dynExecController.setAppServerType(appServerType);
		  dynExecController.setAppServerHost(appServerHost);
		  dynExecController.setAppServerPort(appServerPort);
		  dynExecController.setJNDIFactory(jndiFactory);
		  dynExecController.setJNDIServerURL(jndiServerURL);
		  dynExecController.setJNDIPkgPrefixes(jndiPkgPrefixes);
		  dynExecController.setUsername(username);
		  dynExecController.setPassword(password);
		}
	  }

      // The field histories are saved last, after all attributes have been written.
      ni.putAttribute("onExNode",onError.getCurrentNodeName());
      classTF.saveCurrentEntry();
      propDropDown.saveCurrentEntry();
	  remoteObjectClassPrefillCombo.saveCurrentEntry();
    } catch (Exception ex) {
      LisaGuiPanel.errorMsg(this, DynExecController.NAME,
          ModuleLegacy.resources.get("dynexec.deed.savefailedMsg"), ex);
    }
  }

  @Override
  public String toString() {
    // The title is formatted with the node's saved className attribute.
    return ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.33",
        ni.getAttribute("className"));
  }

  /**
   * A fixed pair of JVM choices with display labels. The private constructor limits it to LOCAL
   * and REMOTE, so values are compared by identity.
   */
  private static class JVMSelection {

	public static final JVMSelection LOCAL =
			new JVMSelection(
					ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.4"));
	public static final JVMSelection REMOTE =
			new JVMSelection(
					ModuleCore.resources.get("autogen.dynexec.DynExecEditor.str.5"));

	private final String name;

	private JVMSelection(String name) {
	  this.name = name;
	}

	@Override
	public String toString() {
	  return name;
	}
  }

  /**
   * An inner class, so each refresh reads the editor's current connection fields. It starts as
   * RMI, and remoteClasspathButtonClicked sets the real type before each use.
   */
  private class RemoteClasspathFilter extends ClasspathFilter {
    private RemoteObjectContainerType remoteObjectContainerType = RemoteObjectContainerType.RMI;

    public RemoteClasspathFilter() {
      super(null, "class", null, null, false, null);
    }

    public RemoteObjectContainerType getRemoteObjectContainerType() {
      return remoteObjectContainerType;
    }

    public void setRemoteObjectContainerType(RemoteObjectContainerType remoteObjectContainerType) {
      this.remoteObjectContainerType = remoteObjectContainerType;
    }

    /**
     * Installs the package browser fetched from the remote JVM and renders it. The browser may be
     * null when the connection or the lookup fails.
     */
    public void refresh() {
      if (remoteObjectContainerType == RemoteObjectContainerType.RMI) {
        setPackageBrowser(getRemoteClasspathUsingRMI());
      } else {
        setPackageBrowser(getRemoteClasspathUsingEJB());
      }
      render();
    }

    /**
     * Invokes the remote manager's getClasspath method through the UI helper with null arguments
     * and casts the result to a PackageBrowser. A missing context or manager returns null.
     */
    private PackageBrowser getRemoteClasspathUsingEJB() {
      Context context = DynExecEditor.this.getContext();

      if (context == null) {
        return null;
      }

      LISARemoteObjectManagerEJB ejbRemoteObjectManager =
              getRemoteObjectManagerEJB(context);

      if (ejbRemoteObjectManager == null) {
        return null;
      }

      return (PackageBrowser)
          RemoteObjectManagerClientHelper.
              invokeMethodFromUI(ejbRemoteObjectManager, "getClasspath",
                  null,
                  null,
                  DynExecEditor.this, DynExecController.NAME,
                  ModuleCore.resources.get(
                      "autogen.dynexec.DynExecEditor.RemoteClasspathFilter.str.1"));
    }

    /**
     * The RMI variant uses the stored rmiURL and the same getClasspath call.
     */
    private PackageBrowser getRemoteClasspathUsingRMI() {
      LISARemoteObjectManagerRMI rmiRemoteObjectManager =
              getRemoteObjectManagerRMI(rmiURL);

      if (rmiRemoteObjectManager == null) {
        return null;
      }

      return (PackageBrowser)
          RemoteObjectManagerClientHelper.
              invokeMethodFromUI(rmiRemoteObjectManager, "getClasspath",
                  null,
                  null,
                  DynExecEditor.this, DynExecController.NAME,
                  ModuleCore.resources.get(
                      "autogen.dynexec.DynExecEditor.RemoteClasspathFilter.str.1"));
    }
  }
}
