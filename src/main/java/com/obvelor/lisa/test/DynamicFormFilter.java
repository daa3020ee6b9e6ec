/*
 * Reads the last response as a DOM document and, for every form element in it, writes test state
 * entries that describe the form and its input, select and textarea fields. Keys are built from
 * prop followed by a form number, a field kind and a running count, and all keys are lowercased.
 * subPostFilter runs the work on a clone so the counters and prop start fresh, then keeps the
 * clone's list of written keys so getDynamicKeys can report them.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.html.HTML_Constants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Post Filter to load looking for forms - creates parameters dynamically
 */
@Filter(
	    nameKey="com.obvelor.lisa.test.DynamicFormFilter.name",
	    descriptionKey="com.obvelor.lisa.test.DynamicFormFilter.description",
	    controller="com.obvelor.lisa.editor.FilterController",
	    editor="com.obvelor.lisa.editor.DefaultFilterEditor",
	    category = {"html", "html_favorites"},
	    moduleKey="com.obvelor.lisa.core.ModuleCore"
	    )
public class DynamicFormFilter extends FilterBaseImpl implements Cloneable {
  private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.DynamicFormFilter");

  // Key of the single editor parameter holding the key prefix.
  private static final String PROP_PARAM = "prop";
  
  //------------------------------------------------------------------------------------
  // Attributes
  @NonNls protected static final String FORMNAME="name";
  @NonNls protected static final String FORMACTION = "action";
  @NonNls protected static final String INPUTTYPE = "type";
  @NonNls protected static final String INPUTNAME = "name";
  @NonNls protected static final String INPUTVALUE = "value";
  @NonNls protected static final String SELECTNAME = "name";
  @NonNls protected static final String TEXTAREANAME = "name";

  //------------------------------------------------------------------------------------
  // Util
  protected static final String dot = ".";

  //------------------------------------------------------------------------------------
  // Input Types (TextField RadioButton CheckBox Hidden Submit Image Button)
  protected static final String[] inputTypes = {HTML_Constants.text, HTML_Constants.radio, HTML_Constants.checkbox, HTML_Constants.hidden, HTML_Constants.submit, HTML_Constants.image, HTML_Constants.button};

  // Lowercased state keys written during the last run; emptied when the response holds no form.
  private List<String> dynPropKeys = new ArrayList<String>();

  /**
   * Some jsps may return a number of forms. We need a prop name for our properties
   */
  protected String prop;

  public DynamicFormFilter() {}

  /**
   * Special constructor with prop name
   * @param prop
   */
  public DynamicFormFilter(String prop) {
    super();
    this.prop = prop;
  }

  public String getTypeName() {
	  return ModuleLegacy.resources.get("test.dff.typeNameMsg");
  }
  
  public ParameterList getParameters() {
	  ParameterList p = new ParameterList();
	  // An unset prefix is shown as an empty string.
	  p.addParameter(new Parameter(ModuleLegacy.resources.get("test.dff.propparam"), PROP_PARAM, prop == null ? "" : prop, TestExec.PROPERTY_PARAM_TYPE));
	  return p;
  }

  // The copy carries over only prop; its counters and key list are new.
  public Object clone() {
    return new DynamicFormFilter(prop);
  }

  /**
   * Init XML
   * @param x
   * @throws TestDefException
   */
  public void initialize(Element x) throws TestDefException {
    // An empty attribute or child text is treated like no prefix, so doFormWork later falls back
    // to the node name.
    prop = XMLUtils.getAttributeOrChildText(x, PROP_PARAM);
    if (prop == null || prop.length() == 0) {
        prop = null;
    }
  }

  /**
   * Not implemented
   * @param ts
   * @throws TestRunException
   */
  public boolean subPreFilter(TestExec ts) throws TestRunException {
    // Nothing is done before the step runs, and false is returned.
    return false;
  }

  
  public List<String> getDynamicKeys() {
	  return dynPropKeys;
  }

  // The list from the clone replaces the current one.
  private void setDynamicKeys(List<String> list) {
	dynPropKeys.clear();
	dynPropKeys = list;
  }
  
  /**
   * filter
   * @param ts
   * @throws TestRunException
   */
  public boolean subPostFilter(TestExec ts) throws TestRunException {
      try{
          // Work on a fresh copy so the counters and prop name start over on every call
          DynamicFormFilter dff = (DynamicFormFilter) clone();
          boolean filterResult = dff.doFormFilter(ts);
          // The clone's keys are taken over because setState recorded them on the clone, not on
          // this instance.
          setDynamicKeys(dff.getDynamicKeys());
          return filterResult;
      }catch(Exception e){
          throw new TestRunException(ModuleLegacy.resources.get("test.dff.error"), e);
      }
  }

  // Per-form counters, reset in doFormWork; inCount numbers inputs of every accepted type
  // together, while inputCounts keeps one count per entry of inputTypes.
  protected int inCount = 0;
  protected int selectCount = 0;
  protected int textareaCount = 0;
  protected int[] inputCounts = new int[inputTypes.length];

  // Forms are numbered from 1 in document order. The result is always false, and any failure,
  // including an unparsable response, becomes a TestRunException.
  protected boolean doFormFilter(TestExec ts) throws TestRunException {
    try {
      Document doc = getLastResponseAsDocument(ts);

      NodeList nl = doc.getElementsByTagName("form");

      for (int i = 0; i < nl.getLength(); i++) {
        Element form = (Element) nl.item(i);
        doFormWork(ts, form, i + 1);
      }
      if(nl.getLength() == 0){
          dynPropKeys.clear();
      }
    }
    catch (Exception e) {
        throw new TestRunException(ModuleLegacy.resources.get("test.dff.badexec"), e);
    }
    return false;
  }

  // The key is lowercased both in state and in the recorded list, so later lookups must use
  // lowercase keys.
  protected void setState(TestExec ts, String k, String v) {
    ts.setStateValue(k.toLowerCase(), v);
    dynPropKeys.add(k.toLowerCase());
  }

  // prop already ends with the form segment here, so the name and action land under that form's
  // prefix.
  protected void doFormTag(TestExec ts, Element t) {
    setState(ts, prop+FORMNAME, t.getAttribute(FORMNAME));
    setState(ts, prop+FORMACTION, t.getAttribute(FORMACTION));
  }

  /*
    What if: txt1, txt2, txt3, rd1, rd2, rd3, txt4, ...
      txt1,...,txt4 input1
      rd1,rd2,rd3 input2
      We don't care
  */
  protected void doInputTag(TestExec ts, Element t) {
    // A missing attribute comes back from getAttribute as an empty string, not null.
    String inputType = t.getAttribute(INPUTTYPE);
    String inputName = t.getAttribute(INPUTNAME);
    String inputValue = t.getAttribute(INPUTVALUE);

    int i;
    for (i = 0; i < inputTypes.length; i++) {
      if (inputType.equalsIgnoreCase(inputTypes[i])) {
        break;
      }
    }
    // An input whose type matches none of the seven in inputTypes is reported as a warning and not
    // counted.
    if (i >= inputTypes.length) {
        ts.warn(ModuleLegacy.resources.get("test.dff.badinput"));
      return;
    }

    // Only the latest radio entry is compared, so a run of buttons sharing one name is stored once
    // with the first button's value; a group that reappears after a different radio name is
    // counted again.
    if (inputTypes[i].equalsIgnoreCase(HTML_Constants.radio)) {
      // check to see if this is simply a repeat of a previous
      // radio button
      
      // We store in %prop% [radio 1 name] 
      String k = prop + ""  + inputTypes[i] + "" + inputCounts[i] + "" + dot + INPUTNAME;
      String v = ts.getStateString(k.toLowerCase(), null);
      if (v != null && v.equalsIgnoreCase(inputName)) return;
    }
    // Both counters move before the keys are built, so numbering starts at 1.
    inCount++;
    inputCounts[i]++;

    setState(ts, prop + "" + inputTypes[i] + "" + inputCounts[i] + ""
      + dot + INPUTNAME,
      inputName);
    setState(ts, prop + "" + inputTypes[i] + "" + inputCounts[i] + ""
      + dot + INPUTVALUE,
      inputValue);
    
    // Also record the name under the running index of all inputs
    setState(ts, prop + "" + HTML_Constants.input + "" + inCount + "" + dot + INPUTNAME, inputName);
  }

  // Selects get their own running number within the form; their options are not recorded.
  protected void doSelectTag(TestExec ts, Element t) {
    selectCount++;
    String selectName = t.getAttribute(SELECTNAME);

    setState(ts, prop + "" + HTML_Constants.select + ""
      + selectCount + "" + dot + INPUTNAME,
      selectName);
  }

  // Textareas are numbered on their own, and only the name is stored.
  protected void doTextareaTag(TestExec ts, Element t) {
    textareaCount++;
    String taName = t.getAttribute(TEXTAREANAME);

    setState(ts, prop + "" + HTML_Constants.textarea + ""
      + textareaCount + "" + dot + INPUTNAME,
      taName);
  }

  // count is the 1-based position of the form among all forms in the response.
  protected void doFormWork(TestExec ts, Element form, int count) {
    if (prop == null) {
      // Default to the name of the current node
      if (ts.getCurrentNode() != null)
        prop = ts.getCurrentNode().getName();
      else
        prop = "";
    }

    // prop gains ".formN." for this form only and is restored afterwards, so each form gets
    // "node.formN." and its own counters.
    String baseProp = prop;
    prop = baseProp + dot + HTML_Constants.form + count + dot;
    inCount = 0;
    selectCount = 0;
    textareaCount = 0;
    inputCounts = new int[inputTypes.length];

    // "*" matches all descendants but not the form element itself, so the form is handled here
    // and doFormTag below runs for forms nested inside this one.
    doFormTag(ts, form);
    NodeList nl = form.getElementsByTagName("*");

    for (int i = 0; i < nl.getLength(); i++) {
      Element t = (Element) nl.item(i);
      if (cat.isDebugEnabled()) cat.debug("We got: " + t.toString());
      String name = t.getTagName();
      // Elements with no tag name are skipped; any tag other than form, input, select and textarea
      // is ignored.
      if (StrUtil.isEmpty(name))
        continue;

      if (name.equalsIgnoreCase(HTML_Constants.form)) {
        doFormTag(ts, t);
      }
      else if (name.equalsIgnoreCase(HTML_Constants.input)) {
        doInputTag(ts, t);
      }
      else if (name.equalsIgnoreCase(HTML_Constants.select)) {
        doSelectTag(ts, t);
      }
      else if (name.equalsIgnoreCase(HTML_Constants.textarea)) {
        doTextareaTag(ts, t);
      }
    }
    prop = baseProp;
  }

  /**
   * Runs the filter on the given response and returns the resulting state
   * @param res
   * @return
   */
  public static Map dynamicParametersFromResult(String res) {
    // Runs the filter on a throwaway TestExec with an empty TestCase and no prefix, so the prefix
    // comes from the current node or falls back to "". On any failure the error is logged and an
    // empty Hashtable is returned.
    try {
      TestExec ts = new TestExec(new TestCase(), "RUN", null, 1, 0);
      ts.setLastResponse(res);

      DynamicFormFilter dff = new DynamicFormFilter(null);
      dff.postFilter(ts);

      // Everything in state is returned, not only the form keys.
      return ts.getAllState();
    }
    catch (Exception ex) {
      cat.error("dynamicParametersFromResult", ex);
      return new Hashtable();
    }
  }

  // Sample response used by main: one form holding a text input, a submit input, a select, a
  // textarea, two hidden inputs and three radios named "c". Traced through doInputTag, text,
  // submit, the first hidden and the first radio get input numbers 1 to 4; the other two radios
  // repeat the stored name "c" and are skipped; the last hidden becomes hidden 2 and input 5.
  @NonNls static String page = "<html>  <head><title>FFCTextField I18N Test</title></head>   <body>     " +
    "<FORM NAME=\"f954A101E0BE700E68330B36606000000\" Method=POST Action=\"boundtest.jsp\">  " +
    "<INPUT TYPE=\"TEXT\" NAME=\"FFCCMD954A101E0BE700E68330B36606000000|0000000|000000a|FFCTextField\" VALUE=\"\" > " +
    "<INPUT TYPE=\"SUBMIT\" NAME=\"FFCCMD954A101E0BE700E68330B36606000000|0000000|000000a|Submit\" VALUE=\"Submit\" >" +
    "<select name=\"category_list\" onchange=\"redirect();\">" +
    "\t<option value=\"\">Exterior View of</option><option value=\"\">-----------</option>" +
    "\t<option value=\"/suvs/escape/\">&nbsp;&nbsp;&nbsp;&nbsp;Escape</option>" +
    "\t<option value=\"/suvs/explorersport/\">&nbsp;&nbsp;&nbsp;&nbsp;Explorer Sport</option>" +
    "\t<option value=\"/suvs/explorersporttrac/\">&nbsp;&nbsp;&nbsp;&nbsp;Explorer Sport Trac</option>" +
    " </select>" +
    "<textarea name=\"Body\" rows=15 cols=80 wrap=virtual>" +
    "</textarea>" +
    "<INPUT TYPE=\"HIDDEN\" VALUE=\"3\" NAME=\"WJBCLICK0.y\">" +
    "<b>Search:</b>&nbsp;<input type=radio name=c checked value=\"news\">&nbsp;Stories&nbsp;&nbsp;<input type=radio name=c value=\"news_photos\">&nbsp;Photos&nbsp;&nbsp;<input type=radio name=c value=\"fullcov\">&nbsp;Full Coverage " +
    "<input type=hidden name=n value=20> " +
    "</FORM>   " +
    "</body> " +
    "</html>";

  /**
   * Test method
   * @param args
   */
  @NonNls public static void main(String[] args) {
    // Runs the filter with the prefix "loginPage" on the sample page and prints every state entry.
    try {
      TestExec ts = new TestExec(new TestCase(), "RUN", null, 1, 0);
      ts.setLastResponse(page);

      DynamicFormFilter dff = new DynamicFormFilter("loginPage");
      dff.postFilter(ts);

      // The response is cleared before printing, so the printed state shows the filter's entries
      // rather than the page text.
      ts.setLastResponse("");

      Map ht = ts.getAllState();
      Iterator e = ht.entrySet().iterator();
      while (e.hasNext()) {
        Map.Entry me = (Map.Entry) e.next();
        System.out.println(me.getKey() + "=" + me.getValue());
      }
    }
    catch (Exception ex) {
      System.out.println(ex.toString());
      ex.printStackTrace(System.out);
    }
  }
}
