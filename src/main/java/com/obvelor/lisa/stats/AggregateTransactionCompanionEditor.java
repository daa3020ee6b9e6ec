package com.obvelor.lisa.stats;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomCompanionEditor;
import com.obvelor.lisa.editor.NodeCheckBoxList;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the custom editor for an AggregateTransactionCompanion custom
 * companion. It provides the user interface for selecting the aggregate name
 * and the start, step and end nodes of the aggregate transaction.
 *
 */
public class AggregateTransactionCompanionEditor extends CustomCompanionEditor implements NodeCheckBoxList.NodeCheckBoxListSupport{

	@NonNls public static final String CLASS = "com.obvelor.lisa.stats.AggregateTransactionCompanionEditor";
	protected static Log cat = LogFactory.getLog( "com.obvelor.lisa.editor.BrowserSelectionEditor" );

    public static String BROWSERS_FILE = ModuleLegacy.resources.get( "autogen.stats.AggregateTransactionCompanionEditor.str.0");
    
    
    /** The test case info */
    private TestCaseInfo tc;
    /** The controller for this companion's editor */
    private CompanionController ci;
    /** The aggregate name text field */
    private JTextField nameTF;
	/** The start node selector widget */
	private NodeListDropdown startDD;
    /** The steps node list selector widget.*/
	private NodeCheckBoxList stepsList;
    /** The end node selector widget */
    private NodeListDropdown endDD;
    

	
	public AggregateTransactionCompanionEditor() {
		
	}
	
	public AggregateTransactionCompanionEditor(TestCaseInfo tc, CompanionController ci) {
		setCompanionInfo( tc, ci );
	}

    
    
	/** Set the test case and other info relevant to the editor. */
	public void setCompanionInfo(TestCaseInfo tc, CompanionController ci) {
		this.tc = tc;
		this.ci = ci;

		// just plug in an object to hold this type of editor's custom params...
		if( ci.getCustomParameters() == null ) {
			// Creates an empty companion on first use, so display(), save() and the checkbox
			// callbacks can cast without a null check.
			ci.setCustomParams( new AggregateTransactionCompanion() );
		}
	} // end setCompanionInfo()

    
    
	public String getHelpString() {
		return ModuleLegacy.resources.get( "autogen.stats.AggregateTransactionCompanionEditor.str.1" );
	} // end getHelpString()


	/**
	 * Builds the widgets only once; display() calls it lazily when nameTF is still null.
	 */
	private void setup() {
		
		setLayout( new ExpressionLayout() );
        
        nameTF = new JTextField();
        startDD = new NodeListDropdown(false, false, false);
        stepsList = new NodeCheckBoxList(null, false, this);
        endDD = new NodeListDropdown(false, false, false);
       
		stepsList.setForInspector();
        
        
        // Each label width is the widest of the four labels, so all fields start in the same
        // column.
        add( new JLabel(ModuleLegacy.resources.get( "autogen.stats.AggregateTransactionCompanionEditor.str.2"), SwingConstants.RIGHT ),
					"name = 'anl'; w = max(w, ssl.w, pl.w, esl.w); h = max(h, an.h)" );
		add( nameTF, "name = 'an'; x = anl.rx + 4; h = anl.h; place: rx = parent.rx" );
        
		add( new JLabel(ModuleLegacy.resources.get( "autogen.stats.AggregateTransactionCompanionEditor.str.3"), SwingConstants.RIGHT ),
					"name = 'ssl'; y = anl.by + 4; w = anl.w; h = max(h, ss.h)" );
		add( startDD, "name = 'ss'; x = ssl.rx + 4; y = ssl.y; h = ssl.h; place: rx = parent.rx" );    
        
       
		add( new JLabel(ModuleLegacy.resources.get( "autogen.stats.AggregateTransactionCompanionEditor.str.4"), SwingConstants.RIGHT ),
					"name = 'pl'; y = ssl.by + 4; w = anl.w; h = anl.h" );
        // The steps list has no fixed height; the end row is placed below its bottom edge (p.by).
        add( stepsList, "name = 'p'; x = pl.rx + 4; y = pl.y; place: rx = parent.rx" );        
            
	
        
		add( new JLabel(ModuleLegacy.resources.get( "autogen.stats.AggregateTransactionCompanionEditor.str.5"), SwingConstants.RIGHT ),
					"name = 'esl'; y = p.by + 4; w = anl.w; h = max(h, es.h)" );
		add( endDD, "name = 'es'; x = esl.rx + 4; y = esl.y; h = esl.h; place: rx = parent.rx" );         

		setBorder( BorderFactory.createEmptyBorder( 0, 2, 0, 4 ) );
	} // end setup()
    
    
    
	/** Show only non-end nodes */
    public boolean getIsNodeVisible(TestNodeInfo n){
        return !n.isNodeEndType();
    }

	/** Draw a tick in front of nodes that exist in the customparameters list */
    public boolean getIsNodeChecked(TestNodeInfo n){
        // The checkbox list may ask before setCompanionInfo() has run, so no controller means
        // unchecked.
        if (ci==null){
            return false;
        }else{
            AggregateTransactionCompanion agg=(AggregateTransactionCompanion) ci.getCustomParameters();
            return agg!=null && agg.getSteps().contains(n.getName());
        }                   
    }
    
	/** Add the node to or remove it from the CustomParameters list */
    public void setNodeChecked(TestNodeInfo n, boolean checked){
        String stepName = n.getName();
        AggregateTransactionCompanion agg=(AggregateTransactionCompanion) ci.getCustomParameters();
        if (checked && !agg.getSteps().contains(stepName)) {
           agg.getSteps().add(stepName);
        }else if (!checked && agg.getSteps().contains(stepName)) {
           agg.getSteps().remove(stepName);
        }                    
    }
    
    
    
    
	/** Fill panel with data based on current companion info */
	public void display() {
		if( nameTF == null ) {
			setup();
		}
        // Node lists are refreshed on every display so renamed or added nodes appear.
        startDD.setList(tc.getNodes());
        endDD.setList(tc.getNodes());        
		stepsList.setTestCase(tc);
        

    
        
		AggregateTransactionCompanion agg =(AggregateTransactionCompanion)  ci.getCustomParameters();
        nameTF.setText(agg.getAggName());
        startDD.setCurrentNodeName(agg.getStart());
        endDD.setCurrentNodeName(agg.getEnd());

	} // end display()

    
    
	/** Validate only one aggregate companion exists and name, start and end are set */
	public String isEditorValid() {
        // Counts controllers of this companion type; a second one fails validation because only
        // one aggregate per test case is allowed.
        String type=AggregateTransactionCompanion.class.getName();
        int aggregates=0;
        Iterator<Controller> i =tc.companions.iterator();
        while (i.hasNext()) {
            CompanionController ici =(CompanionController)  i.next();
            if(ici.getType().equals(AggregateTransactionCompanion.class.getName()) ){
              aggregates++;
            }
            if(aggregates>1){
                return ModuleLegacy.resources.get( "autogen.stats.AggregateTransactionCompanionEditor.str.10");
            }
        }                   
        // Steps may be empty; only name, start and end are required.
        if(StrUtil.isEmpty(nameTF.getText())){
			return ModuleLegacy.resources.get( "autogen.stats.AggregateTransactionCompanionEditor.str.6" );
		}
        if(StrUtil.isEmpty(startDD.getCurrentNodeName())){
            return ModuleLegacy.resources.get("autogen.stats.AggregateTransactionCompanionEditor.str.7");
		}        
        if(StrUtil.isEmpty(endDD.getCurrentNodeName())){
            return ModuleLegacy.resources.get("autogen.stats.AggregateTransactionCompanionEditor.str.8");
		}           
		return null;
	} // end isEditorValid()

    
    
	/** Save values */
	public void save() {
		// Nothing to save if the panel was never shown.
		if( nameTF == null ) return;
        AggregateTransactionCompanion agg =(AggregateTransactionCompanion)  ci.getCustomParameters();        
        agg.setAggName(nameTF.getText());
        agg.setStart(startDD.getCurrentNodeName());
        agg.setEnd(endDD.getCurrentNodeName());        
        // Quiet is set on the start, end and all step nodes; nodes no longer found by name are
        // skipped, and unchecked nodes keep their quiet flag.
        TestNodeInfo node = tc.findNode(agg.getStart());
        if(node!=null){
            node.setQuiet(true);
        }
        node = tc.findNode(agg.getEnd());
        if(node!=null){
            node.setQuiet(true);
        }        
        Iterator iter = agg.getSteps().iterator();
        while (iter.hasNext()) {
            node = tc.findNode((String)iter.next());            
            if(node!=null){
              node.setQuiet(true);
            }
        }                        
	} // end save()

    
    
	public String toString() {
		return ModuleLegacy.resources.get( "autogen.stats.AggregateTransactionCompanionEditor.str.9" );
	} // end toString()


}
