package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Filter to parse out the text of a node
 */
@Filter(nameKey="com.obvelor.lisa.test.FilterGetChildText.name",
		descriptionKey = "com.obvelor.lisa.test.FilterGetChildText.description", 
		moduleKey = "com.obvelor.lisa.core.ModuleCore",
		category={"html", "html_favorites"},
		controller = "com.obvelor.lisa.editor.FilterController",
		editor = "com.obvelor.lisa.editor.DefaultFilterEditor")		 
public class FilterGetChildText extends FilterBaseImpl {
	private static final String TYPEMAP = ModuleLegacy.resources.get("test.fgettext.typeNameMsg");	
	private static Log logger = LogFactory.getLog("com.obvelor.lisa.test.FilterGetChildText");
	
	
        
	private String tags;  //node name
	private String props; //property name
	private String counts= "1"; //count
        
	/**
	 * public constructor
	 */
	public FilterGetChildText() {
		// Marked thread-safe; subPostFilter keeps per-run values in local variables only.
		this.setThreadSafe( true );
	}
	
	/**
	 * public constructor
	 * @param tag node name
	 * @param count occurrence of the node to use
	 * @param prop property name
	 */
	public FilterGetChildText( String tag, int count, String prop) {
		tags = tag;
		counts = String.valueOf(count);
		props = prop;
		this.setThreadSafe( true );
	}	

	/**
	 * public constructor
	 * @param tagsCsv node names
	 * @param countsCsv occurrences of the nodes to use
	 * @param propsCsv property names
	 */
	public FilterGetChildText( String tagsCsv, String countsCsv, String propsCsv) {
		tags = tagsCsv;
		counts = countsCsv;
		props = propsCsv;
		this.setThreadSafe( true );	
	}	
	
	public String getTypeName() {
		return TYPEMAP;
	}
    
	public ParameterList getParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(TAG_PARAM_DESC  , TAG_PARAM,  tags, TestExec.TAG_PARAM_TYPE ));
		pl.addParameter(new Parameter(TAGN_PARAM_DESC , TAGN_PARAM, counts ));
		pl.addParameter(new Parameter(PROP_PARAM_DESC , "prop", props, TestExec.PROPERTY_PARAM_TYPE ));
		return pl;
	}
	
	public void initialize(Element e) throws TestDefException {
		tags = XMLUtils.getAttributeOrChildText(e, TAG_PARAM );
        
		try {
			counts = XMLUtils.getAttributeOrChildText(e, TAGN_PARAM );
			if (counts == null)
				counts = "1";
		}
		catch( Exception ex ) {
			counts="1";
		}
		props = XMLUtils.getAttributeOrChildText(e, "prop" );
		if (tags == null || tags.length() == 0
				|| props == null || props.length() == 0)
			throw new TestDefException(ModuleLegacy.resources.get("test.fgettext.needstuff"), null );
	}
    
	/**
	 * get tag name
	 * @return tag name 
	 */     
	public String getTag() {
		return tags;
	}
   
	/**
	 * get property 
	 * @return property 
	 */     
	public String getProp() {
		return props;
	}
   
	
	/**
	 * get count for position 
	 * @return count 
	 */     
	public int getCount() {
		// Only the first entry of a comma list is reported; a non-numeric entry throws.
		String[] str = counts.split(",");
		return Integer.parseInt( str[0] );
	}

	public boolean subPreFilter(TestExec ts) throws TestRunException {
		return false;
	}

	public boolean subPostFilter(TestExec ts) throws TestRunException {
		Document doc = getValueToFilterAsDocument(ts);
		Element nd = null;
		Element nd2 = null;
		
		
		// tags, props and counts are parallel comma lists; "a,b" with "p1,p2" and "1,3" stores the
		// first a in p1 and the third b in p2.
		String[] tag = tags.split(",");
		String[] prop = props.split(",");
		String[] count = counts.split(",");
		// Lists of different lengths fail the step before any property is set.
		if(tag.length != prop.length || prop.length != count.length){

    		throw new TestRunException("the number of tags, properties or counts is not equal!", new IllegalArgumentException());
		}
		
		for(int j=0; j<tag.length ; j++){
			String tagName;
			String strNodeName;
			// A non-numeric count throws NumberFormatException here, outside the TestRunException
			// wrapping.
			int nCount = Integer.parseInt(count[j]);
			String strTag = tag[j];
			String strProps = prop[j];
			nd = null;
			
			// Each tag may hold properties that are expanded before matching.
			strTag = ts.parseInState( strTag );	
    		
			// All elements in document order, at any depth, not only children of the root.
			NodeList allNL = doc.getElementsByTagName("*");	//find all elements in the doc
			int nLen = allNL.getLength();
			strNodeName=null;
			tagName=null;
			
			
			for(int i=0;i<nLen;i++){    //find the element			
				
				nd2=(Element) allNL.item(i);
				strNodeName=(nd2.getNodeName() == null) ? null : nd2.getNodeName().trim();	

				// A tag without a prefix matches ns:tag by its local part; a tag with a prefix
				// must match the full name. Matching ignores case.
				if( ! strTag.contains(":")&& strNodeName.contains(":")){  //without a prefix in the tag, compare against the local part of the element name
					int index=strNodeName.trim().indexOf(":");
					tagName = strNodeName.trim().substring(index+1);  
				}else{
				tagName=strNodeName;	
				}
				
				if( tagName!=null && tagName.equalsIgnoreCase(strTag)){	
					// Counts down matches; a count of zero or below never reaches zero, so nothing
					// is found.
					if((--nCount)==0){
						nd=nd2;
						break; // found the node so stop looking
					}
				}				
			}

			if (nd == null) {  // if no corresponding tags is found
				// if it wasn't set, just set as empty
				ts.setStateValue( strProps, "" );
	            logger.info(ModuleLegacy.resources.get("test.fgettext.notenoughtags"));   	  				
			} else {     
                String v = StrUtil.safeString(XMLUtils.getChildText(nd));
                ts.setStateValue( strProps, v );
                if (logger.isDebugEnabled())
                    logger.debug("Parsed prop '"+strProps+"' to '"+v+"'");
            }
		}
		return false;
	}

}
