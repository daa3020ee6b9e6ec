/*
 * Edits a filter that extracts a value with a text expression, and previews it on sample text.
 * display calls setup lazily on first use, which reads the controller, test node and parameters.
 * When the filter type accepts a dynamic response, a FilterBaseInfoEditor and a results pane are
 * added, and changing the key reloads the sample text. displayCustom creates the
 * TextExpressionEditor once and feeds it the text and the "param" expression; save writes the
 * expression back to "param".
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FilterParseOutByExEditor extends CustomEditor {
    public static final @NonNls String CLASS = "com.obvelor.lisa.editor.FilterParseOutByExEditor";
    protected static Log cat = LogFactory.getLog(CLASS);

    /**
     * True when the controller has no test node; the editor then shows only a label, and
     * validation and save do nothing.
     */
    private boolean dontWork;
    private FilterController ctr;
    private TestNodeInfo ni;
    private ParameterList params;
    private TextExpressionEditor tee;
    private FilterBaseInfoEditor baseEd;
    private FilterResultsEditor resultsEd;


 
    private void setup() {
    	setBorder(BorderFactory.createEmptyBorder(6, 6, 0, 6));
        // The controller is assumed to be a FilterController; setup runs only once, because
        // display calls it only while ctr is null.
        ctr = (FilterController)getController();
        ni = ctr.getTestNode();
        params = ctr.getParameters();
        dontWork = ni == null;

        // Build a filter instance to find out whether it supports a dynamic response to filter
        FilterInterface fi = null;
        try {
            // A throwaway filter instance is built only to ask whether it supports a dynamic
            // response to filter.
            fi = FilterBaseImpl.makeFilter( ctr.getType(), null );
        } catch(Exception e) {
            if (cat.isDebugEnabled()) {
                cat.debug("Failed to init a filter to setup editor view.");
            }
        }

        // A filter that could not be built is treated as supporting a dynamic response, so the key
        // chooser is still shown.
        if((fi == null) || (fi.supportsDynamicResponseToFilter())){
            baseEd = new FilterBaseInfoEditor(ctr);
            // Gaining or losing focus, or selecting an item, pushes the key to the controller and
            // refreshes the sample text.
            baseEd.getPropKeyTF().addFocusListener(new FocusListener(){
                public void focusGained(FocusEvent e){handleSelectChangeFromPropKey();}
                public void focusLost(FocusEvent e){handleSelectChangeFromPropKey();}
            });
            baseEd.getPropKeyTF().addItemListener(new ItemListener(){
                public void itemStateChanged(ItemEvent e){
                    // Only SELECTED events are handled, so deselecting the previous item does not
                    // trigger an extra refresh.
                    if(e.getStateChange() == ItemEvent.SELECTED){
                        handleSelectChangeFromPropKey();
                    }
                }
            });
            if(baseEd!=null){
                resultsEd=new FilterResultsEditor();
                baseEd.setResultsEditor(resultsEd);
            }
        }
    }
    
    public void display() {
        if(ctr==null) setup();
        setLayout(new BorderLayout(4,4));
        if(dontWork) {
            add(new JLabel(ModuleLegacy.resources.get("editor.fpobe.noglobal")), BorderLayout.CENTER);
            return;
        }

        if( baseEd!=null ){
            add( baseEd, BorderLayout.NORTH );
            baseEd.display();
        }
        
        displayCustom();
    }
    
    public void displayCustom() {

        // The expression editor is created once; later calls only refresh its text and expression.
        // With a results pane, both share a vertical split with the divider 200 pixels above the
        // bottom, and extra space is split evenly.
        if(tee==null){
            if(resultsEd!=null){

                tee=new TextExpressionEditor(ni.getTestCaseInfo(),ctr.getEditorName(),false);
                
                JSplitPane customMainSP = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, tee, resultsEd);
                customMainSP.setDividerSize( 6 );
                customMainSP.setDividerLocation( getHeight()-200 );
                customMainSP.setOneTouchExpandable( true );
                customMainSP.setResizeWeight( .5 );
                customMainSP.setRightComponent(resultsEd);
                
                this.add(customMainSP,BorderLayout.CENTER);
            }

            else{
                tee=new TextExpressionEditor(ni.getTestCaseInfo(),ctr.getEditorName(),false);
                this.add(tee,BorderLayout.CENTER);
            }
        }
        
        String text = null;
        
        // An empty key previews the node's return value; otherwise the state object under the key
        // is converted to a string.
        if( StrUtil.isEmpty( ctr.getValueToFilterPropKey())){
			text=StrUtil.safeString(ni.getRet());
        }
        else{
            text=StrUtil.safeString(ni.getTestCaseInfo().getTestExec().getStateObject(ctr.getValueToFilterPropKey()));
        }
        
		if( StrUtil.isEmpty(text) ) text="";
        // The expression lives in the "param" parameter.
        String re=StrUtil.safeString(params.getParameterValue("param"));
        tee.display(text,re);
    }
    
    public void getStateParameters(ParameterList state) {
        if(ni==null) return;
        getStateParameters(ni, params, state);
    }
    
    /**
     * Each property the expression references gets one state entry, whose resource text is
     * formatted with the node name. For example, two referenced keys give two entries with the
     * same text; an expression with no references adds nothing.
     */
    public static void getStateParameters(TestNodeInfo ni, ParameterList params, ParameterList state) {
        String re=StrUtil.safeString(params.getParameterValue("param"));
        String[] keys=TextExpressionEditor.getPropertiesReferenced(re);
        if(keys==null || keys.length==0){
            return;
        }
        for(int i=0; i<keys.length; i++) {
            String key=keys[i];
            state.put(key, ModuleCore.resources.get("autogen.editor.FilterParseOutByExEditor.str.0", //$NON-NLS-1$
                        new String[] { ni.getName() }));
        }
    }
    
    public String isEditorValid() {
        if(dontWork) return null;
        // The editor is valid exactly when the expression editor reports it valid.
        return tee.isEditorValid();
    }
    
    public void save() {
        if(dontWork) return;
         
        // The key is saved before the expression, so both reach the controller together; the
        // "param" parameter must already exist.
        if( baseEd!=null )
            baseEd.save();
            
        String re=tee.getExpression();
        
        params.getParameter("param").setValue(re);
    }
    
    private void handleSelectChangeFromPropKey(){
        // The text is stored on the controller before displayCustom, because displayCustom reads
        // the key back from the controller.
        ctr.setValueToFilterPropKey(baseEd.getPropKeyTF().getText());
        this.displayCustom();        
    }
}
