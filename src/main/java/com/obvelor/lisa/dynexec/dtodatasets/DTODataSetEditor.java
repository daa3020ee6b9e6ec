/*
 * Provides an abstract Swing editor for a data set that writes an Excel template from a bean
 * class. Subclasses supply the title, the file filter and generateTemplate. display() builds the
 * components on its first call and then loads the "location", "dto" and "useNewEmptyCellSemantics"
 * parameters from the controller, and save() writes them back. The generate button resolves the
 * file path through the test state, asks before overwriting an existing file, loads the class and
 * streams the template into the file. On Windows and OSX, the open button launches an external
 * command on the file.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.BaseDataSetEditor;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.CommandLineExecNode;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.Utilities;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.swing.BoldTitledBorder;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.IntrospectionException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;

import org.apache.commons.logging.Log;

/**
 * Write out a Java Bean structure to Excel.
 *
 */
public abstract class DTODataSetEditor extends BaseDataSetEditor
{
	/** For sharing across all the editor components **/
	protected static Log cat = DTOXLSWriter.log;
	
	// Attributes:
	private DataSetController dataSetController;
	/**
	 * Reloaded from the controller on every display(), so save() writes into the controller's
	 * current list.
	 */
	private ParameterList parameterList;
	/**
	 * Created on the first click of the class browser button and reused for later clicks.
	 */
	private ClasspathDlg classpathDialog;
	private PrefillCombo filePrefillCombo;
	private PrefillCombo classNamePrefillCombo;
	private JButton openExcelFileButton;
	
	// checkboxes
	private JCheckBox flattenChildPropertiesCheckBox;
	/**
	 * Its state is stored as "true"/"false" in the data set parameters. The flatten checkbox is
	 * never stored; it is only passed to generateTemplate.
	 */
	private JCheckBox useNewEmptyCellSemanticsCheckBox;

	
	// Java Bean Compliance:
	abstract String getTitle();
	
	abstract SimpleFileFilter getFileFilter();
	
	/**
	 * generate() opens and truncates the stream, closes it after this returns, and passes the
	 * flatten checkbox state as flattenChildProperties.
	 */
	abstract void generateTemplate(OutputStream out, Class<?> cls2DTO, boolean flattenChildProperties) 
		throws IOException, IntrospectionException, IllegalAccessException, InvocationTargetException, InstantiationException;
	
	/**
	 * Build the editor's components.
	 */
	private void initComponents()
	{
		// Runs only from display(), the first time filePrefillCombo is still null. The controller
		// must therefore be set before then, and it must be a DataSetController.
		dataSetController = (DataSetController) getController();
		parameterList = dataSetController.getParameters();
		
		GridPanel generateDTOFilePanel = new GridPanel();
		 
		JLabel fileLabel = new JLabel();
		// The first argument is a resource string formatted with the concrete subclass name, so
		// each subclass gets a distinct value.
		filePrefillCombo = new PrefillCombo(ModuleCore.resources.get("autogen.util.FileHelper.str.3", new String[]{this.getClass().getName()}),null, LisaPrefs.getLisaPrefsObj(),false,null);
		ComboUtils.setupCombo(filePrefillCombo.getCombo());
		LisaBrowseForStreamButton browseComboBox = new LisaBrowseForStreamButton(true, getFileFilter(), filePrefillCombo.getComponent(), true);
		
		JLabel classNameLabel = new JLabel();
		classNamePrefillCombo = new PrefillCombo(this.getClass().getName() + "dto", null, LisaPrefs.getLisaPrefsObj(),false,null);
		ComboUtils.setupCombo(classNamePrefillCombo.getCombo());
		JButton classpathBrowserButton = new JButton();
																	  
		JPanel generateButtonPanel = new JPanel();
		JButton generateButton = new JButton();
		
		JPanel advancedPanel = new JPanel();
																	  
		flattenChildPropertiesCheckBox = new JCheckBox();
		useNewEmptyCellSemanticsCheckBox = new JCheckBox();
		
		CellConstraints cc = new CellConstraints();
																	  
		// The layout expressions name the panels 'base', 'gen' and 'adv' and place each one 4
		// units below the bottom of the one before it. 'base' must therefore be added before 'gen'
		// refers to base.by.
		setLayout(new ExpressionLayout());
		add(getBaseInfoEditor(dataSetController),"name = 'base'; place: rx = parent.rx");
		
		fileLabel.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.2"));
		generateDTOFilePanel.add(fileLabel, filePrefillCombo.getComponent(), browseComboBox.getComponent());

		
		classNameLabel.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.3"));
		
		classpathBrowserButton.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.4"));
		classpathBrowserButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				classNameDotDotDotClicked();
			}
		});
		generateDTOFilePanel.add(classNameLabel, classNamePrefillCombo.getComponent(), classpathBrowserButton);
		
		generateButtonPanel.setLayout(new FlowLayout());		
		 
		generateButton.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.5"));
		generateButton.setToolTipText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.6"));
		generateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				generate();
			}
		});
		generateButtonPanel.add(generateButton);
		
		openExcelFileButton = new JButton();
		openExcelFileButton.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.7"));
		openExcelFileButton.setToolTipText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.8"));
		openExcelFileButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				openXLS();
			}
		});
		
		// The button stays disabled on platforms other than Windows and OSX, so openXLS can only
		// be reached on those two.
		openExcelFileButton.setEnabled(openIsSupported());
				
		generateButtonPanel.add(openExcelFileButton);
		
		generateDTOFilePanel.add(generateButtonPanel);
		
		JPanel panel = generateDTOFilePanel.getPanel();
		panel.setBorder(new CompoundBorder(
								new BoldTitledBorder(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.1")),
						BorderFactory.createEmptyBorder(3,3,3,3)));
		add(panel,"name = 'gen'; y = base.by + 4; place: rx = parent.rx");
		
		advancedPanel.setBorder(new CompoundBorder(
				new BoldTitledBorder(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.9")),
				BorderFactory.createEmptyBorder(3,3,3,3)));
		
		// One column and three rows, where row 2 is a 5dlu spacer; the checkboxes go in rows 1 and
		// 3.
		advancedPanel.setLayout(new FormLayout("default","default, top:5dlu, default"));
		flattenChildPropertiesCheckBox.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.10"));
		// Checked each time the components are built, and never changed by display() or save().
		flattenChildPropertiesCheckBox.setSelected(true);
		advancedPanel.add(flattenChildPropertiesCheckBox, cc.xy(1,1));
		
		useNewEmptyCellSemanticsCheckBox.setText(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.11"));
		// This default only holds until display() runs, which replaces it with the stored
		// parameter and uses false when the parameter is absent.
		useNewEmptyCellSemanticsCheckBox.setSelected(true);
		advancedPanel.add(useNewEmptyCellSemanticsCheckBox, cc.xy(1,3));
		
		add(advancedPanel, "name = 'adv'; y = gen.by + 4; place: rx = parent.rx");
	}
	
	/**
	 * Verify that we have enough data to run.
	 */
	public String isEditorValid()
	{
		// Problems reported by the base info editor come first and are wrapped at 175 characters.
		// A null return means the editor is valid.
		String msg = getBaseInfoEditor(dataSetController).isEditorValid();
		if (msg != null)
		{
			StringBuffer newmsg = StrUtil.wrapText(msg, 175);
			return(newmsg.toString());
		}
		if (StrUtil.isEmpty(filePrefillCombo.getText()) || StrUtil.isEmpty(classNamePrefillCombo.getText()))
			return(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.12"));
		return(null);
	}
	
	/**
	 * Used when the tab is set visible.
	 */
	public void display()
	{
		// The null file combo marks that the components have not been built yet, so they are built
		// only once.
		if (this.filePrefillCombo == null)
			initComponents();
		getBaseInfoEditor(dataSetController).display();
		parameterList = dataSetController.getParameters();
		filePrefillCombo.setText(StrUtil.safeString(parameterList.get("location")));
		classNamePrefillCombo.setText(StrUtil.safeString(parameterList.get("dto")));
        classNamePrefillCombo.setText(StrUtil.safeString(parameterList.get("dto")));
        // An absent or unparsable value shows as unchecked, unlike the checked default set in
        // initComponents.
        useNewEmptyCellSemanticsCheckBox.setSelected(
        		StrUtil.safeBooleanValue(
        				parameterList.get("useNewEmptyCellSemantics"), false));
	}
	
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.editor.BaseDataSetEditor#save()
	 */
	public void save()
	{
		getBaseInfoEditor(dataSetController).save();
		// Updates the existing parameter entries in place rather than adding new ones.
		Parameter excel = parameterList.getParameter("location");
		Parameter dto = parameterList.getParameter("dto");
		Parameter useNewEmptyCellSemantics = parameterList.getParameter("useNewEmptyCellSemantics");
		excel.setValue(filePrefillCombo.getText());
		dto.setValue(classNamePrefillCombo.getText());
		// Stored as "true" or "false", the form that display() reads back with safeBooleanValue.
		useNewEmptyCellSemantics.setValue(String.valueOf(useNewEmptyCellSemanticsCheckBox.isSelected()));
		filePrefillCombo.saveCurrentEntry();
		classNamePrefillCombo.saveCurrentEntry();
	}
	
	/**
	 * Is this supported for this platform?
	 * 
	 * @return true for platform
	 */
	private boolean openIsSupported()
	{
		return(Utilities.isWindows() || Utilities.isOSX());
	}
	
	/**
	 * Launch the tool to edit the XLS.
	 */
	private void openXLS()
	{
		// With no file name, an info message is shown and nothing is launched.
		if (StrUtil.isEmpty(filePrefillCombo.getText()))
		{
			LisaGuiPanel.infoMsg(this, getTitle(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.13"));
			return;			
		}
			
		TestExec ts = this.dataSetController.getTestCase().getTestExec();
		// The path goes through the test's parseInState, the same resolution generate() applies
		// before writing.
		StringBuffer cmdLine = new StringBuffer(ts.parseInState(filePrefillCombo.getText()));
		// On Windows, a resource-string prefix is inserted before the path and a closing quote is
		// appended after it.
		if (Utilities.isWindows())
			cmdLine.insert(0,ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.14")).append("\"");
		
		try
		{
			launchExcel(cmdLine.toString(), ts); 
		}
		catch (Exception e)
		{
			LisaGuiPanel.errorMsg(this, getTitle(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.15", new String[]{e.getMessage()}), e);
		}
	}	

	/**
	 * Launch Excel.
	 * 
	 * @param xlsFile - the content
	 * @param ts - in the TestCase
	 * @throws IOException - when
	 * @throws IllegalAccessException - whens
	 */
	public static void launchExcel(String xlsFile, TestExec ts) throws IOException, IllegalAccessException 
	{
		// On OSX, the command is replaced by a resource format that takes the resolved path as its
		// argument.
		if (Utilities.isOSX())
			xlsFile = ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.16", new String[]{xlsFile});
		// Runs from the directory "./"; the two output buffers are created fresh and are not kept
		// afterwards.
		CommandLineExecNode.executeCmdLine(ts, "./", xlsFile, null, 0, false, new StringBuffer(), new StringBuffer(), false, true, true, StreamHelp.DEFAULT_CHARSET);

	}	

	/**
	 * Create an XLS from the single DTO and Class thereof.
	 */
	private void generate()
	{
		// Uses the same emptiness check as isEditorValid, so generation needs both a file and a
		// class name.
		if (StrUtil.isEmpty(filePrefillCombo.getText()) || StrUtil.isEmpty(classNamePrefillCombo.getText()))
		{
			LisaGuiPanel.infoMsg(this, getTitle(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.17"));
			return;
		}
		String file = filePrefillCombo.getText();
		file = dataSetController.getTestCase().getTestExec().parseInState(file);
		// If the resolved file already exists, declining the prompt stops before the file is
		// opened.
		if (StreamHelp.checkFileStreamExists(file))
		{
			if (!LisaGuiPanel.askYesNo(this, getTitle(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.18")))
				return;
		}
		// only plain file specs (type 1) can be written
		if (StreamHelp.figureOutTypeOfFileSpec(file) != 1)
		{
			LisaGuiPanel.infoMsg(this, getTitle(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.19"));
			return;
		}
		FileOutputStream fos = null;
		try 
		{
			// Opened without append, so an existing file is truncated. Because this happens before
			// the class lookup, a class that fails to load still leaves an empty file.
			fos = new FileOutputStream(file, /* append */false);
			// The class is loaded and initialized through the environment class loader, so classes
			// from the test classpath can be used.
			Class<?> cls2DTO = Class.forName(classNamePrefillCombo.getText(), true, Environment.getClassLoader());
			generateTemplate(fos, cls2DTO, this.flattenChildPropertiesCheckBox.isSelected());
			cat.info("Wrote template to: " + file);
			fos.close();
			// Clearing the reference stops the finally block from closing the stream a second time
			// after a successful write.
			fos = null;
		}
		catch (Throwable e) 
		{
			// Any Throwable from opening, class loading or template generation is shown in an
			// error dialog with its message.
			LisaGuiPanel.errorMsg(this, getTitle(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTODataSetEditor.str.20", new String[]{e.getMessage()}), e);
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (IOException e)
				{
					// A failure to close after an error is only logged at debug level, so the
					// dialog already shown stays the only report.
					cat.debug("Could not close template file: " + file, e);
				}
			}
		}
	}
	
	/**
	 * Setup our classpath dialog.
	 */
	private void classNameDotDotDotClicked()
	{
		// The dialog is filtered to classes and built on the first use only.
		if (classpathDialog == null)
			classpathDialog = ClasspathDlg.makeClasspathDlg(this, ClasspathFilter.getClassFilter());
		String nc = classpathDialog.getClassFromUser();
		// A null choice leaves the class name combo unchanged.
		if (nc == null)
			return;
		classNamePrefillCombo.setText(nc);
	}
}
