package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectInfo;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.extensions.util.TestObjectUtil;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.XMLUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * TCWizardsXMLReader extracts entities from an XML file
 * given element and type
 */
public class TCWizardsXMLReader
	{

	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.TCXMLReader");

    @NonNls public static final String ELEMENT_ASSERT = "assert";
    @NonNls public static final String TYPE_HTTP   = "html";
    @NonNls public static final String TYPE_JDBC   = "jdbc";
    @NonNls public static final String TYPE_XML    = "xml";
    @NonNls public static final String TYPE_JSON   = "json";
    @NonNls public static final String TYPE_VSE    = "vse";
    @NonNls public static final String TYPE_OTHER  = "other";
    @NonNls public static final String TYPE_MOBILE = "mobile";
    @NonNls public static final String TYPE_WEB20  = "web20";
    @NonNls private static String XML_FILE_NAME    = "wizards.xml";    
    @NonNls private static String XML_VAR_WIZARD   = "Wizard";
    @NonNls private static String XML_VAR_ENTRY    = "Entry";
    @NonNls private static String XML_VAR_NAME     = "Name";
    @NonNls private static String XML_VAR_HELP     = "Help";
    @NonNls private static String XML_VAR_TYPE     = "Type";
    @NonNls private static String ATTRIBUTE_ELEMENT = "element";
    @NonNls private static String ATTRIBUTE_TYPE = "type";
    @NonNls private static String TYPE_ANY = "anyType";
    
    /**
     * Loaded once and shared by both lookup paths; the file path passed on later calls is ignored.
     * If loading fails, doc stays null, so the next call tries again.
     */
    private static Document doc = null;

	//get FullTypeExplain entities from wizards.xml file by step type and step element attributes.
  //For example: Wizard element="assert" type="xml" contains Entry entities: assert/xml 
  private static List getFTExplainEntities(String fName
                                             , String name
                                             , String type)
      {
      if ((null == fName)||(null == name)||(null == type))
    	  return null;

      try
	      {
    	  if (doc == null)
	    	  {
	    	  cat.debug( "opening "+fName);
	    	  doc = XMLUtils.openXMLDoc(fName);  
	    	  cat.debug( "XML " + fName + "  loaded successfully");
	    	  }
	      // get a reference on root element
	      Element root = doc.getDocumentElement();
	      // load wizard nodes
	      List lstWizard = XMLUtils.getChildNodeList( root, XML_VAR_WIZARD, true);
	      if (null == lstWizard)
	          return null;
	      //find the first XML_VAR_WIZARD node whose attributes match name and type
	      for (int i = 0; i < lstWizard.size(); i++)
	          {
	          Node wizard = (Node) lstWizard.get(i);
	          if (containAttributes(wizard,name, type))
	              {
	              return XMLUtils.getChildNodeList((Element) wizard, XML_VAR_ENTRY, true);
	              }
	          }
	      return null;
          }
      catch (FileNotFoundException e)
          {
          cat.debug(e.getMessage(), e);
          return null;
          }
      catch (IOException e)
          {
          cat.debug(e.getMessage(), e);
          return null;
          }
      catch (SAXException e)
          {
          cat.debug(e.getMessage(), e);
          return null;
          }
      }
	
	/**
	 * Gets FullTypeExplain details for input step Along with types. 
	 * 
	 * @param name the wizard element name
	 * @return Map containing a list of FullTypeExplain details on input step 
	 * with step type as a key. Map will not be <code>null</code>, but may be
	 * empty.
	 */
    public static Map<String, List<FullTypeExplain>> getFTExplainDetailsForElement(String name)
	{
		if (name == null)
		{
			cat.error("No name specified to getFTExplainDetailsForElement()");
			return Collections.emptyMap();
		}

		String fPath = Environment.getLisaHomeFile(XML_FILE_NAME);

		if (fPath == null)
		{
			cat.error("Unable to read XML file " + XML_FILE_NAME);
			return Collections.emptyMap();
		}

		Map<String, List<Node>> mapFTEntities = getFTExplainEntitiesForElement(fPath, name);
		// step not in list -> return
		if ((null == mapFTEntities)||(mapFTEntities.size() == 0))
		{
			return Collections.emptyMap();
		}
		return getFTExplainDetails(mapFTEntities);
	}


    //Get FullTypeExplain entities from xml file for input element and return map of entity list
    // with type as a key
    private static Map<String, List<Node>> getFTExplainEntitiesForElement(String fName, String name)
    {
      if ((null == fName)||(null == name))
    	  return null;

      try
	      {
	      if (doc == null){
	    	  cat.debug( "opening "+fName);
	    	  doc = XMLUtils.openXMLDoc(fName);  
	    	  cat.debug( "XML " + fName + "  loaded successfully");
	      }
	      
	      Element root = doc.getDocumentElement();
	      //get all nodes with name Wizard as list
	      List lstWizard = XMLUtils.getChildNodeList( root, XML_VAR_WIZARD, true);
         //null return
	     if (null == lstWizard)
	          return null;
         //LinkedHashMap is used to maintain the element type order in list
	      Map<String, List<Node>> wizMap = new LinkedHashMap<String, List<Node>>();
	      //get all nodes with name XML_VAR_WIZARD, attributes as element attribute name only
	      for (int i = 0; i < lstWizard.size(); i++)
		  {
		  Node wizard = (Node) lstWizard.get(i);
		  NamedNodeMap attrs = wizard.getAttributes();
		  boolean flgName = false;
		  if (attrs.getNamedItem(ATTRIBUTE_ELEMENT).getNodeValue().equals(name) )
		      {
			String typeAttrValue = attrs.getNamedItem(ATTRIBUTE_TYPE).getNodeValue();
              // if map key(type) does not exist yet, store entries in a new list
			  if (!wizMap.containsKey(typeAttrValue) )
				  {
				  List<Node> nodeList = new ArrayList<Node>();
				  nodeList.addAll(XMLUtils.getChildNodeList((Element) wizard, XML_VAR_ENTRY, true));
				  wizMap.put(typeAttrValue, nodeList);
				  
				  }
			  else
				  {
				 // type already in map, just append new entries to existing list 
				  List<Node> nodeList = wizMap.get(typeAttrValue);
				  nodeList.addAll(XMLUtils.getChildNodeList((Element) wizard, XML_VAR_ENTRY, true));
				  }
		      }
		  //Wizard Element search ends here
		  }
          return wizMap;
          }
      //exception handling
      catch (FileNotFoundException e)
          {
          cat.debug(e.getMessage(), e);
          }
      catch (IOException e)
          {
          cat.debug(e.getMessage(), e);
          }
      catch (SAXException e)
          {
          cat.debug(e.getMessage(), e);
          }
      return null;
      
      }
    
    /**
     * Gets a map of FullTypeExplain details for input list of FullTypeExplain entities
     * @param mapFTEntities map with type as key and list nodes of corresponding key list.
     * @throws NullPointerException if mapFTEntities is <code>null</code>.
     * @return map with type as key and list of FullTypeExplain details of corresponding list of nodes
     */
    private static Map<String, List<FullTypeExplain>> getFTExplainDetails(Map<String, List<Node>> mapFTEntities)
    {
    	Map<String, List<FullTypeExplain>> map = new LinkedHashMap<String, List<FullTypeExplain>>();
         // fetch set of keys
        Set<String> typeKeys = mapFTEntities.keySet();
        for ( String typeKey : typeKeys )
            {
            //put FullTypeExplain details for input list of Nodes 
            map.put(typeKey, getFTExplainDetails(mapFTEntities.get(typeKey)));
            }
        return map;
    }

    public static List<FullTypeExplain> getFTExplainDetails(String name, String type)
	{
    	String fPath = Environment.getLisaHomeFile(XML_FILE_NAME);
    	
		if ((null != fPath)&&
		    (null != name)&&
		    (null != type) )
			{
			List lstFTEntity = getFTExplainEntities(fPath, name, type); //get FullTypeExplain entities from wizards.xml file by step type and step element attributes
			// step not in list -> return
			if (null == lstFTEntity)
				return Collections.emptyList();
	
			return getFTExplainDetails(lstFTEntity);
			}
		else
			{
			cat.error("Unable to load FTE Details");
			return Collections.emptyList();
			}
		}

    
	/**
	 * Turns Entry nodes into FullTypeExplain objects. Returns null, not an empty list, for null or
	 * empty input. Name, Type and Help that are absent keep the "***Missing***" placeholder, and a
	 * present but empty element throws NullPointerException, because its first child is null.
	 */
	public static List<FullTypeExplain> getFTExplainDetails(List<Node> lstEntities)
		{
		if ((null != lstEntities)&&(lstEntities.size() > 0))
            {
            List<FullTypeExplain> lstFTExplains = new ArrayList<FullTypeExplain>();
            for ( Object lstEntity : lstEntities )
                {
                String   name = "***Missing***";
                String   type = "***Missing***";
                String   help = "***Missing***";
                TestObjectStatus status = TestObjectStatus.ACTIVE;
                Node entity = (Node) lstEntity;
                NodeList childEntity = entity.getChildNodes();
                if (null == childEntity)
                    return null;
                //get fullTypeExplain entities(name, type etc values) list
                for (int child = 0; child < childEntity.getLength(); child++)
                    {
                    Node node = childEntity.item(child);//get child node
                    if (node.getNodeName().equals(XML_VAR_NAME))
                        {
                        Text textNode = (Text) node.getFirstChild();
                        name = textNode.getNodeValue();//replaced below by the TestObjectInfo name if one resolves
                        }
                    else if (node.getNodeName().equals(XML_VAR_TYPE))
                        {
                        Text textNode = (Text) node.getFirstChild();
                        type = textNode.getNodeValue();
                        }
                    else if (node.getNodeName().equals(XML_VAR_HELP))
                        {
                        Text textNode = (Text) node.getFirstChild();
                        help = textNode.getNodeValue();
                        }
                    }
                // When the Type names a class with annotation info, its localized name and
                // description replace the XML Name and Help, and its status replaces ACTIVE.
                if ( type != null )
                	{
                    TestObjectInfo tei = TestObjectUtil.getTestObjectInfo(type);
                    if ( null != tei )
                    	{
                        name = Resources.get(tei.getModuleKey(),
                                             tei.getNameKey());
                        help = Resources.get(tei.getModuleKey(),
                                             tei.getDescriptionKey());
                        status = tei.getStatus();
                    	}
                	}
                // The three fields start as non-null placeholders and are only set from text
                // nodes, so in practice every entry is kept.
                if ((null != name)&&
                    (null != type)&&
                    (null != help))
                    {
                    FullTypeExplain ftExplain = new FullTypeExplain( name,
                                                                    type,
                                                                    help, status);
                    lstFTExplains.add(ftExplain);
                    }
                }
            return lstFTExplains;
            }
        else
            {
            return null;
            }
		}
    /**
     * Determine if a node has an attribute with value name and an attribute
     * with value type.
     *
     * @param type may be "anyType" if you don't want to enforce types
     */
    public static boolean containAttributes(Node node, String name, String type)
    {
        if ((null == node)||(null == name)||(null == type))
            return false;
        boolean flgName = false;
        boolean flgType = false;
        if (node.hasAttributes() == true)
            {
            NamedNodeMap attrs = node.getAttributes();
            Node attrNode;
            for (int j = 0; j < attrs.getLength(); ++j)
                {
                attrNode = attrs.item(j);
                if (attrNode.getNodeValue().equals(name))
                    flgName = true;
                if ( type.equals(TYPE_ANY) || attrNode.getNodeValue().equals(type) )
                    flgType = true;
                }
            }
        if ((true == flgName)&&(true == flgType))
            return true;
        else
            return false;
    }
    //prints the entries of the assert element
	@NonNls
	public static void main(String[] args)
		{
		Map<String,List<FullTypeExplain>> map = TCWizardsXMLReader.getFTExplainDetailsForElement(ELEMENT_ASSERT);
		Set<String> typeKeys = map.keySet();
		for(String typeKey : typeKeys )
		{
			System.out.println("Entries for type: "  + typeKey );
			List<FullTypeExplain> list = map.get(typeKey);
			for(FullTypeExplain fullTypeExplain : list)
			{
				System.out.println("   " + fullTypeExplain.getOneLiner());
			}
		}
		}



	
	}
