/*
 * Holds the settings of an aggregate transaction: a display name, a start node name, a list of
 * step node names and an end node name. initialize reads them from child elements of the
 * companion's XML, and writeSubXML writes the same tags back in the same shape. At test start,
 * testStarting passes the current values to a new AggregateTransEventListener, which registers
 * itself with the test's event manager. That listener copies the step list into an array, so step
 * edits made after that call do not reach the running test.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CompanionBase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Provides aggregation of selected stats (transactions e.g. Login, Post, etc) into a single value.
 * i.e. it adds up the bandwidth or response time for all steps in the list, and
 * puts that total (aggregate) to a new stat. 
 *
 */
@Companion(
  nameKey = "com.obvelor.lisa.stats.AggregateTransactionCompanion.name",
  descriptionKey = "com.obvelor.lisa.stats.AggregateTransactionCompanion.description",
  moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
  category = "knowncomps",
  controller = "com.obvelor.lisa.editor.CompactCompanionController", 
  editor = "com.obvelor.lisa.stats.AggregateTransactionCompanionEditor"
        
)
public class AggregateTransactionCompanion extends CompanionBase implements Serializable{
    
    /** Aggregate name XML tag */
    public static final String AGGNAME_TAG = "AggName";
    /** Start node XML tag */
    public static final String START_TAG = "Start";
    /** Steps XML tag */    
    public static final String STEPS_TAG = "Steps";
    /** Step XML tag */    
    public static final String STEP_TAG = "step";    
    /** End node XML tag */
    public static final String END_TAG = "end";            
    
    private String aggName=ModuleLegacy.resources.get("autogen.stats.AggregateTransactionCompanion.str.0");
    private String start="";
    /**
     * Node names, not node objects. getSteps hands out this same list, so callers such as the
     * editor add and remove names on it directly.
     */
    private List steps = new LinkedList();
    private String end="";

    private static final long serialVersionUID = -6498065795639178065L;
        

    public String getTypeName() {
        return ModuleLegacy.resources.get("autogen.stats.AggregateTransactionCompanion.str.1");
    }
    
    public String getAggName() { return this.aggName; }
    public void setAggName(String aggName) { this.aggName = aggName; }

    public String getStart() { return this.start; }
    public void setStart(String start) { this.start = start; }

    /**
     * Returns the live list, not a copy; changes made through it are what writeSubXML saves.
     */
    public List getSteps() { return this.steps; }
    public void setSteps(List steps) { this.steps = steps; }    
    
    public String getEnd() { return this.end; }
    public void setEnd(String end) { this.end = end; }      
    

    public void initialize(Element parent) throws TestDefException {        
        this.aggName = XMLUtils.findChildGetItsText(parent, AGGNAME_TAG);
        this.start = XMLUtils.findChildGetItsText(parent, START_TAG);
        Element el = XMLUtils.findChildElement(parent, STEPS_TAG);
        // A missing Steps element yields a fresh empty list instead of keeping earlier steps, so a
        // re-read companion never carries steps over from before.
        if(el!=null)
            this.steps = XMLUtils.readChildStrings(el,STEP_TAG);
        else{
            this.steps=new LinkedList();
        }    
        this.end = XMLUtils.findChildGetItsText(parent, END_TAG); 
    }

    public void writeSubXML(PrintWriter pw) {
        XMLUtils.streamTagAndChild(pw, AGGNAME_TAG, this.aggName);
        XMLUtils.streamTagAndChild(pw, START_TAG, this.start);                               
        XMLUtils.streamOpenTag(pw, STEPS_TAG);
            // Writes one step tag per list entry inside the Steps element, the form that
            // initialize reads back with readChildStrings.
            XMLUtils.streamListOfStrings(pw, this.steps, STEP_TAG);
        XMLUtils.streamCloseTag(pw, STEPS_TAG);
        XMLUtils.streamTagAndChild(pw, END_TAG, this.end);    
    }


    /**
     * A new listener is made on each test start and is not kept in a field; the event manager's
     * registration is what holds it.
     */
    public void testStarting(TestExec ts) throws TestRunException {
        // the listener registers itself with the test event manager
        new AggregateTransEventListener(ts,aggName,start,steps,end);
        // The four values fill the resource message in the order name, start, steps, end.
        setLongMsg(true,ModuleLegacy.resources.get("autogen.stats.AggregateTransactionCompanion.str.2", new String[] { aggName, start, StrUtil.getObjectAsString(steps), end }));
    }


    public void testEnded(TestExec ts) throws TestRunException {
    
    }

}
