package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * reads an attribute of a tag into a property and then parses an argument
 * out of that value
 */
@Filter(nameKey="com.obvelor.lisa.test.FilterGetAttributeAndParseArg.name",
		descriptionKey = "com.obvelor.lisa.test.FilterGetAttributeAndParseArg.description", 
		moduleKey = "com.obvelor.lisa.core.ModuleCore",
		category={"html", "html_favorites"},
		controller = "com.obvelor.lisa.editor.FilterController",
		editor = "com.obvelor.lisa.editor.DefaultFilterEditor")		 
public class FilterGetAttributeAndParseArg extends FilterBaseImpl {
	
	/** Parameter to represent key */
    @NonNls
	public static String ARGKEY_PARAM        = "argkey";

    public static String ARGKEY_PARAM_DESC        = ModuleCore.resources.get("autogen.test.FilterGetAttributeAndParseArg.str.1");
	
    /** tag name */
    private String tag;

    /** attribute name */
    private String attrib;

    // Key of the argument to parse out of the attribute value.
    private String argkey;

    /** property to store the value in */
    private String prop;

    /** count */
    private int count=1;

    // Passed to the arg parser as whether the value is a URL.
    private boolean isurl;
    
    private String defValue;

    private boolean urlEncode;

    public String getTypeName() {
        return ModuleLegacy.resources.get("test.fgetattribparsearg.typeNameMsg");
     }

    public ParameterList getParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(TAG_PARAM_DESC , TAG_PARAM, tag, TestExec.TAG_PARAM_TYPE ));
        // The count is declared as a non-zero number here, while the other attribute filter uses a
        // plain Integer.
        pl.addParameter(new Parameter(TAGN_PARAM_DESC, TAGN_PARAM, String.valueOf(count), TestExec.PROPERTY_PARAM_NON_ZERO_NUMBER ));
        pl.addParameter(new Parameter(ATTRIB_PARAM_DESC, ATTRIB_PARAM, attrib, TestExec.ATTRIB_PARAM_TYPE ));        
        pl.addParameter(new Parameter( ISURL_PARAM_DESC, ISURL_PARAM, new Boolean(isurl).toString(), Boolean.class ));        
        pl.addParameter(new Parameter( ARGKEY_PARAM_DESC, ARGKEY_PARAM, argkey, String.class ));        
        pl.addParameter(new Parameter( PROP_PARAM_DESC, "prop", prop, TestExec.PROPERTY_PARAM_TYPE ));	
		pl.addParameter(new Parameter(URLENCODE_PARAM_DESC, FilterGetAttributeAndParseArg.URLENCODE_PARAM, String.valueOf(urlEncode), Boolean.class ));
		pl.addParameter(new Parameter(DEFAULT_PARAM_DESC, FilterGetAttributeAndParseArg.DEFAULT_PARAM, defValue, String.class ));
        return pl;
     }

    public void initialize(Element e) throws TestDefException {
        tag = XMLUtils.getAttributeOrChildText(e, TAG_PARAM );
        
        try {
        	count = Integer.parseInt(XMLUtils.getAttributeOrChildText(e, TAGN_PARAM ));
        }
        catch( Exception ex ) {
            count=1;
        }
        
        try {
        	// Any value starting with y or t (case-insensitive) counts as true; a missing value
        	// throws here and gives false.
        	String s = XMLUtils.getAttributeOrChildText(e, ISURL_PARAM ).toLowerCase();
        	if('y' == s.charAt(0) || 't' == s.charAt(0))
        		isurl = true;
        	else
        		isurl = false;
        }
        catch( Exception ex ) {
            isurl = false;
        }
        attrib = XMLUtils.getAttributeOrChildText(e, ATTRIB_PARAM );
        argkey = XMLUtils.getAttributeOrChildText(e, ARGKEY_PARAM );
        prop = XMLUtils.getAttributeOrChildText(e, "prop" );
        defValue = StrUtil.safeString(XMLUtils.getAttributeOrChildText(e, DEFAULT_PARAM ));
        // URL-encoding defaults to true when not given, although the field starts out false before
        // initialize.
        urlEncode = TestExec.convertStateBoolean(XMLUtils.getAttributeOrChildText(e, URLENCODE_PARAM ),true);
	    
        // argkey is required as well as tag, attrib and prop.
        if (StrUtil.isEmpty(tag) || StrUtil.isEmpty(attrib) || StrUtil.isEmpty(argkey)|| StrUtil.isEmpty(prop))
            throw new TestDefException(ModuleLegacy.resources.get("test.fgetattribparsearg.needstuff"), null );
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
     * get whether the value is a url
     * @return url flag
     */     
    public boolean getIsURL() {
        return isurl;
    }
   
    /**
     * set whether the value is a url
     * @param isurl url flag
     */     
    public void setIsURL(boolean isurl) {
        this.isurl = isurl;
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
     * get argkey 
     * @return argkey 
     */     
    public String getArgKey() {
        return argkey;
    }
   
    /**
     * set argkey
     * @param argkey argkey
     */     
    public void setArgKey(String argkey) {
        this.argkey = argkey;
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


    public boolean subPreFilter(TestExec ts) throws TestRunException {
      return false;
    }

    public boolean subPostFilter(TestExec ts) throws TestRunException {
        // Unlike FilterGetAttribute, this reads the last response itself, not the filtered value.
        Document doc = getLastResponseAsDocument( ts );
        // The attribute goes into prop with an empty default, so the parse below then reads prop
        // and writes its result back to the same property; running these two calls in the other
        // order would parse a stale value. defValue is applied only by the arg parser.
        FilterGetAttribute.executeParse(doc, ts, tag, count, attrib, prop, "", urlEncode );        
        return FilterArgParser.executeArgParser(ts, prop , isurl, argkey, prop, defValue);
    }

}
