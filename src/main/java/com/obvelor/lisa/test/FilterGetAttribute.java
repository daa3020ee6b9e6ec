package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * reads an attribute of the n-th occurrence of a tag in the response and
 * stores it, optionally url-encoded, in a property
 */
@Filter(
  moduleKey = "com.obvelor.lisa.core.ModuleCore",
  nameKey = "com.obvelor.lisa.test.FilterGetAttribute.name",
  descriptionKey = "com.obvelor.lisa.test.FilterGetAttribute.description",
  category = {"html", "html_favorites"},
  controller = "com.obvelor.lisa.editor.FilterController",
  editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
                   
public class FilterGetAttribute extends FilterBaseImpl {

    /** logger */
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.FilterGetAttribute");
     
    /** tag name */
    private String tag;

    /** attribute name */
    private String attrib;

    /** property to store the value in */
    private String prop;

    /** count */
    private int count=1;

    /** default value */
    private String defValue;

    /** url-encode the value */
    private boolean urlEncode=true;

    public String getTypeName() {
        return ModuleLegacy.resources.get("test.fgetattrib.typeNameMsg");
     }

    public ParameterList getParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(TAG_PARAM_DESC , TAG_PARAM, tag, TestExec.TAG_PARAM_TYPE ));
        pl.addParameter(new Parameter(TAGN_PARAM_DESC, TAGN_PARAM, String.valueOf(count), Integer.class ));
        pl.addParameter(new Parameter(ATTRIB_PARAM_DESC, ATTRIB_PARAM, attrib, TestExec.ATTRIB_PARAM_TYPE ));        
        pl.addParameter(new Parameter( PROP_PARAM_DESC, "prop", prop, TestExec.PROPERTY_PARAM_TYPE ));	
		pl.addParameter(new Parameter(DEFAULT_PARAM_DESC, FilterGetAttribute.DEFAULT_PARAM, defValue, String.class ));
		pl.addParameter(new Parameter(URLENCODE_PARAM_DESC, FilterGetAttribute.URLENCODE_PARAM, String.valueOf(urlEncode), Boolean.class ));
        return pl;
     }

    public void initialize(Element e) throws TestDefException {
        tag = XMLUtils.getAttributeOrChildText(e, TAG_PARAM );
        try {
            // A missing or non-numeric count falls back to the first occurrence.
            count = Integer.parseInt(XMLUtils.getAttributeOrChildText(e, TAGN_PARAM ));
        }
        catch( Exception ex ) {
            count=1;
        }
        attrib = XMLUtils.getAttributeOrChildText(e, ATTRIB_PARAM );
        prop = XMLUtils.getAttributeOrChildText(e, "prop" );
        defValue = StrUtil.safeString(XMLUtils.getAttributeOrChildText(e, DEFAULT_PARAM ));
        // URL-encoding stays on unless the definition turns it off.
        urlEncode = TestExec.convertStateBoolean(XMLUtils.getAttributeOrChildText(e, URLENCODE_PARAM ),true);
	    
        // tag, attrib and prop are required; the default value and url-encoding are optional.
        if (StrUtil.isEmpty(tag) || StrUtil.isEmpty(attrib) || StrUtil.isEmpty(prop))
            throw new TestDefException(ModuleLegacy.resources.get("test.fgetattrib.needstuff"), null );
     }

    /**
     * get tag name
     * @return tag name 
     */     
    public String getTag() {
        return tag;
    }
   
    /**
     * set tag name
     * @param tag tag name
     */     
    public void setTag(String tag) {
        this.tag = tag;
   }

    /**
     * get attribute name
     * @return attribute name
     */     
    public String getAttrib() {
        return attrib;
    }
   
    /**
     * set attribute name
     * @param attrib attribute name
     */     
    public void setAttrib(String attrib) {
        this.attrib = attrib;
    }

    /**
     * get property 
     * @return property 
     */     
    public String getProp() {
        return prop;
    }
   
    /**
     * set property
     * @param prop property
     */     
    public void setProp(String prop) {
        this.prop = prop;
    }


    /**
     * get count for position 
     * @return count 
     */     
    public int getCount() {
        return count;
    }
   
    /**
     * set count for position 
     * @param count count 
     */     
    public void setCount(int count) {
        this.count = count;
    }


     /**
      * get default value
      * @return default value
      */
    public String getDefValue() {
        return defValue;
    }

     /**
      * set default value 
      * @param defValue default value
      */
    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    /**
     * checks if urlEncode is on
     * @return urlEncode value
     */
    public boolean isUrlEncode() {
        return urlEncode;
    }

    /**
     * set urlEncode 
     * @param on urlEncode flag
     */
    public void setUrlEncode(boolean on) {
        this.urlEncode = on;
    }


    public boolean subPreFilter(TestExec ts) throws TestRunException {
      return false;
    }

    // Reads the value being filtered, not necessarily the raw last response, and never stops the
    // step.
    public boolean subPostFilter(TestExec ts) throws TestRunException {
        Document doc = getValueToFilterAsDocument(ts);
        return executeParse(doc, ts, tag, count, attrib, prop, defValue, urlEncode );
    }
    
    // Finds the count-th element named tag under the document root and stores its attribute in
    // prop; always returns false. Errors of any kind, including a null doc, come back as a
    // TestRunException.
    public static boolean executeParse(Document doc, TestExec ts, String tag, int count, String attrib, String prop, String defValue, boolean urlEncode ) throws TestRunException {
        try {
            List<Element> l = XMLUtils.getChildNodeList(doc.getDocumentElement(), tag, false);
            Element e = null;
            // count is 1-based, so count=3 takes l.get(2). A count of zero or below, or fewer
            // matches than count, leaves e null and the default is used.
            if ((l!= null ) && (count>0 ) && (l.size()>=count) ) {
                e = l.get(count-1); 
            }

            if (e != null ) {
                String v = e.getAttribute(attrib);
                // An element that is found but has an empty or missing attribute leaves prop
                // untouched; the default is written only when no element matched.
                if (!StrUtil.isEmpty(v)) {
					if ( urlEncode ) {
						// Encoding follows the charset of the current transaction's response, so
						// it needs a CommTrans for this step.
						CommTrans ct = CommTrans.getCommTrans(ts);
						String[] ctc = ct.getContentTypeAndCharset();
						String charset = ctc[1];
						if (!StrUtil.isEmpty(charset)) {
							// Encodes and decodes the attribute's bytes in that same charset; an
							// unknown charset name throws and is reported as a
							// TestRunException.
							v = new String(v.getBytes(charset), charset);
						}
						else {
							// An empty charset is passed on as null instead of an empty string.
							charset = null;
						}
						// Mode 1 is passed to encodeDecodeString when urlEncode is set.
						v =HtmlUtils.encodeDecodeString(v,1,charset);
					} 
					ts.setStateValue( prop, v);
                }
            }
            else {
                cat.info(ModuleLegacy.resources.get("test.fgetattrib.notattrib"));
            	// A null defValue is stored as an empty string.
            	ts.setStateValue( prop, StrUtil.safeString(defValue));            	
            }                       
        } catch (Exception e) {
            throw new TestRunException(ModuleLegacy.resources.get("test.fgetattrib.execprob"), e);
        }

        return false;
    }
    
}
