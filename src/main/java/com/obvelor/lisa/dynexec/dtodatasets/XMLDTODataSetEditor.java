/*
 * Adapts the generic DTO data set editor to XML files. It supplies a title from the resource
 * bundle, a file filter that accepts XML, HTML and properties files, and template generation.
 * Template generation is passed to XMLDTODataSet.generateTemplateXLS, which writes the template
 * for the chosen class with DTOXMLWriter.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.SimpleFileFilter;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;

public class XMLDTODataSetEditor extends DTODataSetEditor
{

   /**
    * fully qualified name of this class.
    */
   @NonNls  public static final String  CLASS = "com.obvelor.lisa.dynexec.dtodatasets.XMLDTODataSetEditor";

   /**
    * @see com.obvelor.lisa.dynexec.dtodatasets.DTODataSetEditor#getTitle()
    */
   @Override
   String getTitle()
   {

      return ModuleCore.resources.get("autogen.dynexec.dtodatasets.XMLDTODataSetEditor.str.0");
   }

   /**
    * @see com.obvelor.lisa.dynexec.dtodatasets.DTODataSetEditor#getFileFilter()
    */
   @Override
   SimpleFileFilter getFileFilter()
   {

      return SimpleFileFilter.xmlHtmlPropertiesFilter;
   }

   /**
    * @see com.obvelor.lisa.dynexec.dtodatasets.DTODataSetEditor#generateTemplate(java.io.OutputStream, java.lang.Class, boolean)
    */
   @Override
   void generateTemplate(OutputStream fos, Class cls2DTO, @SuppressWarnings("unused") boolean flattenChildProperties) throws IOException, IntrospectionException, IllegalAccessException, InvocationTargetException, InstantiationException
   {

      // The flattenChildProperties flag is ignored here, and the template is written straight to
      // the given stream.
      XMLDTODataSet.generateTemplateXLS(fos, cls2DTO);
   }

}
