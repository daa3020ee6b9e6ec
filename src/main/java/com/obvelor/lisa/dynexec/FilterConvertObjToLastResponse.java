/*
 * Post-filter that reads the configured value, unwraps a DynObject, and stores the result as the
 * test's last response, optionally serialized to XML. initialize reads the two boolean flags and
 * an optional property key from the step's XML, getParameters exposes the flags for editing, and
 * subPostFilter does the conversion. The pre-filter stage does nothing.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.remote.utils.XStreamFactory;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * 
 * Sets the value to filter as the Last Response in the post-filter.
 * A DynObject value is unwrapped first; a null value becomes an empty string.<br>
 * 
 * Optionally the last response can be converted to an XML string.     
 * The value will either be XMLObjectSerialized or 
 * XStream serialized depending on the PFXML flag setting.<br>
 * 
 * PFXML=true :<br>
 *    <code>    
	* Boolean/Number/String: String.valueOf(value)
	* Complex: XStream serialization
    * </code>
 * 
 * PFXML=false :<br>
 *    <code>    
	* all: 
	*	<?xml version="1.0" encoding="UTF-8"?>
	* 	followed by com.obvelor.util.XMLObjectSerialization.safeObjectToXML(value)
    * </code>
 */

@Filter(nameKey = "com.obvelor.lisa.dynexec.FilterConvertObjToLastResponse.name",
         descriptionKey = "com.obvelor.lisa.dynexec.FilterConvertObjToLastResponse.description",
         moduleKey = "com.obvelor.lisa.core.ModuleCore",
         category = {"java", "other", "util"},
         controller = "com.obvelor.lisa.editor.FilterController",
         editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class FilterConvertObjToLastResponse extends FilterBaseImpl {
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.FilterConvertObjToLastResponse");

    // toXML turns conversion on; toPFXML picks the format and has no effect unless toXML is set.
    private boolean toXML, toPFXML;

    public static final String TOXML_DESC = ModuleLegacy.resources.get("dynexec.filtercvt2lastresp.prop2xmldesc");
    public static final String TOPFXML_DESC = ModuleLegacy.resources.get("dynexec.filtercvt2lastresp.prop2pfxmldesc");
    @NonNls
    public static final String TOXML_PARAM = "toXML";
    @NonNls
    public static final String TOPFXML_PARAM = "toPFXML";
    @NonNls
    public static final String XML_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    public String getTypeName() {
        return ModuleLegacy.resources.get("dynexec.filtercvt2lastresp.typeNameMsg");
    }

    public boolean isToXML() {
        return toXML;
    }

    public void setToXML(boolean toXML) {
        this.toXML = toXML;
    }

    public boolean isToPFXML() {
        return toPFXML;
    }

    public void setToPFXML(boolean toPFXML) {
        this.toPFXML = toPFXML;
    }

    public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        // Values are given as "true" or "false" strings built by concatenation, typed as Boolean.
        p.addParameter(new Parameter(TOXML_DESC, TOXML_PARAM, toXML + "", Boolean.class));
        p.addParameter(new Parameter(TOPFXML_DESC, TOPFXML_PARAM, toPFXML + "", Boolean.class));
        return p;
    }

    public void initialize(Element e) throws TestDefException {
    	
      // Each flag is false when its attribute or child element is absent.
      toXML = StrUtil.safeBooleanValue(
          XMLUtils.getAttributeOrChildText(e, TOXML_PARAM), false);
      toPFXML = StrUtil.safeBooleanValue(
          XMLUtils.getAttributeOrChildText(e, TOPFXML_PARAM), false);
      String prop = XMLUtils.getAttributeOrChildText(e, "prop");
      
      // Only a non-empty prop replaces the property key; otherwise the base class keeps its own.
      if (!StrUtil.isEmpty(prop)) setValueToFilterPropKey(prop);
    }

    public boolean subPreFilter(TestExec ts) throws TestRunException {
      return false;
    }

    public boolean subPostFilter(TestExec ts) throws TestRunException {
        try {
        	Object o = getValueToFilter(ts);
            if (o instanceof DynObject) {
            	DynObject d = (DynObject) o;
                // Unwrapping means the stored response is the wrapped value, not the DynObject
                // holder.
                o = d.getValue();
            }
            if (o == null) {
                if (cat.isDebugEnabled())
                	cat.debug("The value for property " + getValueToFilterPropKey() + " is null, so the last response will be an empty string.");
                // Null becomes an empty string, which is then converted like any other String.
                o = "";
            }
            if (toXML) {
            	if(toPFXML){
                    // Booleans, numbers and strings become their plain text, e.g. Integer 42
                    // becomes "42"; everything else goes through an XStream stream.
                    if (o instanceof String || o instanceof Boolean || o instanceof Number) {
                        o = String.valueOf(o);
                    } else if (o != null) {
                        o = XStreamFactory.newTransactionStream().toXML(o);
                    }	
                } else {
                	o = XMLObjectSerialization.safeObjectToXML(o);
                	// The XML declaration and a newline are put before the serialized value.
                	o = XML_START + "\n" + o + "";
                }
            }
            ts.setLastResponse(o);
        } catch (Exception e) {
            // Any failure, from reading the value to serialization, is wrapped in a
            // TestRunException with a localized message.
            throw new TestRunException(ModuleLegacy.resources.get("dynexec.filtercvt2lastresp.execerror"), e);
        }
        return false;
    }

    public boolean supportsDynamicResponseToFilter() {
        return true;
    }

}
