/*
 * Provides the Swing editor for a web request step: it copies the step's stored URL parts,
 * parameters, headers and SSL settings into form controls, writes them back on save, and can run
 * the step on its own to show the response. display() reads the node and test case from the
 * controller and builds the UI on first use. save() writes the controls into the URLTransParams
 * held under the node's "URLTRANS._PARTS" attribute. The execute button saves, serializes the node
 * to XML, rebuilds a fresh URLTrans from that XML and runs it on a background thread. The result
 * goes to the response tab, which sits at tab index 2.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.WSXMLHelper2;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.URLTrans;
import com.obvelor.lisa.utils.LocaleUtil;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.ActionManager;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.PrefillEntry;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.LisaLabel;
import com.obvelor.util.swing.controls.LisaTextArea;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Editor panel whose fields mirror one test node; the node info and test case info are replaced on
 * every display() call, and every control is created lazily in setup().
 */
public class URLTransEditor extends CustomEditor {

    /**
     * Looked up once for the class; setup() uses it to create the SSL tab's editor for the current
     * test case.
     */
    private static final WSXMLHelper2 WSXML_HELPER2 = ModuleUtils.getModuleHelper(WSXMLHelper2.class);

  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Software Group. All rights reserved";
  @NonNls
  public static final String CLASS = URLTransEditor.class.getName();
  
  private static final long serialVersionUID = 1L;
  
  protected static Log cat = LogFactory.getLog(URLTransEditor.class);
  
  /**
   * Keys handed to each PrefillCombo, together with the system properties and, for most combos,
   * the preferences object, so every combo keeps its own list of entries.
   */
  private static final String PREFILL_PROTO_KEY = "com.obvelor.lisa.editor.URLTransEditor.protos";
  private static final String PREFILL_USER_KEY  = "com.obvelor.lisa.editor.URLTransEditor.users" ;
  private static final String PREFILL_HOST_KEY  = "com.obvelor.lisa.editor.URLTransEditor.hosts" ;
  private static final String PREFILL_PORT_KEY  = "com.obvelor.lisa.editor.URLTransEditor.ports" ;
  private static final String PREFILL_FILE_KEY  = "com.obvelor.lisa.editor.URLTransEditor.files" ;
  private static final String PREFILL_PARAM_ENCODING_KEY = "com.obvelor.lisa.editor.URLTransEditor.param.encoding"; 
  
  /**
   * Static, so these lists are shared by every editor instance; save() appends to them through
   * addToRememberList, which skips values already present.
   */
  private static List<String> allHosts  = new ArrayList<String>();
  private static List<String> allPorts  = new ArrayList<String>();
  private static List<String> allProtos = new ArrayList<String>();
  
	/**
	 * Used by the execute thread: a String response that starts with two line separators followed
	 * by a row of '=' is treated as error text.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");
	
  /**
   * Both are reassigned from the controller at the start of display(); setup() reads them, so they
   * must be set before the UI is built.
   */
  private TestNodeInfo ni;
  private TestCaseInfo tc;
  JTabbedPane   tabs=null;
  JRadioButton  urlInParts=null,
                urlAsOneKey=null;
  ActionListener al;
  JPanel        pageOne,
                lastCenter,
                partsPanel,
                wholeThingPanel,
                propKeyPanel;
  /**
   * Response viewer; it is added as the third tab, so index 2 in checkForMissingResponse and
   * display refers to it.
   */
  ViewResultMasterPanel rv;
  /**
   * When true, the next display() removes the response tab and inserts it again at index 2, then
   * clears the flag.
   */
  boolean reloadHTMLResultsPane = false;

  //-----------------------------------------------------
  PrefillCombo  protocolCB, 
                userCB, 
                hostCB, 
                portCB,
                paramEncodeCB,
                fileCB;
  JPasswordField passTF;
  JTextArea      wholeThingTF;
  PrefillCombo   propKeyTF=null;
  JCheckBox     imagesCB;
  ParametersJTablePanel urlPanel;
  ApplyStatePanel applyState;
  ParametersJTablePanel postPanel;
  PrefillCombo         postEncCB;
  PrefillCombo   urlValueCombo;
  PrefillCombo   postValueCombo;
  JSplitPane               headers;
  HTTPHeadersPanel  headersPanel, 
                    persistentHeadersPanel;
  /**
   * Its SSLInfo is written into the parts on save and is refreshed from the "URLTRANS.SSLINFO"
   * attribute on display.
   */
  private SSLInfoEditorBase sslInfoEditor;
  
  /**
   * Record the mode radio states seen by the last displayRightEditor call.
   */
  boolean partsWas,
          propWas,
          wholeWas;
  
  //=====================================================
  public static ImageIcon progressIcon = ModuleCore.resources.getIcon("autogen.editor.URLTransEditor.str.0",new Object[] {});
  public static ImageIcon errorIcon    = ModuleCore.resources.getIcon("autogen.editor.URLTransEditor.str.1",new Object[] {});
  public static ImageIcon receiveIcon  = ModuleCore.resources.getIcon("autogen.editor.URLTransEditor.str.2",new Object[] {});  

  //=====================================================
  public void destroy() {
    super.destroy();
    if (rv == null) return;
    rv.destroy();
    rv=null;
    ni=null;
    ActionManager.unregisterAll(imagesCB);
  }

	// Adding state change listener to JTabbedPane Editor.
	private ChangeListener tabChanger = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			checkForMissingResponse();
		}
	};
  
  //=====================================================
	// This method will check if response edit is current visible tab. 
	// If yes and if response does not exist, it will regenerate the response edit.
	private void checkForMissingResponse() {

		// Only the response tab, at index 2, needs this work; switching to any other tab does
		// nothing here.
		if (tabs.getSelectedIndex() != 2) {
			return;
		}
		
		// If the tab's content slot is empty, the viewer is placed back into it before being
		// refreshed.
		Component component = tabs.getComponentAt(2);
		if (component == null) {
			tabs.setComponentAt(2, rv);
			SwingMisc.repaintContainer(tabs);
		}

		if (rv != null) {
			rv.setNodeInfo(tc, ni);
		}
	}
  
  //=====================================================
  private void setup() {
    // Builds all controls once; it reads ni and tc, so display() must assign them before calling
    // it.
    pageOne=new JPanel( new BorderLayout() );
    pageOne.add( makeTopPanel(), BorderLayout.NORTH);
    JPanel bottom=new JPanel( new FlowLayout(FlowLayout.CENTER) );
    imagesCB=new JCheckBox(ModuleLegacy.resources.get("editor.urltransed.imageload"));
    // Writes the checkbox state straight into the node's "URLTRANS.IMAGES" attribute as a Boolean
    // when it is clicked, without waiting for save().
    al=new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        ni.putAttribute("URLTRANS.IMAGES",
                        imagesCB.isSelected() ? Boolean.TRUE : Boolean.FALSE);
      }
    };
    imagesCB.addActionListener(al);
    bottom.add( imagesCB );
    // Runs the current step on its own using whatever is typed in the form, without running the
    // rest of the test case.
    JButton executeButton = ButtonManager.makeIconButton(
				ModuleCore.resources.get("autogen.editor.URLTransEditor.str.3"),
				ModuleCore.resources.getIcon("autogen.editor.URLTransEditor.str.4",new Object[] {}),
				"execute"); 
    executeButton.setMargin(new Insets(1,1,2,2));
    executeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A non-null message blocks the run and is shown to the user.
        String msg=isEditorValid();
        if (msg != null) {
          LisaGuiPanel.errorMsg(URLTransEditor.this,
                                ModuleLegacy.resources.get("editor.http.invalidMsg"),
                                msg);
          return;
        }
        // Saving first means the XML serialized below holds the current field values; display()
        // then reloads the fields from the saved node.
        save();
        display();
        // The request runs on a separate thread so the editor is not blocked while it waits for a
        // response.
        new Thread() {
          public void run() {
						ImageIcon stopped = receiveIcon;
          try{
            // indexOfComponent returns -1 when the viewer is not in the tabs, in which case no
            // icon is changed.
            int     rvt = tabs.indexOfComponent(rv);
            if (rvt>-1)
              tabs.setIconAt(rvt, progressIcon);
            // The node is written to XML and parsed back into a new URLTrans, so the run uses the
            // state just saved rather than a live editor object.
            URLTrans restNode = parseTestNodeXML(getTestNodeXMLFromTestNodeInfo());
            TestExec te= ni.getTestCaseInfo().getTestExec();
						// When the test case has a node with this step's name, it becomes the
						// executor's current node before the run.
						if (ni.getName() != null) {
							TestNode tn = te.getTestCase().getNode(ni.getName());
							if (tn != null) {
								te.setCurrentNode(tn);
							}
						}
            restNode.execute(te);
            // The response and its charset are copied onto the node info, so the response viewer
            // and a later save() can read them.
            Object  ret = te.getLastResponse();
						String charSet = te.getLastResponseCharset();
						ni.setResponseCharset(charSet);
            ni.setRet(ret);
            if (rv != null) {
              rv.clearOldResult();
              rv.setNodeInfo(tc, ni);
              tabs.setSelectedComponent(rv);
            }
						// An Exception result, or text starting with the separator banner, leaves
						// the error icon on the response tab instead of the receive icon.
						if (ret instanceof Exception
							|| (ret instanceof String && ((String) ret)
								.startsWith(NEW_LINE + NEW_LINE
											+ "============================================================================"))) {
							stopped = errorIcon;
					}              
          } catch (Throwable ex) {
						// Any failure, including during XML parsing, shows an error dialog titled
						// with the node name and marks the tab with the error icon.
						stopped = errorIcon;
						LisaGuiPanel.errorMsg(URLTransEditor.this	, ni.getName(),
								ModuleLegacy.resources.get("editor.http.badsetupMsg"),
                      ex);
				} finally {
							// Always replaces the progress icon, so a finished run never leaves
							// the tab showing progress.
							int indexOfComponent = tabs.indexOfComponent(rv);
							if (indexOfComponent > -1)
								tabs.setIconAt(indexOfComponent, stopped);
	}
          }
        }.start();
      }
    });
    JPanel titlePanel=new JPanel( new FlowLayout(
				FlowLayout.RIGHT, 5, 0 ) );
    titlePanel.add( executeButton );
    pageOne.add( bottom,       BorderLayout.SOUTH);
    partsPanel=makePartsPanel();
    wholeThingPanel=makeWholePanel();
    propKeyPanel=makePropertyPanel();
    headersPanel=   new HTTPHeadersPanel( 
		ModuleLegacy.resources.get("editor.urltransed.custhttphdr"));
    persistentHeadersPanel=new HTTPHeadersPanel( 
		ModuleLegacy.resources.get("editor.urltransed.custhttphdrp"));
    // Per-request headers go on top and persistent headers below; the divider is set to half only
    // once the pane is first shown, when it has a real size.
    headers = new JSplitPane(JSplitPane.VERTICAL_SPLIT, headersPanel, persistentHeadersPanel);

    OnceShowingCallback.addOnceShowingCallback(headers, new GenericEventSink.Listener(){
       public void eventReceipt(Object event) {
         headers.setDividerLocation(0.5);
       }
    });

    rv   = new ViewResultMasterPanel(false, true);
    // Reads the test case through ni, which is another reason ni must be set before setup().
    sslInfoEditor = WSXML_HELPER2.createSSLInfoEditor(ni.getTestCaseInfo());
    
    // Tab order matters: the response tab must be third, because index 2 is hard-coded in other
    // methods.
    tabs = new JTabbedPane(JTabbedPane.BOTTOM);
    tabs.addTab(ModuleLegacy.resources.get("editor.urltransed.transinfo"), pageOne );
    tabs.addTab(ModuleLegacy.resources.get("editor.urltransed.headers"), headers );
    tabs.addTab(ModuleLegacy.resources.get("editor.urltransed.response"), receiveIcon, rv );
    tabs.addTab("SSL", sslInfoEditor);

    //Adding tab selection state change listener to URLTransEditor.
    tabs.addChangeListener(tabChanger);

    // Clears anything already in the panel before adding the title bar and the tabs.
    removeAll();
    setLayout(new BorderLayout() );
    add( titlePanel, BorderLayout.NORTH);
    add( tabs, BorderLayout.CENTER);
  }

	// This method will Serialize TestNodeInfo and send back the serialized XML.
	private String getTestNodeXMLFromTestNodeInfo() {
		// Closing the PrintWriter flushes all buffered output into the StringWriter before its
		// text is read.
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		ni.writeXML(printWriter);
		printWriter.close();
		return stringWriter.toString();
	}

	// This method will parse serialized XML and send back newly created
	// URLTrans/TestNode
	private URLTrans parseTestNodeXML(String testNodeXML) throws IOException,
			SAXException, TestDefException {
		// Parses the XML into a DOM and initializes a new URLTrans from the root element, passing
		// null as the first argument.
		Document document = XMLUtils.newXMLDocument(new InputSource(
				new StringReader(testNodeXML)));
		URLTrans restNode = new URLTrans();
		restNode.initialize(null, document.getDocumentElement());
		return restNode;
	}

  //=====================================================
  private JPanel makeTopPanel() {
    JPanel      top=new JPanel(new FlowLayout(FlowLayout.CENTER));
    // The two radio buttons share a ButtonGroup, so exactly one URL mode can be selected at a
    // time.
    urlInParts=new JRadioButton(ModuleLegacy.resources.get("editor.urltransed.inpartsRB"));
    top.add(urlInParts);
    urlAsOneKey=new JRadioButton(ModuleLegacy.resources.get("editor.urltransed.usepropRB") + " ");
    top.add(urlAsOneKey);

    ButtonGroup bg=new ButtonGroup();
    bg.add(urlInParts);
    bg.add(urlAsOneKey);

    ActionListener        modeChange;
    // On a mode change the current values are saved and the hold flags are updated before the
    // center panel is swapped.
    modeChange=new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onEditorChange();
        display();
      }
    };
    urlInParts.addActionListener(modeChange);
    urlAsOneKey.addActionListener(modeChange);
    return top;
  }

  //=====================================================
  private JPanel makePartsPanel() {
    GridPanel   left   = new GridPanel(),
                right  = new GridPanel(),
                bottom = new GridPanel();
    
    // Prefilled from the system properties and the preferences object under its own key; the other
    // connection combos follow the same pattern.
    protocolCB=new PrefillCombo(PREFILL_PROTO_KEY, System.getProperties(),
                                null, 
                            LisaPrefs.getLisaPrefsObj(), true, null);
   
    
    left.add(ModuleLegacy.resources.get("editor.urltransed.proto"), protocolCB.getComponent());
    hostCB=new PrefillCombo(PREFILL_HOST_KEY, System.getProperties(),
                            null, 
                            LisaPrefs.getLisaPrefsObj(), true, null);
    left.add(ModuleLegacy.resources.get("editor.urltransed.host"), hostCB.getComponent());
    portCB=new PrefillCombo(PREFILL_PORT_KEY, System.getProperties(),
                            null, 
                            LisaPrefs.getLisaPrefsObj(), true, null);
    left.add(ModuleLegacy.resources.get("editor.urltransed.port"), portCB.getComponent());
    userCB=new PrefillCombo(PREFILL_USER_KEY,    System.getProperties(),
                            null, 
                            LisaPrefs.getLisaPrefsObj(), true, null);
    right.add(ModuleLegacy.resources.get("editor.urltransed.user"), userCB.getComponent());
    passTF=new JPasswordField();
    right.add(ModuleLegacy.resources.get("editor.urltransed.password"), passTF);

		// Unlike the other combos, this one is seeded with the supported request encodings and is
		// given no preferences object.
		String[] supportedRequestEncodings = LocaleUtil.getSupportedHtmlRequestEncodings();
		paramEncodeCB = new PrefillCombo(PREFILL_PARAM_ENCODING_KEY, System.getProperties(), supportedRequestEncodings, null, true, null);
    right.add(ModuleLegacy.resources.get("editor.urltransed.encoding"), paramEncodeCB.getComponent());
    // Only SELECTED events carry the new value; the matching DESELECTED event for the old item is
    // ignored, so the charset is set once per change.
    paramEncodeCB.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if (e.getStateChange() != ItemEvent.SELECTED) return;
        String charset = (String) e.getItem();
        urlPanel.setCharset(charset);
        postPanel.setCharset(charset);
      }
      
    });

    fileCB=new PrefillCombo(PREFILL_FILE_KEY, System.getProperties(),
                            null, 
                            LisaPrefs.getLisaPrefsObj(), true, null);
    bottom.add(ModuleLegacy.resources.get("editor.urltransed.path"), fileCB.getComponent());

    applyState=new ApplyStatePanel();

    // Both parameter tables start with the encoding selected at creation time; the item listener
    // above keeps them in step with later changes.
    urlPanel = new ParametersJTablePanel(new ParameterList(), 
              true, false, true, false, true, (String) paramEncodeCB.getSelectedItem());
    urlPanel.getTableModel().setEditable(true);
    urlPanel.getTableModel().setUrlEncodeDecode(true);
    urlPanel.setPopupCommandsEnabled(true);
    JPanel urlHold = new JPanel(new BorderLayout(0, 0));
    urlHold.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.urltransed.urlparamsT")),
                                          BorderLayout.NORTH  );
    urlHold.add(urlPanel,                 BorderLayout.CENTER );
    setupAutoParseButton(urlPanel);
    setupApplyButtons(urlPanel);
    // Turns the value column into a combo listing the test case's properties; display() refreshes
    // that list each time it runs.
    urlValueCombo = CEProperty.setTableColumnAsPropCombo(urlPanel.getTable(), urlPanel.getTableModel().getValueColId(), tc, true, true);
        
    postPanel= new ParametersJTablePanel(new ParameterList(), 
                                         true, false, true, true, true, (String) paramEncodeCB.getSelectedItem());
    postPanel.getTableModel().setEditable(true);
    postPanel.getTableModel().setUrlEncodeDecode(true);
    postPanel.setPopupCommandsEnabled(true);
    // Keyed by the attribute name "URLTRANS.POSTENC", and built with false where the other combos
    // pass true.
    postEncCB=new PrefillCombo("URLTRANS.POSTENC", System.getProperties(), null, LisaPrefs.getLisaPrefsObj(), false, null);
    JPanel postHold = new JPanel(new BorderLayout(0, 0));
    postHold.add(ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.urltransed.postparamsT")),
                                           BorderLayout.NORTH  );
    postHold.add(postPanel,               BorderLayout.CENTER );
    JPanel encHold = new JPanel(new BorderLayout(0, 0));
    encHold.setBorder(BorderFactory.createEtchedBorder());
    JPanel encHold2 = new JPanel(new BorderLayout(0, 0));
    encHold2.add(postEncCB.getComponent(),  BorderLayout.NORTH);
    encHold.add(encHold2,                   BorderLayout.CENTER);
    encHold.add(new LisaLabel(ModuleCore.resources.get("autogen.editor.URLTransEditor.str.7")),
                                            BorderLayout.WEST);
    postHold.add(encHold,                 BorderLayout.SOUTH);
    setupAutoParseButton(postPanel);
    setupApplyButtons(postPanel);
    postValueCombo = CEProperty.setTableColumnAsPropCombo(postPanel.getTable(), postPanel.getTableModel().getValueColId(), tc, true, true);
    
    // Query parameters sit above POST parameters, and both sit beside the apply-state panel.
    final JSplitPane getpost = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                                urlHold, postHold);
    final JSplitPane paramPlusState = 
                new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, getpost, applyState );

    // Both dividers are set as proportions only once their panes are first shown: 0.8 gives the
    // parameter tables most of the width, and 0.5 splits the two tables evenly.
    OnceShowingCallback.addOnceShowingCallback(paramPlusState, new GenericEventSink.Listener(){
       public void eventReceipt(Object event) {
        paramPlusState.setDividerLocation(0.8);
       }
    });
    OnceShowingCallback.addOnceShowingCallback(getpost, new GenericEventSink.Listener(){
       public void eventReceipt(Object event) {
         getpost.setDividerLocation(0.5);
       }
    });

    JPanel top=new JPanel(new GridLayout(1,2) );
    top.add( left.getPanel() );
    top.add( right.getPanel() );
    JPanel all=new JPanel(new BorderLayout(0,0));
    JPanel gpHold = new JPanel(new BorderLayout(0, 10));
    gpHold.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    gpHold.add(top, BorderLayout.NORTH);
    gpHold.add(bottom.getPanel(), BorderLayout.CENTER);
    
    all.add(gpHold,  BorderLayout.NORTH);
    all.add(paramPlusState,  BorderLayout.CENTER);
    return all;
  }
  
  private void setEncodingDropdown(String requestCharset) {
	  // selects the entry matching the charset, ignoring case, '_', '-' and spaces
	  if (paramEncodeCB != null && StrUtil.isNotEmpty(requestCharset)) {
		// Normalizing both sides lets a stored value like "UTF_8" become "utf8" and match the
		// entry "UTF-8"; if nothing matches, the current selection stays as it is.
		requestCharset = requestCharset.toLowerCase().replace("_", "").replace("-", "").replace(" ", "");		  
		for (PrefillEntry pe : paramEncodeCB.getItemList() ) {
			String item = pe.toString();
			item = item.toLowerCase().replace("_", "").replace("-", "").replace(" ", "");
			if (requestCharset.equals(item)) {
				// Selects the entry's own spelling, not the normalized form, so the combo shows
				// exactly one of its listed items.
				paramEncodeCB.setSelectedItem(pe.toString());
				return;
			}
		}
	  }
  }


  //=====================================================
  private JPanel makeWholePanel() {
    JPanel wp=new JPanel(new BorderLayout( ));
    wholeThingTF=new LisaTextArea(5, 60);
    wp.add( wholeThingTF, BorderLayout.CENTER);
    return wp;
  }

  //=====================================================
  private JPanel makePropertyPanel() {
    // The combo lists the test case's properties; it is used when the whole URL comes from a
    // single property.
    JPanel      base=new JPanel(new GridBagLayout() );
    propKeyTF=CEProperty.makePropertyCombo(ni.getTestCaseInfo());
    GridBagHelper.addRow2GB(base, ModuleCore.resources.get("autogen.editor.URLTransEditor.str.8"), propKeyTF.getComponent());
    return base;
  }

  //=====================================================
  private void onEditorChange() {
    // save the current field values before the mode changes
    if (isEditorValid() == null)
      save();

    // Only saves when the editor reports valid, so a mode switch never saves fields that
    // validation rejected.
    boolean parts=urlInParts.isSelected(),
            prop =urlAsOneKey.isSelected();
    URLTransParams pts=(URLTransParams)ni.getAttribute("URLTRANS._PARTS");
    pts.setDataToHold(parts, false, prop);
  }
    
  //=====================================================
  private void displayRightEditor() {
    boolean parts=urlInParts.isSelected(),
            prop=urlAsOneKey.isSelected();
    
    // Picks the parts panel or the property panel from the radio state; with neither selected,
    // center stays null.
    if (lastCenter != null)
      pageOne.remove(lastCenter);
    lastCenter=null;
    JPanel      center=null;
    if (parts)       center=partsPanel;
    else if (prop)   center=propKeyPanel;
    if (lastCenter == null || !lastCenter.equals(center) ) {
      if (lastCenter != null)
        pageOne.remove(lastCenter);
      lastCenter=center;
      pageOne.add(lastCenter, BorderLayout.CENTER);
      SwingMisc.repaintContainer(this);
    }
    // Records the radio states used for this layout.
    partsWas=parts;
    propWas=prop;
  }

  //====================================================
  private void setupApplyButtons(ParametersJTablePanel params) {
    // Each parameter table gets apply and auto-apply buttons bound to that table, added to its
    // button bar.
    JButton apply = applyState.makeApplyButton(params);
    JButton auto = applyState.makeAutoApplyButton(params);
    params.getBrandedTable().getButtonPanel().addButton(apply);
    params.getBrandedTable().getButtonPanel().addButton(auto);
  }

  //====================================================
  private void setupAutoParseButton(
  			final ParametersJTablePanel ptable) {
    // One auto-parse button per table, each bound to its own table through the final parameter.
    ActionListener al= new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doAutoParse(ptable);
      }
    };
    ptable.getBrandedTable().getButtonPanel().addButton(
        ButtonManager.makeIconButton( 
	    ModuleLegacy.resources.get("editor.urltransed.autogenfilter.tooltip"),
            ModuleLegacy.resources.getIcon("icon.direction-arrows", new Object[] {}), 
            null, al));
  }

  //====================================================================
  private void doAutoParse(ParametersJTablePanel ptable) {
    // Ends any cell edit first, so the selected parameter holds the value the user just typed.
    SwingMisc.endTableCellEditing(ptable.getTable());
    Parameter cp=ptable.getTableModel().getCurrentTerm(ptable.getTable());
    if( cp == null ) { 
      LisaGuiPanel.infoMsg(this, URLTransController.NAME, 
			ModuleLegacy.resources.get("editor.urltransed.needparamMsg"));
      return;
    }
    //------
    // encode the data of parameter, the way it is likely to be stored in the response
    //
    Parameter encodedP = (Parameter) cp.clone();
    encodedP.setValue(HtmlUtils.encodeDecodeString(cp.getValue(), 1));
    // NOTE: encode = 1
    //         (see HtmlUtils.encodeDecodeString(String name, int encode_n_decode)
    //
    //------
		TestNodeInfo rn = TestCaseEditor.askUserForTestNode(this,
				URLTransController.NAME,
				ModuleLegacy.resources.get("editor.urltransed.neednode"),
                    tc, ni.refererNode);
    // Returns quietly if the user cancels the node choice.
    if ( rn == null )   
    	return;
    // The chosen node needs a non-empty stored response, because the parameter's value is searched
    // for inside that response.
    if ( rn.getRet() == null || rn.getRet().toString().length()==0  ) {
      LisaGuiPanel.errorMsg(this, URLTransController.NAME, 
			ModuleLegacy.resources.get("editor.urltransed.needresponseMsg"));
      return;
    }
    //====================================================
    String nk=URLTransParams.parseForParameter(rn, encodedP);
    // A null key means the encoded value was not found in the chosen response, and nothing is
    // changed.
    if( nk == null ) {
      LisaGuiPanel.errorMsg(this, URLTransController.NAME, 
			ModuleLegacy.resources.get("editor.urltransed.autodiscovernotfoundMsg"));
      return;
    }
    // Sends an event to the node whose response was parsed, so listeners on that node are
    // notified.
    rn.evMgr.pushEvent(ModuleCore.resources.get("autogen.editor.URLTransEditor.str.9"));
    boolean all=false;
    // Asks whether to apply the change to later steps as well; answering no updates only this
    // node.
    if( tc.getNodes().indexOf(ni) < tc.getNodes().size()   ) {
      all= LisaGuiPanel.askYesNo(this, URLTransController.NAME, 
			ModuleLegacy.resources.get("editor.urltransed.doapply"));
    }
    if( all ) {
      int         tot=tc.getNodes().indexOf(ni),
                  i;
      TestNodeInfo  also;
      // Walks every node after this one and replaces values only in web nodes; the event is pushed
      // only where a swap actually happened.
      for( i=tot+1; i<tc.getNodes().size(); i++ ) {
        also=tc.getNodes().get(i);
        if( URLTransController.isWebNode(also) ) {
          boolean yep=URLTransParams.swapAllParamValuesForThisKey(also, cp, nk);
          if( yep )
            also.evMgr.pushEvent("newdynamicparamparsed");
        }
      }
    }
    // The current node is always updated and notified, whether or not the later steps were
    // changed.
    URLTransParams.swapAllParamValuesForThisKey(ni, cp, nk);
    ni.evMgr.pushEvent("newdynamicparamparsed");
  }

  //=====================================================
  public void display() {
    // The node and test case are re-read on every call, so the editor always shows the
    // controller's current step.
    ni =getController().getTestNode();
    tc =ni.getTestCaseInfo();
    try {
    	// Re-inserting the viewer at index 2 keeps the tab order, and the saved index restores
    	// whatever tab the user had selected.
    	if (reloadHTMLResultsPane) {
    		int sel = tabs.getSelectedIndex();
    	    tabs.remove(rv);
    	    tabs.insertTab(ModuleLegacy.resources.get("editor.urltransed.response"), receiveIcon, rv, null, 2);
    	    rv.setReloadHTMLResultsPane(reloadHTMLResultsPane);
    	    reloadHTMLResultsPane = false;
            tabs.setSelectedIndex(sel);
    	}
      // The UI is built lazily on the first display; later calls only refresh the values.
      if( pageOne == null ) 
        setup();
      // Property lists are refreshed on every display, so properties added since the last display
      // appear in the combos.
      CEProperty.refreshList(urlValueCombo, tc, true);
      CEProperty.refreshList(postValueCombo, tc, true);
      CEProperty.refreshList(propKeyTF, tc);
      // All fields below are filled from this parts object; save() writes them back in the reverse
      // direction.
      URLTransParams parts = (URLTransParams)ni.getAttribute("URLTRANS._PARTS");
      protocolCB.setText(parts.getProto());
      // User, host and password are stored URL-encoded and decoded for display; save() encodes
      // them again.
      userCB    .setText(HtmlUtils.decodeURLPart(parts.getUser()));
      hostCB    .setText(HtmlUtils.decodeURLPart(parts.getHost()));
      portCB    .setText(parts.getPort());
      fileCB    .setText(parts.getPath());
      passTF    .setText(HtmlUtils.decodeURLPart(parts.getPassword()));
      // Runs after setup, so the charset can reach both parameter tables through the combo's item
      // listener.
      setEncodingDropdown(parts.getRequestCharset());
      applyState.setNodeInfo(tc, ni);
      urlPanel.setParameters(parts.getEncodeUnicodeURLParams());
      postPanel.setParameters(parts.getEncodeUnicodePOSTParams());
      cat.debug("DISPLAY: Step " + ni.getName()+" has post encode "
    		  +StrUtil.safeString(ni.getAttribute("URLTRANS.POSTENC")));
      // The node attribute is the source for the post encoding, copied into the parts before the
      // combo shows it; safeString is applied because the attribute may be absent.
      parts.setPostEncode(StrUtil.safeString(
    		  ni.getAttribute("URLTRANS.POSTENC")));
      postEncCB.setText(parts.getPostEncode());
      wholeThingTF.setText(parts.getOneString());
      propKeyTF   .setText(parts.getProperty());
      // A property-based URL selects the property radio; otherwise the in-parts radio is selected.
      if( parts.isUseProperty() )
        urlAsOneKey.setSelected(true);
      else
        urlInParts.setSelected(true);
      Boolean i=(Boolean)ni.getAttribute("URLTRANS.IMAGES");
      imagesCB.setSelected(i);
      headersPanel.setHeaders( 
        (ParameterList)ni.getAttribute("URLTRANS.HEADERFIELDS") );
      persistentHeadersPanel.setHeaders( 
        (ParameterList)ni.getAttribute("URLTRANS.PERSISTHEADERFIELDS") );
      // The viewer is loaded only when the response tab is visible; otherwise its web view is
      // dropped, and reloaded later by the tab listener.
      if (rv != null) {
    	  if (tabs.getSelectedIndex() == 2) {
        	  rv.setNodeInfo(tc, ni);
	      } else {
	    	  rv.removeExistingWebView();
	      }
      }
      //=================================================================
      displayRightEditor();
      // The center panel is swapped first; then, if the response tab is visible, it gets the
      // current node.
      checkForMissingResponse();

      // The SSL tab is refreshed only when the node has stored SSL properties; otherwise it keeps
      // whatever it showed before.
      String sslInfoProps = (String) ni.getAttribute("URLTRANS.SSLINFO");
      if (sslInfoProps != null) {
    	  SSLInfo sslInfo = new SSLInfo();
    	  sslInfo.fromProperties(sslInfoProps);
 	      sslInfoEditor.display(sslInfo);
      }
      SwingMisc.repaintContainer(this);
    } catch(Exception ex) {
      // Any failure while displaying is shown to the user with the exception text instead of being
      // thrown.
      String  msg=ModuleLegacy.resources.get("editor.urltransed.baddisplay") + " ";
      LisaGuiPanel.errorMsg(this, URLTransController.NAME, msg+ex.toString(), ex);
    }
  }

  //=====================================================
  public String isEditorValid() {
    // Cancels any in-progress cell edit in all four tables, then returns null, which the execute
    // button and onEditorChange treat as valid.
    BrandedTable.cancelEditMode(urlPanel.getTable());
    BrandedTable.cancelEditMode(postPanel.getTable());
    BrandedTable.cancelEditMode(headersPanel.getTable());
    BrandedTable.cancelEditMode(persistentHeadersPanel.getTable());
    return null;
  }

  //=====================================================
  public void save() {
    // Does nothing when no node has been displayed yet.
    if( ni != null ) {
    	// Stores the node's current response in the executor under the node name before the fields
    	// are written back.
    	ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), ni.getRet());
                                                         	
    	URLTransParams parts = (URLTransParams)ni.getAttribute("URLTRANS._PARTS");
      // The password, user and host are URL-encoded on the way into the parts, mirroring the
      // decoding done in display().
      parts.setPassword(HtmlUtils.encodeURLPart(new String(passTF.getPassword())));
      parts.setProto(protocolCB.getText());
      parts.setUser(HtmlUtils.encodeURLPart(userCB.getText()));
      parts.setHost(HtmlUtils.encodeURLPart(hostCB.getText()));
      parts.setPort(portCB.getText());
      parts.setPath(fileCB.getText());
      parts.setPostEncode(postEncCB.getText());
      parts.setOneString(wholeThingTF.getText());
      parts.setProperty(propKeyTF.getText());
      // An empty encoding falls back to the JVM's default charset display name, so a request
      // charset is always stored.
      if (StrUtil.isEmpty(paramEncodeCB.getText())) {
		  // if the configured request charset IS null or empty, use default request charset.
		  parts.setRequestCharset(Charset.defaultCharset().displayName());
	  } else {									
		parts.setRequestCharset(paramEncodeCB.getText());
	  }
      // Flags the node as using Unicode request parameters whenever it is saved from this editor.
      ni.putAttribute("URLTRANS.REQUEST.UNICODE", Boolean.TRUE);
      parts.getDecodeUnicodeFromURLParams();
      parts.getDecodeUnicodeFromPOSTParams();
      // The path is made absolute: "index.html" becomes "/index.html", and an empty path becomes
      // "/".
      String f=parts.getPath();
      if( !f.startsWith("/") )
        f="/"+f;
      parts.setPath(f);
      // SSL settings are copied in before parts.save, so they are stored with the rest of the
      // parts.
      parts.setSslInfo(sslInfoEditor.getSSLInfo());
      parts.save(ni);
      // The post encoding is also written as its own attribute, because display() reads it back
      // from there.
      ni.putAttribute("URLTRANS.POSTENC", parts.getPostEncode());
      cat.debug("SAVE: Step " + ni.getName()+" has post encode "
    		  +StrUtil.safeString(ni.getAttribute("URLTRANS.POSTENC")));
      // Adds the saved host, port and protocol to the shared lists, each value at most once.
      addToRememberList(allHosts,  parts.getHost());
      addToRememberList(allPorts,  parts.getPort());
      addToRememberList(allProtos, parts.getProto());
      // Passes the parts to the controller's setLastTP after every save.
      URLTransController.setLastTP(parts);
      // Records the saved values as combo entries; the path combo is also reset so it shows the
      // "/"-prefixed form.
      protocolCB .saveThisEntry(parts.getProto());
      userCB     .saveThisEntry(parts.getUser());
      hostCB     .saveThisEntry(parts.getHost());
      portCB     .saveThisEntry(parts.getPort());
      fileCB     .saveThisEntry(parts.getPath());
      fileCB     .setText(parts.getPath());
      paramEncodeCB.saveThisEntry(parts.getRequestCharset());
     }
  }

  //=====================================================
  private static void addToRememberList(List<String> list, 
  		String item) {

    // Keeps the shared lists free of duplicates; a null item is added once at most.
    if( !list.contains(item) )
      list.add(item);
  }

  //=====================================================
  public String toString() {
    // A missing method attribute counts as 0 (GET); any other value prints POST. The body is shown
    // only for non-GET steps with a stored POST value, otherwise "<nopost>".
    StringBuilder       sb=new StringBuilder(256);
    Integer             methodObj = (Integer)ni.getAttribute("URLTRANS.METHOD");
		int method = (methodObj == null) ? 0 : methodObj.intValue();
    sb.append( (method==0?"GET ":"POST ") );
    sb.append( ni.getAttribute("URLTRANS.URL") );
    sb.append("\n");
    sb.append( (ni.getAttribute("URLTRANS.POST") != null && method !=0)
               ? ni.getAttribute("URLTRANS.POST")
               : "<nopost>" );
    return sb.toString();
  }

	/**
	 * Returns null until the first display() has built the tabs.
	 */
	public JTabbedPane getMainJTabbedPane() {
		return tabs;
	}

  /**
   *  if true, the HTML result pane will get a new document.
   * @param reloadHTMLResultsPane true to flag for refresh.
   */
  public void setReloadHTMLResultsPane(boolean reloadHTMLResultsPane) {
    // Only sets the flag; the tabs change on the next display() call.
    this.reloadHTMLResultsPane = reloadHTMLResultsPane;
  }
}
