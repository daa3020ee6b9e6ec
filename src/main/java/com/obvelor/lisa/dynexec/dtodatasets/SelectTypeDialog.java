package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.swing.common.Utils;
import com.obvelor.lisa.swing.server.utils.AutoSizeJDialog;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.cpdlg.PackageBrowser;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyDescriptor;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;

public class SelectTypeDialog extends AutoSizeJDialog implements ActionListener {

  private static final String    SELECT_TYPE_DIALOG_KEY       = SelectTypeDialog.class.getName();
  private static final String    SELECTED_TYPE_PREFERENCES_KEY= SELECT_TYPE_DIALOG_KEY + ".selectedType";

  private static final Logger    logger = Logger.getLogger(SelectTypeDialog.class);
  
  // -- Private Static Instance Fields ----------------------------------------
  private static SelectTypeDialog instance;
  
  // -- Private Instance Fields -----------------------------------------------
  
  private PrefillCombo   selectedTypeCombo;
  private JLabel classNameValue;
  private JLabel methodValue;
  private JLabel containerClassNameValue;
  
  // Used by the action listener
  private boolean ok;
  private boolean canceled;
  private boolean ignoreOnce;
  private boolean ignoreAll;
  
  // Updated by the factory methods for each use of the dialog
  private TitledBorder outerBorder;
  private JLabel instructionsLabel;
  
  // Used to compare the selected class against
  private Class interfaceClass;
  
  // True if this dialog is being used to select a type for an array or collection
  private boolean selectContainedType;
  

  
  // -- Public Static Methods -------------------------------------------------

  /**
   * @return the singleton <code>SelectTypeDialog</code>.
   */
  public static SelectTypeDialog getInstance() {

    // The dialog is created lazily and reused. Every later call shares the same widgets and the
    // same combo text.
    if (instance == null) {
      instance = new SelectTypeDialog(LisaFrame.getMe());
      Utils.centerWindow(LisaFrame.getMe(), instance);
    }
    
    /*
     * It's the caller's responsibility to set the detail text fields. All
     * other fields should be reset as necessary
     */
    instance.ok = false;
    instance.canceled = false;
    instance.ignoreOnce = false;
    instance.ignoreAll = false;
    instance.interfaceClass = null;
    instance.selectContainedType = false;
    
    return instance;
    
  } // getInstance()
  
  /**
   * @param propertyDescriptor. Describes a bean property which is an interface 
   *        type. Cannot be null.
   * @param containerClass. Holds the specified property. Cannot be null.
   * @return the singleton <code>SelectTypeDialog</code>. It will have its 
   *         "labels" set for the specified property and container class. 
   */
  public static SelectTypeDialog getImplementationOfInterface(PropertyDescriptor 
                                                        propertyDescriptor, Class 
                                                        containerClass) {
    
    if (propertyDescriptor == null) {throw new NullPointerException("propertyDescriptor");}
    if (containerClass == null) {throw new NullPointerException("containerClass");}
    
    getInstance();
    
    // An array property is validated against its component type. For example, Foo[] is checked as
    // Foo.
    instance.interfaceClass = propertyDescriptor.getPropertyType();

    if (instance.interfaceClass == null) {throw new NullPointerException("instance.interfaceClass");}
    
    if ((instance.interfaceClass != null) && instance.interfaceClass.isArray()) {
      instance.interfaceClass = instance.interfaceClass.getComponentType();
    }
    
    String className = instance.interfaceClass.getName();
    // The simple name is everything after the last dot. For "java.util.List" that is "List". With
    // no dot, lastIndexOf gives -1, so the whole name is kept.
    String simpleName = className.substring(className.lastIndexOf(".") + 1);
    
    instance.setTitle(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.3", simpleName));
    instance.outerBorder.setTitle(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.4"));
    instance.classNameValue.setText(simpleName + " (" + className + ")");
    instance.classNameValue.setToolTipText(instance.classNameValue.getText());
    instance.instructionsLabel.setText("<html>" + get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.5", simpleName) + "</html>");
    
    // Both the read and write methods must exist, otherwise this throws a NullPointerException. A
    // read-only or write-only property is therefore not accepted.
    String methodReadText = "public " + simpleName + " " + propertyDescriptor.getReadMethod().getName() + "()";
    String methodWriteText = "public void " + propertyDescriptor.getWriteMethod().getName() + "(" + simpleName + ");";
    instance.methodValue.setText(methodReadText + "; " + methodWriteText);
    instance.methodValue.setToolTipText(instance.methodValue.getText());
    
    String containerClassName = containerClass.getName();
    String containerClassSimpleName = containerClassName.substring(containerClassName.lastIndexOf(".") + 1);
    instance.containerClassNameValue.setText(containerClassSimpleName + " (" + containerClassName + ")");
    instance.containerClassNameValue.setToolTipText(instance.containerClassNameValue.getText());
    
    return instance;
    
  } // getImplementationOfInterface(PropertyDescriptor, Class)
  
  /**
   * @param interfaceClass. The <code>Class</code> whose name is shown in the 
   *        dialog's labels. Cannot be null.
   * @return the singleton <code>SelectTypeDialog</code>. It will have its 
   *         "labels" set for the specified interfaceClass. 
   */
  public static SelectTypeDialog getImplementationOfInterface(Class interfaceClass) {
    
    if (interfaceClass == null) {throw new NullPointerException("interfaceClass");}

    getInstance();
    instance.interfaceClass = interfaceClass;
    
    String className = interfaceClass.getName();
    String simpleName = className.substring(className.lastIndexOf(".") + 1);
    
    instance.setTitle(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.3", simpleName));
    instance.outerBorder.setTitle(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.4"));
    instance.classNameValue.setText(simpleName + " (" + className + ")");
    instance.classNameValue.setToolTipText(instance.classNameValue.getText());
    instance.instructionsLabel.setText("<html>" + get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.5", simpleName) + "</html>");
    
    // With no property, the method and container rows show a placeholder text, and their tooltips
    // are cleared so that stale text from a previous use does not remain.
    instance.methodValue.setText("<html><i>" + get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.9") + "</i></html>");
    instance.methodValue.setToolTipText("");
    
    instance.containerClassNameValue.setText("<html><i>" + get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.9") + "</i></html>");
    instance.containerClassNameValue.setToolTipText("");
    
    return instance;
    
  } // getImplementationOfInterface(Class)
  
  /**
   * @param propertyDescriptor. Describes a bean property which is of type 
   *        <code>Collection</code> or an array type. Cannot be null.
   * @param containerClass. Holds the specified property. Cannot be null.
   * @return the singleton <code>SelectTypeDialog</code>. It will have its 
   *         "labels" set for the contained type of the specified collection. 
   */
  public static SelectTypeDialog getContainedTypeForCollection(PropertyDescriptor 
                                                      propertyDescriptor, Class 
                                                      containerClass) {
    
    // Unlike the other factories, these arguments are not null-checked up front. A null argument
    // fails later when it is used.
    getInstance();
    
    Class collectionClass = propertyDescriptor.getPropertyType();
    
    String className = collectionClass.getName();
    String simpleName = className.substring(className.lastIndexOf(".") + 1);
    
    instance.setTitle(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.10", simpleName));
    instance.outerBorder.setTitle(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.11"));
    instance.classNameValue.setText(simpleName + " (" + className + ")");
    instance.classNameValue.setToolTipText(instance.classNameValue.getText());
    instance.instructionsLabel.setText("<html>" + get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.12", simpleName) + "</html>");
    
    // This needs both accessor methods, as in getImplementationOfInterface.
    String methodReadText = "public " + simpleName + " " + propertyDescriptor.getReadMethod().getName() + "()";
    String methodWriteText = "public void " + propertyDescriptor.getWriteMethod().getName() + "(" + simpleName + ");";
    instance.methodValue.setText(methodReadText + "; " + methodWriteText);
    instance.methodValue.setToolTipText(instance.methodValue.getText());
    
    String containerClassName = containerClass.getName();
    String containerClassSimpleName = containerClassName.substring(containerClassName.lastIndexOf(".") + 1);
    instance.containerClassNameValue.setText(containerClassSimpleName + " (" + containerClassName + ")");
    instance.containerClassNameValue.setToolTipText(instance.containerClassNameValue.getText());
    
    // This is set last, after getInstance() has reset it. It makes validation reject collection
    // and array answers.
    instance.selectContainedType = true;
    
    return instance;
    
  } // getContainedTypeForCollection(PropertyDescriptor, Class)
  
  /**
   * @param collectionClass. The collection <code>Class</code> to find the
   *        contained type for. This can be a <code>Class</code> representing
   *        a <code>Collection</code> or be an array type.
   * @return the singleton <code>SelectTypeDialog</code>. It will have its
   *         labels set to reflect the contained type for the given 
   *         collectionClass.
   */
  public static SelectTypeDialog getContainedTypeForCollection(Class 
                                                               collectionClass) {
    
    if (collectionClass == null) {throw new NullPointerException("collectionClass");}
    
    getInstance();
    
    String className = collectionClass.getName();
    String simpleName = className.substring(className.lastIndexOf(".") + 1);
    
    instance.setTitle(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.10", simpleName));
    instance.outerBorder.setTitle(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.11"));
    instance.classNameValue.setText(simpleName + " (" + className + ")");
    instance.classNameValue.setToolTipText(instance.classNameValue.getText());
    instance.instructionsLabel.setText("<html>" + get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.12", simpleName) + "</html>");
    
    instance.methodValue.setText("<html><i>" + get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.9") + "</i></html>");
    instance.methodValue.setToolTipText("");
    
    instance.containerClassNameValue.setText("<html><i>" + get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.9") + "</i></html>");
    instance.containerClassNameValue.setToolTipText("");
    
    instance.selectContainedType = true;
    
    return instance;
    
  } // getContainedTypeForCollection(Class)

  // -- Private Static Methods ------------------------------------------------

  // Looks up a localized resource string with the given arguments
  private static String get(String key, String... args) {
    return ModuleCore.resources.get(key, args);
  }

  // -- Private Constructors --------------------------------------------------
  
  private SelectTypeDialog(Frame parent) {
    
    super(parent);
    initialize();
    
  } // ctor(Frame)

  // -- Private Instance Methods ----------------------------------------------
  
  private void initialize() {
    
    Dimension size = new Dimension(600, 300);
    
    setMinimumSize(size);
    setSize(size);
    setModal(true);
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    setTitle(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.14"));
    
    // Intercept the window's close event.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event) {
        // Closing the window after OK or Ignore has already hidden it is not a cancel. Any other
        // close counts as a cancel, but unlike the Cancel button it keeps the typed text.
        if (instance.ok || instance.ignoreOnce || instance.ignoreAll) {
          return;
        }
        instance.canceled = true;
      }  
    });
    
    // Escape is routed through actionPerformed so it follows the same cancel path.
    Utils.registerEscapeKeyAction(this, "CloseCollectionTypesDialog", new AbstractAction("cancel") {
      public void actionPerformed(ActionEvent e) {
        SelectTypeDialog.this.actionPerformed(e);
      }
    });
    
    // The root panel that holds everything
    JPanel rootPanel = new JPanel(new GridBagLayout());
    rootPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    // Load the panel for the detail section
    JPanel detailSectionPanel = new JPanel(new GridBagLayout());
    outerBorder = BorderFactory.createTitledBorder(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.11"));
    Border innerBorder = BorderFactory.createEmptyBorder(10, 10, 10, 10);
    detailSectionPanel.setBorder(BorderFactory.createCompoundBorder(outerBorder, innerBorder));
    
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
    
    // The class name
    JLabel label = new JLabel("<html><b>" + get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.16") + "</b></html>");
    label.setMinimumSize(label.getPreferredSize());
    detailSectionPanel.add(label, gridBagConstraints);    
    detailSectionPanel.add(Box.createHorizontalStrut(5), gridBagConstraints);
    classNameValue = new JLabel();
    // Each value label's minimum width matches its caption's preferred width, so the rows do not
    // collapse when the dialog is narrow.
    classNameValue.setMinimumSize(label.getMinimumSize());
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1;
    detailSectionPanel.add(classNameValue, gridBagConstraints);
    detailSectionPanel.add(Box.createVerticalStrut(5), gridBagConstraints);
    
    // Get/set methods
    label = new JLabel(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.17"));
    label.setMinimumSize(label.getPreferredSize());
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    gridBagConstraints.weightx = 0;
    detailSectionPanel.add(label, gridBagConstraints);    
    detailSectionPanel.add(Box.createHorizontalStrut(5), gridBagConstraints);
    methodValue = new JLabel();
    methodValue.setMinimumSize(label.getMinimumSize());
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1;
    detailSectionPanel.add(methodValue, gridBagConstraints);
    detailSectionPanel.add(Box.createVerticalStrut(5), gridBagConstraints);
    
    // Container class name
    label = new JLabel(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.18"));
    label.setMinimumSize(label.getPreferredSize());
    gridBagConstraints.gridwidth = 1;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    gridBagConstraints.weightx = 0;
    detailSectionPanel.add(label, gridBagConstraints);    
    detailSectionPanel.add(Box.createHorizontalStrut(5), gridBagConstraints);
    containerClassNameValue = new JLabel();
    containerClassNameValue.setMinimumSize(label.getMinimumSize());
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1;
    detailSectionPanel.add(containerClassNameValue, gridBagConstraints);
    
    rootPanel.add(detailSectionPanel, gridBagConstraints);
    rootPanel.add(Box.createVerticalStrut(12), gridBagConstraints);
    
    // User input panel
    instructionsLabel = new JLabel(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.19"));
    rootPanel.add(instructionsLabel, gridBagConstraints);
    
    rootPanel.add(Box.createVerticalStrut(5), gridBagConstraints);
    
    // The combo's entries are kept in LISA preferences under a key derived from this class name,
    // so earlier choices are offered again.
    selectedTypeCombo = new PrefillCombo(SELECTED_TYPE_PREFERENCES_KEY, System
        .getProperties(), null, LisaPrefs.getLisaPrefsObj(), true, null);
    gridBagConstraints.weightx = 1;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.gridwidth = 1;
    rootPanel.add(selectedTypeCombo.getComponent(), gridBagConstraints);
    
    JButton dialogButton = new JButton("...");
    dialogButton.setActionCommand("classpathDialog");
    dialogButton.addActionListener(this);
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBagConstraints.weightx = 0;
    gridBagConstraints.fill = GridBagConstraints.NONE;
    rootPanel.add(dialogButton, gridBagConstraints);
    
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weighty = 0;
    rootPanel.add(Box.createVerticalStrut(12), gridBagConstraints);
    
    JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
    
    // The OK Button. Preferred UI treatment is the default button
    JButton okButton = new JButton(get("autogen.util.cpdlg.ClasspathDlg.str.5"));
    // Enter triggers OK, so the validation in actionPerformed still applies.
    this.getRootPane().setDefaultButton(okButton);
    okButton.setActionCommand("ok");
    okButton.addActionListener(this);
    buttonPanel.add(okButton);

    JButton ignoreButton = new JButton(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.22"));
    ignoreButton.setToolTipText(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.23"));
    ignoreButton.setActionCommand("ignore");
    ignoreButton.addActionListener(this);
    buttonPanel.add(ignoreButton);

    JButton ignoreAllButton = new JButton(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.25"));
    ignoreAllButton.setToolTipText(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.26"));
    ignoreAllButton.setActionCommand("ignoreall");
    ignoreAllButton.addActionListener(this);
    buttonPanel.add(ignoreAllButton);

    JButton cancelButton = new JButton(get("autogen.util.cpdlg.ClasspathDlg.str.6"));
    cancelButton.setToolTipText(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.28"));
    cancelButton.setActionCommand("cancel");
    cancelButton.addActionListener(this);
    buttonPanel.add(cancelButton);
    
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.weightx = 1;
    gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
    rootPanel.add(buttonPanel, gridBagConstraints);
    
    gridBagConstraints.weighty = 1; // This will fill in all remaining vertical space
    gridBagConstraints.weightx = 0;
    gridBagConstraints.fill = GridBagConstraints.VERTICAL;
    // This final strut absorbs all the extra height, which keeps the content pinned to the top.
    rootPanel.add(Box.createVerticalStrut(0), gridBagConstraints);
    
    setContentPane(rootPanel);
    
  } // initialize()

  // -- Implementation of ActionListener Interface ----------------------------

  public void actionPerformed(ActionEvent ev) {

    // A null event is ignored instead of failing.
    if (ev == null) {
      return;
    }

    String actionCommand = ev.getActionCommand();

    // Cancel arrives either from the Cancel button's command or as the escape character (char 27),
    // which the escape-key action forwards here. Clearing the combo means a later
    // getSelectedType() returns "" after a cancel.
    if ("cancel".equals(actionCommand) || String.valueOf((char) 27).equals(actionCommand)) {
      canceled = true;
      selectedTypeCombo.setText("");
      setVisible(false);
    }
    else if ("ignore".equals(actionCommand)) {
      ignoreOnce = true;
      setVisible(false);
    }
    else if ("ignoreall".equals(actionCommand)) {
      ignoreAll = true;
      setVisible(false);
    }
    else if ("classpathDialog".equals(actionCommand)) {
      
      String filterPackage = null;
      // interfaceClass is null for the contained-type factories, since getInstance() resets it and
      // only the interface factories or setInterfaceClass() fill it in; the browser then lists all
      // classes.
      if (interfaceClass != null && interfaceClass.getName().startsWith("com.obvelor.lisa.wsgen")) {
        // For a wsgen type the filter keeps the package prefix up to the first dot after
        // "com.obvelor.lisa.wsgen." plus one character. For example, "com.obvelor.lisa.wsgen.abc.Foo"
        // gives "com.obvelor.lisa.wsgen.abc". If no dot follows, indexOf returns -1 and substring
        // throws.
        filterPackage = interfaceClass.getName().substring(0, interfaceClass.getName().indexOf(".", "com.obvelor.lisa.wsgen.".length() + 1));
      }
        
      // The classpath browser is limited to classes assignable to interfaceClass when there is
      // one, and to filterPackage when there is one.
      ClasspathFilter cpf = new ClasspathFilter(null, "class", filterPackage, interfaceClass, false, PackageBrowser.getDefaultInstance());
      
      if (filterPackage != null) {
        // A flat listing is used only when the browser is narrowed to one wsgen package.
        cpf.setFlat(true);
      }
      
      ClasspathDlg dlg = ClasspathDlg.makeClasspathDlg(this, cpf); 

      String className = dlg.getClassFromUser();
      
      // A null name means the browse dialog was dismissed without a choice. The current text is
      // then left unchanged.
      if (className == null) {
        return;
      }

      selectedTypeCombo.setText(className);
      
    }
    else if ("ok".equals(actionCommand)) {
      // OK closes the dialog only after validation passes. Otherwise the error is shown and the
      // modal dialog stays open for another try.
      String errorMessage = isSelectedTypeValid();
      
      if (errorMessage == null) {
        ok = true;
        setVisible(false);
      }
      else {
        JOptionPane.showMessageDialog(this, errorMessage, get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.29"), JOptionPane.ERROR_MESSAGE);
      }
    }
    else {
      // Any other command has no handler here, so it fails loudly instead of being ignored.
      throw new RuntimeException(get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.30", actionCommand));
    }
    
  } // actionPerformed(ActionEvent)

  // -- Private Instance Methods -----
  
  private String isSelectedTypeValid() {

    String className = this.selectedTypeCombo.getText();
    
    // Empty or null input is rejected before any class loading is attempted.
    if (className == null || className.equals("")) {
      return get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.31");
    }

    try {
      
      // The class is loaded from the test environment's class loader without initializing it, so
      // static initializers of user classes do not run during validation.
      Class theClass = Class.forName(className, false, Environment.getClassLoader());
      
      // Abstract types are rejected because the chosen type has to be a concrete class.
      if (JavaBeanUtils.isAbstractType(theClass)) {
        return get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.32", className);
      }
      
      // When there is no interfaceClass, any concrete class passes this check.
      if (interfaceClass != null && !interfaceClass.isAssignableFrom(theClass)) {
        return get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.33", interfaceClass.getName(), className);
      }
      
      // When choosing an element type, a collection or array type is rejected, so the element
      // cannot itself be a container.
      if (selectContainedType && JavaBeanUtils.isCollectionType(theClass)) {
        return get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.34");
      }
      
      if (selectContainedType && JavaBeanUtils.isArrayType(theClass)) {
        return get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.35");
      }
      
      return null;
    }
    catch (ClassNotFoundException cnfex) {
    	logger.debug("Couldn't find class, className=" + className, cnfex);
      // An unknown class name is reported to the user rather than thrown, and it is logged only at
      // debug level.
      return get("autogen.dynexec.dtodatasets.SelectTypeDialog.str.36", cnfex.getMessage());
    }
    
  } // isSelectedTypeValid()
  
  // -- Public Instance Methods -----------------------------------------------

  /**
   * @return the class name entered into the combobox 
   *         for this dialog.
   */
  public String getSelectedType() {
    // This can return an empty string after a cancel, or when the entry was cleared on show.
    return selectedTypeCombo.getText();
  }
  
  /**
   * @return true if the ignoreall button was pushed, false otherwise
   */
  public boolean isIgnoreAll() {
    return ignoreAll;
  }
  
  /**
   * @return true if the ignore button was pushed, false otherwise
   */
  public boolean isIgnoreOnce() {
    return ignoreOnce;
  }
  
  /**
   * @return true if the cancel button was pushed, false otherwise
   */
  public boolean isCanceled() {
    return canceled;
  }
  
  /**
   * @return true if the ok button was pushed, false otherwise
   */
  public boolean isOK() {
    return ok;
  }
  
  /**
   * Sets the class that the selected type is checked against.
   */
  public void setInterfaceClass(Class interfaceClass) {
    // Null turns off the assignability checks in validation and on show.
    this.interfaceClass = interfaceClass;
  }
  
  /**
   * When showing the dialog, clears the text entry if it no longer names a class 
   * in the classloader that is assignable to the interface class.
   */
  public void setVisible(boolean b) {
    // On show, a remembered entry is cleared if it can no longer be loaded, or if it does not fit
    // the current interfaceClass. This happens because the singleton keeps the previous use's
    // text. Any exception while loading, not only ClassNotFoundException, clears it.
    if (b == true) {
      String className = selectedTypeCombo.getText();
      if (className != null && !className.equals("")) {
        try {
          Class theClass = Class.forName(className, false, Environment.getClassLoader());
          if (interfaceClass != null && !interfaceClass.isAssignableFrom(theClass)) {
            selectedTypeCombo.setText("");
          }
        }
        catch (Exception e) {
          selectedTypeCombo.setText("");
        }
      }
    }
    // Because the dialog is modal, showing it blocks here until an action hides it.
    super.setVisible(b);
  } // setVisible(boolean b)
  
} // SelectTypeDialog.java
