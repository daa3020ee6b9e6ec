/*
 * Builds the panel and modal dialog that collect a remote host, a user name, credentials and a
 * choice of metrics, and return them as a UnixMetricSetModel. On construction, setup scans a
 * configured folder of XML files and maps each file's Platform text to that file's path. Picking a
 * platform in the combo box parses that file into MetricCollectorSets and a checkbox table of
 * their metrics. doDialog shows the panel, lets OK close it only after validateInputs passes, then
 * reads the credential fields and the ticked rows. The credential controls are static fields, so
 * each new AuthPanel replaces the ones that doDialog reads.
 */
package com.obvelor.lisa.stats.unix.component;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.stats.unix.model.MetricCollectorSet;
import com.obvelor.lisa.stats.unix.model.MetricDef;
import com.obvelor.lisa.stats.unix.model.UnixMetricModel;
import com.obvelor.lisa.stats.unix.model.UnixMetricSetModel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.MutableGridPanel;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Panel holding a platform combo box at the top, with the credential form and the metric table
 * stacked in the centre.
 */
public class AuthPanel extends JPanel {
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.stats.unix.component.AuthPanel");
	
	private JPanel authDetailPanel;
	private JPanel selMetrixPanel;
	
	private JComboBox connCB;
    private ParameterList ps;
	/**
	 * Static, so these hold the controls of the most recently constructed panel; doDialog reads
	 * them through the class, not through its authPanel reference.
	 */
	private static ITKOTextField hostField;
	private static ITKOTextField userField;
	private static JPasswordField passwordField;
	private static ButtonGroup grp;
	private static JRadioButton rPassword;
	private static JRadioButton rPrivateKey;
	private static JRadioButton rEncryptPrivateKey;
	private static ITKOTextField privateKeyFileField;
	private LisaBrowseForStreamButton browse;
	private static JPasswordField passwordField2;
	private static ITKOTextField privateKeyFileField2;
	private LisaBrowseForStreamButton browse2;

	/**
	 * Maps a collector set's command name to the set, rebuilt on each platform selection; doDialog
	 * resolves a ticked row's column 3 through it, so it must match the rows currently in the
	 * table.
	 */
	private Map<String, MetricCollectorSet> metricCollectorSetList;
	/**
	 * Maps the text of each XML file's Platform element to the file's absolute path, filled by
	 * fetchPlatformFiles.
	 */
	private Map<String, String> platformFiles;
	private static final String DEFAULT_DIR_LOCATION = ModuleLegacy.resources.get("autogen.stats.unix.component.AuthPanel.str.0");
	/**
	 * Column 0 has an empty header and holds the tick box; columns 1 to 3 hold the metric name,
	 * its description and its collector's command name.
	 */
	String[] columnNames = {"", ModuleLegacy.resources.get("autogen.stats.unix.component.AuthPanel.str.1"), ModuleLegacy.resources.get("autogen.stats.unix.component.AuthPanel.str.2"), ModuleLegacy.resources.get("autogen.stats.unix.component.AuthPanel.str.3")};
	JTable table;
    private Object[][] tableData;

    public AuthPanel() {
        setup();               
    }

    /**
     * Returns null when the dialog is cancelled or closed; otherwise returns a model with host,
     * user, encrypted password, key file and one UnixMetricModel per ticked row.
     */
    public static UnixMetricSetModel doDialog(Component owner) {
        final JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setTitle(ModuleLegacy.resources.get("stats.unix.specify.remote.machine"));
        final AuthPanel authPanel = new AuthPanel();
        final OkCancelPanel okcPanel = new OkCancelPanel();
        // A one-element array, so the anonymous OK listener can set the flag that is read after
        // the dialog returns.
        final boolean[] confirmed = new boolean[1];
        JPanel p = new JPanel(new BorderLayout());
        p.add(authPanel, "Center");
        p.add(okcPanel, "South");
        p.setPreferredSize(new Dimension(550, 300));
        p.setSize(new Dimension(550, 300));
        // Enter and Escape trigger OK and Cancel, so Enter also goes through validateInputs.
        ITKODialog.assignEnterEscButtons(p, okcPanel.getOk(), okcPanel.getCancel());
        dlg.setContentPane(p);
        okcPanel.getOk().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                if (authPanel.validateInputs()) {
                    confirmed[0] = true;
                    dlg.dispose();
                }
            }
        });
        okcPanel.getCancel().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                dlg.dispose();
            }
        });
        SwingMisc.showDialogBox(dlg);
        
        // The fields are read after the modal dialog returns; Cancel or close yields null.
        if (!confirmed[0]) {
            return null;
        }
        UnixMetricSetModel umm = new UnixMetricSetModel();
        umm.setHost(hostField.getText());
        umm.setUname(userField.getText());
        // Only one authentication mode keeps text in its fields, because the radio listeners clear
        // the others, so falling back to the second password field picks up the encrypted-key
        // passphrase.
        String password = new String(passwordField.getPassword());
        if (StrUtil.isEmpty(password)) {
        	password = new String(passwordField2.getPassword());
        }	
        // An empty password is stored unencrypted as the empty string; a failure to encrypt aborts
        // the dialog result with a RuntimeException.
        if (!StrUtil.isEmpty(password)) {
        	try {
				password = AESCrypto.encrypt(password);
			} catch (Exception e) {
				throw new RuntimeException(ModuleLegacy.resources.get("autogen.stats.unix.component.AuthPanel.str.7"),e);
			}
        }	
        umm.setPassword(password);
        // The plain key file field wins when it has text; otherwise the encrypted-key file field
        // is used, which may also be empty.
        if (privateKeyFileField.getText().isEmpty()){
        	umm.setPrivateKeyFile(privateKeyFileField2.getText());
        } else {
        	umm.setPrivateKeyFile(privateKeyFileField.getText());
        }	
        
        // OK only closes once validateInputs found a MetricsTableModel, so the cast holds here.
        MetricsTableModel mtm = (MetricsTableModel)authPanel.table.getModel();
        List<UnixMetricModel> metricDeflst = new ArrayList<UnixMetricModel>(); 
        for(int i=0; i<mtm.getRowCount(); i++){
        	// Column 0 holds a Boolean, so its string form is "true" only for ticked rows.
        	if(new Boolean(mtm.getValueAt(i, 0).toString()).equals(Boolean.TRUE)){
        		// Column 3 picks the collector set and column 1 the metric by name within it; for
        		// example, a ticked row named "cpu" under command "vmstat" reads set "vmstat",
        		// then metric "cpu".
        		MetricCollectorSet metricCollector = authPanel.metricCollectorSetList.get(mtm.getValueAt(i, 3).toString());
        		MetricDef md = metricCollector.getMetric(mtm.getValueAt(i, 1).toString());
				UnixMetricModel metricModel = new UnixMetricModel();
				// Command, ignore rules and the continuous flag come from the collector set; name,
				// offsets, tokenizer and gauge settings come from the individual MetricDef.
				metricModel.setCmdName(metricCollector.getCmdName());
				metricModel.setCommandLine(metricCollector.getCmdLine());
				metricModel.setIgnoreLineCount(metricCollector.getIgnoreLineCount());
				metricModel.setIgnoreTokenList(metricCollector.getIgnoreTokenList());
				metricModel.setDecimalPlaces(md.getDecimalPlaces());
				metricModel.setDescription(md.getDescription());
				metricModel.setEndOffset(md.getEndOffset());
				metricModel.setStartOffset(md.getStartOffset());
				metricModel.setGauge(md.isGauge());
				metricModel.setName(md.getName());
				metricModel.setUseTokenizer(md.isUseTokenizer());
				metricModel.setTokenDelimeter(md.getTokenDelimeter());
				metricModel.setTokenIndex(md.getTokenIndex());   
				metricModel.setContinous(metricCollector.isContinous());
				metricDeflst.add(metricModel);
        	}
        }
        umm.setMetrics(metricDeflst);
        return umm;
    }

    /**
     * Requires host, user and text in at least one of the four credential fields, then a table
     * built from a platform file with at least one ticked row; each failure shows an error and
     * keeps the dialog open.
     */
    private boolean validateInputs() {
        if (StrUtil.isEmpty(hostField.getText()) || StrUtil.isEmpty(userField.getText())
                || (StrUtil.isEmpty(passwordField.getText()) && StrUtil.isEmpty(privateKeyFileField.getText())
                		&& StrUtil.isEmpty(passwordField2.getText()) && StrUtil.isEmpty(privateKeyFileField2.getText()))) {
            LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("stats.unix.metric.title"), ModuleLegacy.resources.get("stats.unix.specify.credentials"));
            return false;
        } else {
        	// The table starts with JTable's default model, so this fails until a platform file
        	// has been loaded.
        	if (!(table.getModel() instanceof MetricsTableModel)) {
        		LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("stats.unix.metric.title"), ModuleLegacy.resources.get("stats.unix.metric.not.selected"));
        		return false;
        	}
        	MetricsTableModel mtm = (MetricsTableModel)table.getModel();
        	// Returns true at the first ticked row; the error below is reached only when no row is
        	// ticked, including when the table has zero rows.
        	for(int counter=0; counter<mtm.getRowCount(); counter++){
				if(new Boolean(mtm.getValueAt(counter, 0).toString()).equals(Boolean.TRUE))
					return true;
        	}
			LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("stats.unix.metric.title"), ModuleLegacy.resources.get("stats.unix.metric.not.selected"));
            return false;
        }
    }
    
    /**
     * Builds every control, wires the authentication radio buttons and lays out the top,
     * credential and metric areas.
     */
    private void setup() {
		//Top Panel
		JPanel top = new JPanel(new GridBagLayout());
        // Must run before the combo box is built, since the combo's entries come from
        // platformFiles.
        fetchPlatformFiles();
        List platformTypes = new ArrayList();
        // The prompt is entry 0, so the platforms follow it in HashMap key order rather than
        // sorted order.
        platformTypes.add(ModuleLegacy.resources.get("stats.unix.select.platform"));
        platformTypes.addAll(Arrays.asList(platformFiles.keySet().toArray()));
        connCB = new JComboBox(platformTypes.toArray());
        GridBagHelper.addRow2GB(top, "", connCB);
        connCB.setAlignmentX(0.5f);
		
		// Each selection, including re-selecting the same platform, reparses that platform's file
		// and replaces the table and the collector map.
		connCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JComboBox cb = (JComboBox)event.getSource();
				String platform = (String)cb.getSelectedItem();
				doRenderMetricsPanel(platform);
			}
		});
		
		//Center Panel
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new GridLayout(2,1,2,5));
		
		MutableGridPanel authDetailPanel = new MutableGridPanel(2, 2);
		
		//Add controls to the panel
		hostField = new ITKOTextField(ClientUtils.FW_MEDIUM);
		userField = new ITKOTextField(ClientUtils.FW_MEDIUM);
		grp = new ButtonGroup();
		rPassword = new JRadioButton(ModuleLegacy.resources.get("stats.unix.password"));
		LisaLabel.updateFontAndColor(rPassword);
		rPrivateKey = new JRadioButton(ModuleLegacy.resources.get("stats.unix.privatekey"));
		LisaLabel.updateFontAndColor(rPrivateKey);
		rEncryptPrivateKey = new JRadioButton(ModuleLegacy.resources.get("stats.unix.encryptedprivatekey"));
		LisaLabel.updateFontAndColor(rEncryptPrivateKey);
		grp.add(rPassword);
		grp.add(rPrivateKey);
		grp.add(rEncryptPrivateKey);
		passwordField = new JPasswordField(ClientUtils.FW_MEDIUM);
		privateKeyFileField = new ITKOTextField(ClientUtils.FW_MEDIUM);
		browse = new LisaBrowseForStreamButton(true, SimpleFileFilter.allFilesFilter, privateKeyFileField);
		browse.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
		browse.setDoClasspath(false);
		browse.setDoURL(false);
		passwordField2 = new JPasswordField(ClientUtils.FW_MEDIUM);
		privateKeyFileField2 = new ITKOTextField(ClientUtils.FW_MEDIUM);
		browse2 = new LisaBrowseForStreamButton(true, SimpleFileFilter.allFilesFilter, privateKeyFileField2);
		browse2.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
		browse2.setDoClasspath(false);
		browse2.setDoURL(false);
		// The starting state matches password mode, with both key rows and the passphrase field
		// locked.
		rPassword.setSelected(true);
		passwordField.setEnabled(true);
		privateKeyFileField.setEditable(false);
		browse.getComponent().setEnabled(false);
		passwordField2.setEditable(false);
		privateKeyFileField2.setEditable(false);
		browse2.getComponent().setEnabled(false);
		// Password mode clears and locks both key file fields and the passphrase, leaving only the
		// password editable.
		rPassword.addActionListener(new ActionListener() {
	         public void actionPerformed(ActionEvent e) {
	        	 if(rPassword.isSelected()){
		        	 passwordField.setEditable(true);
		        	 privateKeyFileField.setEditable(false);
		        	 privateKeyFileField.setText("");
		        	 browse.getComponent().setEnabled(false);
		        	 passwordField2.setText("");
		        	 passwordField2.setEditable(false);
			         privateKeyFileField2.setText("");
			         privateKeyFileField2.setEditable(false);
			         browse2.getComponent().setEnabled(false);
	        	 }
	         }
	      });
		// Key file mode clears the password and the encrypted-key fields and enables the first
		// browse button.
		rPrivateKey.addActionListener(new ActionListener() {
	         public void actionPerformed(ActionEvent e) {
	        	 if(rPrivateKey.isSelected()){
		        	 passwordField.setEditable(false);
		        	 passwordField.setText("");
		        	 privateKeyFileField.setEditable(true);
		        	 browse.getComponent().setEnabled(true);
		        	 passwordField2.setText("");
			         passwordField2.setEditable(false);
			         privateKeyFileField2.setText("");
			         privateKeyFileField2.setEditable(false);
			         browse2.getComponent().setEnabled(false);
	        	 }
	         }
	      });
		// Encrypted-key mode clears the password and the plain key file, then unlocks the second
		// key file, its browse button and the passphrase field.
		rEncryptPrivateKey.addActionListener(new ActionListener() {
	         public void actionPerformed(ActionEvent e) {
	        	 if(rEncryptPrivateKey.isSelected()){
		        	 passwordField.setEditable(false);
		        	 passwordField.setText("");
		        	 privateKeyFileField.setEditable(false);
		        	 privateKeyFileField.setText("");
		        	 browse.getComponent().setEnabled(false);
		        	 passwordField2.setEditable(true);
			         privateKeyFileField2.setEditable(true);
			         browse2.getComponent().setEnabled(true);
	        	 }
	         }
	      });
		authDetailPanel.add(ModuleLegacy.resources.get("stats.unix.host"), new Component[]{hostField});
		authDetailPanel.add(ModuleLegacy.resources.get("stats.unix.user"), new Component[]{userField});
		authDetailPanel.add(new Component[]{new JLabel(ModuleLegacy.resources.get("stats.unix.authentication"))});
		authDetailPanel.add(new Component[]{rPassword, passwordField});
		authDetailPanel.add(new Component[]{rPrivateKey, privateKeyFileField, browse.getComponent()});
		authDetailPanel.add(new Component[]{rEncryptPrivateKey, privateKeyFileField2, browse2.getComponent()});
		// The passphrase row sits below the encrypted-key row because it belongs to that mode.
		authDetailPanel.add(ModuleLegacy.resources.get("stats.unix.password"), new Component[]{passwordField2});		
		
		TitledBorder authBorder = new TitledBorder(ModuleLegacy.resources.get("stats.unix.authpanel.title"));
		authBorder.setTitleFont(new Font("", Font.PLAIN, 10));
		authDetailPanel.getPanel().setBorder(authBorder);	

		//Select Metrics Panel
		selMetrixPanel = new JPanel();
		selMetrixPanel.setLayout(new BorderLayout());
		
		TitledBorder selMetPanBorder = new TitledBorder(ModuleLegacy.resources.get("stats.unix.metricspanel.title"));
		selMetPanBorder.setTitleFont(new Font("", Font.PLAIN, 10));
		selMetrixPanel.setBorder(selMetPanBorder);
		
		// The table stays empty until a platform is chosen.
		table = new JTable();
		JScrollPane scrollPane = new JScrollPane(table);
		selMetrixPanel.add(scrollPane);		

	    this.setLayout(new BorderLayout());
		centerPanel.add(authDetailPanel.getPanel());
		centerPanel.add(selMetrixPanel);
		this.add(top,BorderLayout.NORTH);
	    this.add(centerPanel,BorderLayout.CENTER);
    }

	/**
	 * Parses the chosen platform's XML, builds one MetricCollectorSet per MetricCollectorSet
	 * element and one unticked table row per metric in each set; parse and IO errors are only
	 * logged, leaving the previous table in place.
	 */
	@SuppressWarnings("unchecked")
	private void doRenderMetricsPanel(String platform) {
        String metricFile = platformFiles.get(platform);
        try {
			Document metricDoc = XMLUtils.openXMLDoc(metricFile);
			// Only used for the initial table size: one row per direct child Metric element of the root.
			// Rows are filled from each collector set's metrics, so the array is grown or trimmed
			// to the rows actually filled.
			List metricListforCount = XMLUtils.getChildNodeList(metricDoc.getDocumentElement(), "Metric", false);
			List metricCollectorList = XMLUtils.getChildNodeList(metricDoc.getDocumentElement(), "MetricCollectorSet", false);
			Iterator metricCollLstItr = metricCollectorList.iterator();
			int rowCount=0;
			tableData = new Object[metricListforCount.size()][columnNames.length];
			metricCollectorSetList = new HashMap<String, MetricCollectorSet>();
			while(metricCollLstItr.hasNext()){
				Element metricCollElement = (Element)metricCollLstItr.next();
				MetricCollectorSet collectorSet = new MetricCollectorSet(platform, metricCollElement);
				// Two sets with the same command name leave only the later one in the map, while
				// rows from both keep that name in column 3.
				metricCollectorSetList.put(collectorSet.getCmdName(), collectorSet); 
       			Iterator collectorSetItr = collectorSet.getMetrics().entrySet().iterator();
       			while(collectorSetItr.hasNext()){
       				Map.Entry pairs = (Map.Entry)collectorSetItr.next();
    				MetricDef metricDef = (MetricDef)pairs.getValue();
    				// For example, with 2 Metric elements but 5 metrics across the collector sets,
    				// the array grows one row at a time from 2 to 5; with 3 Metric elements and 2
    				// metrics, the final copy trims it to 2.
    				if (rowCount == tableData.length) {
    					tableData = Arrays.copyOf(tableData, rowCount + 1);
    					tableData[rowCount] = new Object[columnNames.length];
    				}
    				tableData[rowCount][0] = new Boolean(false);
    				tableData[rowCount][1] = metricDef.getName();
    				tableData[rowCount][2] = StrUtil.trimBoth(StrUtil.stripNewLines(metricDef.getDescription()));
    				tableData[rowCount][3] = collectorSet.getCmdName();
    				rowCount++;
       			}
			}
			tableData = Arrays.copyOf(tableData, rowCount);
			MetricsTableModel mtm = new MetricsTableModel(tableData);
	        // Swapping in a new model drops any earlier ticks, and the widths are recomputed for
	        // the new rows.
	        table.setModel(mtm);
			formatTable();
		} catch (FileNotFoundException e) {
			log.error("The file "+ metricFile +" cannot be found", e);
		} catch (IOException e) {
			log.error("Cannot open the file " + metricFile, e);
		} catch (SAXException e) {
			log.error("Cannot parse the file " + metricFile, e);
		}
    }

    /**
     * Sets each column's preferred width from the widest rendered cell in that column; a column in
     * a table with no rows gets width 0.
     */
    private void formatTable() {
    	// With auto-resize off, the preferred widths are kept and the scroll pane scrolls
    	// horizontally instead of squeezing the columns.
    	table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        for (int i=0;i<table.getColumnCount();i++)
        {
           DefaultTableColumnModel colModel=(DefaultTableColumnModel)table.getColumnModel();
           TableColumn col=colModel.getColumn(i);
           int width=0;

           TableCellRenderer renderer=col.getHeaderRenderer();
           for (int r=0;r<table.getRowCount();r++)
           {
              renderer=table.getCellRenderer(r,i);
              Component comp=renderer.getTableCellRendererComponent(table,table.getValueAt(r,i),false,false,r,i);
              width=Math.max(width,comp.getPreferredSize().width);
              width+=5;
           }
           col.setPreferredWidth(width);
        }
    }
	
    //Table model backing the metrics selection table
    class MetricsTableModel extends AbstractTableModel {
    	
        /**
         * Shares its row arrays with the panel's tableData, since the constructor keeps the array
         * that doDialog and formatTable reach through the model.
         */
        private Object[][] data;
        
        public MetricsTableModel(Object[][] data){
        	this.data = data;
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return data.length;
        }

        public String getColumnName(int col) {
            return columnNames[col];
        }

        public Object getValueAt(int row, int col) {
            return data[row][col];
        }
        

        /**
         * The class is taken from row 0, so column 0 reports Boolean and JTable draws it as a
         * check box.
         */
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }

        /**
         * Only the tick column is editable; name, description and command stay read-only.
         */
        public boolean isCellEditable(int row, int col) {
            boolean returnValue = false;
            if(col == 0){
            	returnValue = true;
            }
            return returnValue;
        }

        /**
         * Fires the cell update so the check box repaints after a click.
         */
        public void setValueAt(Object value, int row, int col) {
            data[row][col] = value;
            fireTableCellUpdated(row, col);
        }

    }
    
    /**
     * Resolves the folder from the stats.unix.xml.folder property, or a default, through
     * lookupLisaPropsValue, then parses each XML-named file in it for its Platform text.
     */
    private void fetchPlatformFiles() {
		String dirLocation = Environment.lisaProps.getProperty("stats.unix.xml.folder", DEFAULT_DIR_LOCATION);
		dirLocation =  TestExec.lookupLisaPropsValue(dirLocation);
		File xmlFolder = new File(dirLocation);
		// File.listFiles returns null when the path is not a directory or cannot be read, which
		// leads to the error dialog below and an empty platform map.
		File[] fileList = xmlFolder.listFiles();
		platformFiles = new HashMap<String, String>();
		if (fileList != null) {
            for (int counter=0; counter < fileList.length; counter++) {
                File file = fileList[counter];
                if (isXMLFile(file.getName())) {
        			try {
        				Document metricDoc = XMLUtils.openXMLDoc(file.getCanonicalPath());
        				String platform = XMLUtils.findChildGetItsText(metricDoc.getDocumentElement(), "Platform");
        				// If two files name the same platform, the one listed later replaces the
        				// earlier, and listFiles gives no guaranteed order.
        				platformFiles.put(platform, file.getAbsolutePath());
        			} catch (FileNotFoundException e) {
        				// A file that fails to open or parse is logged and skipped, so the other
        				// platforms still load.
        				log.error("The file "+ file.getAbsolutePath() +" cannot be found", e);
        			} catch (IOException e) {
        				log.error("Cannot open the file " + file.getAbsolutePath(), e);
        			} catch (SAXException e) {
        				log.error("Cannot parse the file " + file.getAbsolutePath(), e);
        			}
                }
            }
        } else {
           LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("stats.unix.metric.title"), ModuleLegacy.resources.get("stats.unix.no.files.or.directory", new String[]{xmlFolder.getName()}));
        }
    }

    /**
     * Compares the last three characters, ignoring case, against the extension taken from the
     * resources.
     */
    private boolean isXMLFile(String fileName) {
    	boolean isXmlFile = false;
    	//Names shorter than an extension cannot be XML files
    	if (fileName.length() < 3) {
    		return isXmlFile;
    	}
    	// For example, "linux.XML" yields "XML", which then matches regardless of case.
    	String fileExtension = fileName.substring(fileName.length() - 3, fileName.length());
    	isXmlFile = fileExtension.equalsIgnoreCase(ModuleLegacy.resources.get("autogen.stats.unix.component.AuthPanel.str.6"));
    	return isXmlFile;
    }
}
