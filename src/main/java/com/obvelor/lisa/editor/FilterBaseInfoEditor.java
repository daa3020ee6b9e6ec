/*
 * Provides a Swing panel for choosing which state property a filter reads and for running that
 * filter by hand against the test case's current execution state. setup builds a sorted combo of
 * every state variable name, adding the default "lisa.<node>.rsp" key when a test node exists.
 * display rebuilds and reselects the combo, and save writes the chosen key back to the shared
 * FilterController. executeFilter validates and saves, rebuilds a fresh filter from the
 * controller's XML, runs its postFilter on the TestExec, then shows results.
 * displayCustomFilterResults handles filter types with their own display; everything else goes to
 * the attached FilterResultsEditor, or to a dialog when none is attached.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.ESBHelper;
import com.obvelor.lisa.core.helpers.esb.AutoMessagePropertyProvider;
import com.obvelor.lisa.dynexec.FilterConvertObjToLastResponse;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.DynamicFormFilter;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterCopybook;
import com.obvelor.lisa.test.FilterGetHTTPCookieHeader;
import com.obvelor.lisa.test.FilterGetHTTPHeader;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.FilterProperty2Property;
import com.obvelor.lisa.test.FilterSavePropToFile;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.TimeStampFilter;
import com.obvelor.lisa.test.TimeStampFilterController;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FilterBaseInfoEditor extends CustomEditor {
	
    /**
     * Looked up once per class load from the module registry; used here only to test whether a
     * built filter is an AutoMessagePropertyProvider.
     */
    private static final ESBHelper ESB_HELPER = ModuleUtils.getModuleHelper(ESBHelper.class);

    public static final @NonNls String CLASS = "com.obvelor.lisa.editor.FilterBaseInfoEditor";
	private static final long serialVersionUID = 1L;

    /**
     * Each manual filter run is logged through this logger with the filter type.
     */
    protected static final Log cat=LogFactory.getLog(CLASS);

    /**
     * Transient, so default serialization leaves it null after reading; executeFilter then shows
     * the "not supported" message instead of running.
     */
    private transient FilterController fc;
    /**
     * Optional results pane; when it is null, results are shown in an info dialog instead.
     */
    private FilterResultsEditor frED=null;
    private transient PrefillCombo propKeyTF=null;
    private JButton execFilterB = new JButton(ModuleLegacy.resources.get("editor.filterbase.execFilterButton"));
    /**
     * Holder for the combo, so display can remove and re-add the combo without touching the outer
     * BorderLayout.
     */
    private JPanel pktfH = new JPanel(new BorderLayout(0, 0));
    
    /**
     * fc must be non-null here, because setup dereferences it straight away.
     */
    public FilterBaseInfoEditor(FilterController fc) {
        this.fc=fc;
        setup();
    }
    
    private void setup() {
        setLayout(new BorderLayout(0,0));
        
        // Fetching all state variables at time of filter creation.
        ParameterList pl = fc.getTestCase().getAllStateVariables();
        
        // Add filter for default, will not be saved unless used.
        TestNodeInfo tNode = fc.getTestNode();
        // For a node named "login", the default key is "lisa.login.rsp". It is added with a null
        // value so it can be picked before the node has ever produced a response.
        if( tNode!=null && !pl.containsKey("lisa." + fc.getTestNode().getName() + ".rsp")) {
            pl.addParameter(new Parameter( "lisa." + fc.getTestNode().getName() + ".rsp", null ));
        }
        
        // Keys are sorted so the combo lists them alphabetically.
        String[] keys = pl.getKeyArray();
        Arrays.sort(keys);
        
        propKeyTF = CEProperty.makePropertyCombo(keys);
        // A key already stored on the controller takes precedence over the default response key;
        // with neither, the combo keeps whatever text makePropertyCombo gave it.
        if( fc.getValueToFilterPropKey() != null ) {
        	propKeyTF.setText(fc.getValueToFilterPropKey());
        }  
        else if( fc.getTestNode() != null ) {
            propKeyTF.setText("lisa." + fc.getTestNode().getName() + ".rsp" );
        }
        pktfH.add(propKeyTF.getComponent(), BorderLayout.NORTH);
        add(new JLabel(FilterBaseImpl.VALUETOFILTER_LABEL + " ", JLabel.LEFT), BorderLayout.WEST);
        add(pktfH, BorderLayout.CENTER);
        add(execFilterB, BorderLayout.EAST);
        
        // The button only triggers executeFilter, and all checks happen there.
        execFilterB.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e) {executeFilter();}});
    }
    
        
    /**
     * returns null if valid, or an errorMsg
     */
    public String isEditorValid() {
    	String msg = null;
    	String propKey = propKeyTF.getText();
    	// Only blank or whitespace-only text fails; for example "  " returns the message. Any
    	// other text passes without checking that the key exists in state.
    	if( propKey != null && propKey.trim().length() != 0) return null;
    	
    	msg = ModuleLegacy.resources.get("test.filterbase.musthaveprop-orwilldefault");
    	
    	return msg;
    }
    
    public void save() {
        // The text is stored as typed, without trimming; executeFilter calls this before the
        // controller is serialized, so the rebuilt filter sees the current choice.
        fc.setValueToFilterPropKey(propKeyTF.getText());
    }
    
    public void display() {
        if( null!=propKeyTF ) {
            // The combo is taken out before the refresh and put back after it, so pktfH always
            // holds exactly one copy; the reselection follows the same precedence as setup.
            pktfH.remove(propKeyTF.getComponent());
            propKeyTF.refresh(true);
            if( fc.getValueToFilterPropKey() != null) {
            	propKeyTF.setText(fc.getValueToFilterPropKey());
            }else if (fc.getTestNode() != null) {
                propKeyTF.setText("lisa." + fc.getTestNode().getName() + ".rsp" );
            }
            pktfH.add(propKeyTF.getComponent(), BorderLayout.NORTH);
        }
    }
    /**
     * Returns the {@link #propKeyTF} data member.
     */
    public PrefillCombo getPropKeyTF() {
        return propKeyTF;
    }
    /**
     * Must be attached before executeFilter runs for results to go into the pane rather than a
     * dialog.
     */
    public void setResultsEditor(FilterResultsEditor frED) { 
    	this.frED = frED; 
    }
    public FilterResultsEditor getResultsEditor() { 
    	return frED; 
    }
    public void disableExecButton() {
        execFilterB.setEnabled(false);
    }
    public void disableResponseList() {
    	propKeyTF.setEnabled(false);
    }
    private void executeFilter() {
        // A missing controller cannot be executed, so only an information message is shown.
        if(fc==null){
            LisaGuiPanel.infoMsg(this,
                    ModuleLegacy.resources.get("gui.filterbase.ui.exec.notsupported.title"),
                    ModuleLegacy.resources.get("gui.filterbase.ui.exec.notsupported.msg"));
            return;
        }
         
        String msg = isEditorValid();
		
        if(msg != null) {
            LisaGuiPanel.errorMsg(this, 
                    ModuleLegacy.resources.get("gui.filterbase.ui.exec.notsupported.title"),
                    ModuleLegacy.resources.get("test.filterbase.musthaveprop-orwilldefault"));
            // An empty key is replaced by the default response key and execution carries on.
            // Without a test node there is no default key, so execution stops here.
            if (fc.getTestNode() == null) {
                return;
            }
            // The error dialog has already been shown; for node "login" the combo now reads
            // "lisa.login.rsp" and execution continues with that key.
            propKeyTF.setText( "lisa." + fc.getTestNode().getName() + ".rsp" );
        }
	    
        // The chosen key is pushed into the controller first, so the filter's own editor is
        // validated against the current selection.
        save();
        String vmsg = fc.getEditor().isEditorValid();
        if(vmsg!=null) {
            LisaGuiPanel.errorMsg(this,
                    ModuleLegacy.resources.get("gui.filterbase.ui.exec.notsupported.title"),
                    vmsg);
            return;
        }
              
        // Got this far and next check to see that either responses were checked or by default the response filter.  
        if(fc.getTestNode()!=null && (propKeyTF==null || propKeyTF.getText().trim().length()==0 || 
        		propKeyTF.getText().trim().equals("lisa." + fc.getTestNode().getName() + ".rsp") )&& 
        		fc.getTestCase().getTestExec().getNodeResponse(fc.getTestNode().getName()) == null &&
        		!(fc instanceof TimeStampFilterController)){
            LisaGuiPanel.infoMsg(this, 
                    ModuleCore.resources.get(
                            "autogen.editor.FilterBaseInfoEditor.str.0"), //$NON-NLS-1$
                    ModuleCore.resources.get(
                            "autogen.editor.FilterBaseInfoEditor.str.1")); //$NON-NLS-1$
            return;
        }
         
        // The filter editor's fields must reach the controller before writeXML, otherwise the
        // rebuilt filter would use stale settings.
        fc.getEditor().save();
        try {
            // The controller is written as XML into an in-memory buffer, parsed back, and its root
            // element is passed to filterFactory. The run therefore uses a fresh filter instance
            // built from the saved definition.
            StreamHelp.BufferWriter bw=new StreamHelp.BufferWriter(128);
            XMLUtils.streamXMLHeader(bw.getPW());
            fc.writeXML(bw.getPW());
            String xml=bw.close();
            Document doc = XMLUtils.openXMLDocFromStrBuffer(xml, false);
            Element el=doc.getDocumentElement();
            FilterInterface fi = FilterBaseImpl.filterFactory(el);
            Map<String, Object> results = new HashMap<String, Object>();
            // These are the property names the controller reports as set by the filter; their
            // values are read from state after the filter has run.
            Collection c = fc.getPropertiesSet();
            // postFilter runs against the live TestExec, so any properties it writes change the
            // test case's actual state.
            fi.postFilter(fc.getTestCase().getTestExec());

            // Type-specific displays take precedence; the generic listing below runs only when
            // they return false.
            if(displayCustomFilterResults(fi)){
            	/* custom filters returned true, so nothing further to validate */
            	return;
            }
            
            // Marks that a single result was already shown as text, so the map display below is
            // skipped.
            boolean hasProc = false;
            if(null != c && c.size() > 0){
	            Iterator it = c.iterator();
	            String propertyKey;
	            Object obj;
	            int size = c.size();
	            while(it.hasNext()){
	            	propertyKey = (String)it.next();
	            	obj = fc.getTestCase().getTestExec().getStateValue(propertyKey);
	            	if(obj == null) obj = "";
	            	// With exactly one property and a results pane, the text "key = value" is
	            	// shown, for example "token = abc123". Otherwise each key goes into the map,
	            	// and a missing value becomes "".
	            	if(size == 1 && frED!=null){
		            	if(frED!=null) {
		            		frED.displayFilterResults(propertyKey + " = " + obj.toString());
		            		hasProc = true;
		            		break;
		            	}
	            	}else{
	            		results.put(propertyKey, obj);
	            	}	
	            }
            }
            if(results != null && frED!=null && !hasProc)
            {
            	frED.displayFilterResults(results);
            }
            // Without a results pane, the map's toString is shown quoted in a dialog, for example
            // '{a=1, b=2}'.
            if (results != null && frED==null){
                LisaGuiPanel.infoMsg(this,
                        ModuleLegacy.resources.get("gui.filterbase.ui.exec.notsupported.title"),
                        "'"+results+"'");
            }                
            String[] args={fc.getType()};
            cat.info(ModuleLegacy.resources.get("gui.filterbase.ui.exec.fired",args));
        }
        catch(TestDefException te) {
            LisaGuiPanel.errorMsg(this,
                    ModuleLegacy.resources.get("gui.filterbase.ui.exec.notsupported.title"),
                    te.getMessage(),
                    te);
        }
        catch(TestRunException te) {
            LisaGuiPanel.errorMsg(this,
                    ModuleLegacy.resources.get("gui.filterbase.ui.exec.notsupported.title"),
                    te.getMessage(),
                    te);
        }
        catch(Exception e) {
            LisaGuiPanel.errorMsg(this,
                    ModuleLegacy.resources.get("gui.filterbase.ui.exec.notsupported.title"),
                    ModuleLegacy.resources.get("gui.filterbase.ui.exec.notsupported.msg"),
                    e);
        }
    }

	/**
	 * Returns true when it has shown results itself, which makes executeFilter skip the generic
	 * property listing. Types are tested in order, and the first branch that returns true wins.
	 * Any exception is reported in an error dialog and yields false, so executeFilter falls back
	 * to the generic listing.
	 */
	protected boolean displayCustomFilterResults(FilterInterface fi){
		try{	
	    	// These filters operate on the last response, so that response is shown directly.
	    	if(fi instanceof FilterConvertObjToLastResponse){
	    		if(frED!=null && 
	    			fc!=null &&
	    			fc.getTestCase()!=null &&
	    			fc.getTestCase().getTestExec()!=null){
	    			frED.displayFilterResults(fc.getTestCase().getTestExec().getLastResponse());
		             
	    			String[] args={fc.getType()};
		            cat.info(ModuleLegacy.resources.get("gui.filterbase.ui.exec.fired",args));    
		                
		            return true;
	    		}
	    	}
	    	if(fi instanceof FilterSavePropToFile){
	    		if(frED!=null){
	    		    FilterSavePropToFile fspf = (FilterSavePropToFile)fi;
		    		if(fc!=null &&
		    				fc.getTestCase()!=null){
		    			TestExec ts = fc.getTestCase().getTestExec();
		    			// The file name may contain state references, which parseInState expands
		    			// before the file is read. A null read returns nothing here, and control
		    			// moves on to the later type tests.
		    			String result = StreamHelp.readFileIntoString(ts.parseInState(fspf.getFile()));
		    			if(result != null){
		    				frED.displayFilterResults(result);
		    				
		    				String[] args={fc.getType()};
		    	            cat.info(ModuleLegacy.resources.get("gui.filterbase.ui.exec.fired",args));    
		    	                
		    	            return true;
		    			}
		    		}
	    		}
	    	}
	    	if(fi instanceof DynamicFormFilter){
	    		if(frED!=null){
	    			Map<String, Object> resultsMap = new HashMap<String, Object>();
	    			DynamicFormFilter dynFilter = (DynamicFormFilter)fi;
	    			List<String> dynPropKeys = dynFilter.getDynamicKeys();
	    			// With no dynamic keys, the resource message str.2 is shown and true is
	    			// returned; otherwise every dynamic key is paired with its current state
	    			// value.
	    			if(dynPropKeys == null || dynPropKeys.isEmpty()){
	    				frED.displayFilterResults(ModuleCore.resources.get("autogen.editor.FilterBaseInfoEditor.str.2")); //$NON-NLS-1$
	    				return true;
	    			}else{
	    				String key;
	    				String value;
	    				Iterator<String> itr = dynPropKeys.iterator();
	    				while(itr.hasNext()){
	    					key = itr.next();
	    					value = (String)fc.getTestCase().getTestExec().getStateValue(key);
	    					resultsMap.put(key, value);
	    				}
	    				
	    				if(!resultsMap.isEmpty()){
	    					frED.displayFilterResults(resultsMap);
	    					return true;
	    				}
	    			}
	    		}
	    	}
	    	if(fi instanceof FilterGetHTTPCookieHeader){
	    		if(fc!=null &&
	    				fc.getTestCase()!=null &&
	    				fc.getTestCase().getTestExec()!=null){
					// The current node is executed again and postFilter runs a second time, so the
					// cookie map reflects a fresh response. An empty map shows message str.2.
					TestNode curNode = fc.getTestCase().getTestExec().getCurrentNode();
					if(curNode!=null){
						curNode.executeNode(fc.getTestCase().getTestExec());
						fi.postFilter(fc.getTestCase().getTestExec());
					}
					if(frED!=null){
			    		Map resultsMap = new HashMap<String, String>();
			    		FilterGetHTTPCookieHeader cookieFilter = (FilterGetHTTPCookieHeader)fi;
			    		resultsMap = cookieFilter.getCookieMap();
		
						if(!resultsMap.isEmpty()){
							frED.displayFilterResults(resultsMap);
							return true;
						}
						
						frED.displayFilterResults(ModuleCore.resources.get("autogen.editor.FilterBaseInfoEditor.str.2")); //$NON-NLS-1$
						return true;
					}
	    		}
	    		
	    	}
	    	if(fi instanceof FilterGetHTTPHeader){
	    		if(fc!=null &&
	    				fc.getTestCase()!=null &&
	    				fc.getTestCase().getTestExec()!=null){
					// The current node is re-executed, but false is always returned, so
					// executeFilter's generic listing shows the header properties.
					TestNode curNode = fc.getTestCase().getTestExec().getCurrentNode();
					if(curNode!=null){
						curNode.executeNode(fc.getTestCase().getTestExec());
					}
	    		}
	    		return false;
	    	}
	    	if(fi instanceof FilterProperty2Property){
	    		FilterProperty2Property fileprop2prop = (FilterProperty2Property)fi;
	    		if(frED!=null){
	    			Map<String, Object> resultsMap = new HashMap<String, Object>();
	    			if(fc!=null &&
	    		    		fc.getTestCase()!=null){
	    				TestExec te = fc.getTestCase().getTestExec();
	    				
	    				// Shows the source and target property values under localized "from" and
	    				// "to" labels.
	    				resultsMap.put(ModuleLegacy.resources.get("test.fp2p.fromdesc"), 
	    						te.getStateValue(fileprop2prop.getValueToFilterPropKey()));
	    				resultsMap.put(ModuleLegacy.resources.get("test.fp2p.todesc"),
	    						te.getStateValue(fileprop2prop.getTo()));
	    				
	    				if(!resultsMap.isEmpty()){
	    					frED.displayFilterResults(resultsMap);
	    					return true;
	    				}
	    				
	    				frED.displayFilterResults(ModuleCore.resources.get("autogen.editor.FilterBaseInfoEditor.str.2")); //$NON-NLS-1$
	    				return true;
	    			}
	    		}
    		}
    		if (ESB_HELPER.isAutoMessagePropertyProvider(fi)) {
    		    AutoMessagePropertyProvider ampe = (AutoMessagePropertyProvider) fi;
	    		if(frED!=null){
	    			Map<String, Object> resultsMap = new HashMap<String, Object>();
	    			if(fc!=null &&
	    		    		fc.getTestCase()!=null){
	    				TestExec te = fc.getTestCase().getTestExec();
	    				String propKey = ampe.getValueToFilterPropKey();
	    				// When the filter's input key has no state object, the payload property
	    				// and every key carrying the filter's prefix are removed from state. The
	    				// map is then cleared, so message str.2 is shown. With prefix "msg.", keys
	    				// such as "msg.id" and "msg.type" are either removed or listed.
	    				Object propObj = te.getStateObject(propKey);
	    				
	    				Object payloadProp = te.getStateValue(ampe.getPayloadPropertyKey());
	    				
	    				// The payload property is only considered when it holds a non-empty
	    				// String.
	    				if (payloadProp instanceof String && !StrUtil.isEmpty((String)payloadProp)) {
	    					if (propObj == null) {
	    					    te.removeState(ampe.getPayloadPropertyKey());
	    					} else {
	    					    resultsMap.put(ampe.getPayloadPropertyKey(), payloadProp);
	    					}
	    				}
	    				
	    				Map allState = te.getAllState();
	    				if (allState != null && allState.size()>0){
	    					String key;
	    					Iterator keyIter;
	    					Set keys = allState.keySet();
	    					keyIter = keys.iterator();
	    					while (keyIter.hasNext()) {
	    						key = (String)keyIter.next();
	    						if (key.startsWith(ampe.getPropertyPrefix())){
	    							if (propObj == null) {
	    							    te.removeState(key);
	    							} else {
	    	    						resultsMap.put(key, allState.get(key).toString());
	    							}
	    						}
	    					}
	    				}
	    				
						if (propObj == null) resultsMap.clear();
	    				
	    				if(!resultsMap.isEmpty()){
	    					frED.displayFilterResults(resultsMap);
	    					return true;
	    				}
	    				
	    				frED.displayFilterResults(ModuleCore.resources.get("autogen.editor.FilterBaseInfoEditor.str.2")); //$NON-NLS-1$
	    				return true;
	    			}
	    		}
	    	}
	    	if(fi instanceof TimeStampFilter){
	    		TimeStampFilter tsf = (TimeStampFilter)fi;
	    		if(frED!=null){
	    			Map<String, Object> resultsMap = new HashMap<String, Object>();
	    			if(fc!=null &&
	    		    		fc.getTestCase()!=null){
	    				TestExec te = fc.getTestCase().getTestExec();
	    				String key;
	    				
	    				// Pre and post steps run directly here, and each one's resulting state
	    				// object is reported under its own key. With neither flag set, message
	    				// str.2 is shown.
	    				if(tsf.isPre()){
	    					tsf.preFilter(te);
	    					key = tsf.getPrePropKey();
	    					resultsMap.put(key, te.getStateObject(key));
	    				}
	    				
	    				if(tsf.isPost()){
	    					tsf.postFilter(te);
	    					key = tsf.getPostPropKey();
	    					resultsMap.put(key, te.getStateObject(key));
	    				}
	    				
	    				if(!resultsMap.isEmpty()){
	    					frED.displayFilterResults(resultsMap);
	    					return true;
	    				}
	    				
	    				frED.displayFilterResults(ModuleCore.resources.get("autogen.editor.FilterBaseInfoEditor.str.2")); //$NON-NLS-1$
	    				return true;
	    			}
	    		}
	    	}
	    	// Copybook filters are shown the same way as the last-response conversion: by
	    	// displaying the last response.
	    	if(fi instanceof FilterCopybook){
	    		if(frED!=null && 
		    			fc!=null &&
		    			fc.getTestCase()!=null &&
		    			fc.getTestCase().getTestExec()!=null){
		    			frED.displayFilterResults(fc.getTestCase().getTestExec().getLastResponse());
			             
		    			String[] args={fc.getType()};
			            cat.info(ModuleLegacy.resources.get("gui.filterbase.ui.exec.fired",args));    
			                
			            return true;
		    		}
	    	}	
		}catch (Exception e){
			LisaGuiPanel.errorMsg(this,
                    ModuleLegacy.resources.get("gui.filterbase.ui.exec.notsupported.title"), 
                    ModuleLegacy.resources.get("gui.filterbase.ui.exec.notsupported.msg"),
                    e);
		}
		return false;
    }

    
    /**
     * Only default serialization is used, so the transient controller and combo are null after
     * reading.
     */
    private void readObject(ObjectInputStream inputStream) throws ClassNotFoundException, IOException {
            inputStream.defaultReadObject();
    }
    
    private void writeObject(ObjectOutputStream outputStream) throws IOException {
            outputStream.defaultWriteObject();
    }

}
