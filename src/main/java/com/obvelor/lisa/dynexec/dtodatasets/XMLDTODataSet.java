/*
 * Supplies test records by reading objects one after another from an XML file through an XStream
 * object input stream. The file location and DTO class name come either from a dataset XML element
 * or from a parameter list, and verify rejects the setup if either one, or the dataset name, is
 * missing. getRecord chooses between the random path and the sequential path. The sequential path
 * opens the file on first use and reads one object per call. At the end of the file it either
 * stops or reopens the file and starts over. The fields doc, in and nextRow hold the reading
 * position shared between these calls.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomReader;

import java.beans.IntrospectionException;
import java.io.EOFException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLDTODataSet extends DataSetImpl {

   @NonNls  public static final String LOCATION = "location";
   @NonNls  public static final String DTOCLASS = "dto";
   private String     dtoClass;
   private String     loc;
   private int nextRow = 0;

   private Document   doc;
   private ObjectInputStream in;

   public XMLDTODataSet() throws RemoteException {
      super();
   }

   public String getTypeName() {
      return ModuleLegacy.resources.get("test.dtoxml.typeNameMsg");
   }

   public ParameterList getParameters() throws RemoteException {
      ParameterList p = super.getParameters();
      p.addParameter(new Parameter(ModuleLegacy.resources.get("test.dtoxml.fileparam"), LOCATION, StrUtil.safeString(loc), InputStream.class));
      p.addParameter(new Parameter(ModuleLegacy.resources.get("test.dtoxml.dtoclass"), DTOCLASS, StrUtil.safeString(dtoClass), Class.class));
      return p;
   }

   public void setLocation(String loc) {
      this.loc = loc;
   }

   public String getLocation() {
      return loc;
   }

   public String getDtoClass() {
      return dtoClass;
   }

   public void setDtoClass(String dtoClass) {
      this.dtoClass = dtoClass;
   }

   private void openLocation() throws TestRunException {
      try {
         // loc is first resolved through lookupLisaPropsValue, and the result is the path handed
         // to openXMLDoc.
         String file = com.obvelor.lisa.test.TestExec.lookupLisaPropsValue(loc);
         doc = XMLUtils.openXMLDoc(file, false);
         XStream xstream = new XStream();
         DomReader dr = new DomReader(doc);
         in = xstream.createObjectInputStream(dr);
         // Resetting the counter here makes row numbers start again at 1 after the file is
         // reopened at the end.
         nextRow = 0;
      } catch (Exception ex) {
         throw new TestRunException(ModuleLegacy.resources.get("test.dtoxml.initprop") + loc, ex);
      }
   }
   
   /**
    * An EOFException is turned into null to mark the end of the records. Any other read failure
    * becomes a TestRunException carrying the location, the DTO class and the cause's message.
    */
   private Object nextRecord() throws TestRunException
   {
      try {
         return in.readObject();
      } catch(java.io.EOFException eof) {
         // end of the records
         return null;
      } catch (Exception ex) {
         throw new TestRunException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.XMLDTODataSet.str.0", loc, dtoClass, ex.getMessage()), ex);
      }
   }

   /**
    * Synchronized so that concurrent callers cannot interleave reads on the shared stream and row
    * counter.
    */
   public synchronized Map<String, ?> getRecord(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException {
      if (isRandom()) {
         return getRandomRecord(testState);
      } else {
         return getNextRecord(testState);
      }
   }

   protected Map<String, ?> getNextRecord(Map<Serializable, Serializable> testState) throws TestRunException, java.rmi.RemoteException {
      // A null doc means the file has not been opened yet, so the first call opens it lazily.
      if (doc == null) {
         openLocation();
      }
      Object nextObj = nextRecord();
      // At the end of the file, a non-null at-end setting stops the data set by returning null.
      // Otherwise the file is reopened and its first record is read again. If the file holds no
      // records at all, nextObj is still null after the reopen and is stored as null.
      if (nextObj == null) {
         if (this.getAtend() != null)
            return null;
         openLocation();
         nextObj = nextRecord();
      }
      Map<String, Object> newState = new HashMap<String, Object>();
      newState.put(this.getName(), nextObj);
      // Row numbers are 1-based. For example, a data set named d puts the object under d and "1"
      // under d_RowNum on its first call, and after a wrap-around it shows "1" again.
      newState.put(this.getName() + "_RowNum", String.valueOf(nextRow + 1));
      nextRow++;
      return newState;
   }

   public void initialize(Element dataset, @SuppressWarnings("rawtypes") Map tcProps) throws TestDefException {
      setLocation(XMLUtils.findChildGetItsText(dataset, LOCATION));
      setDtoClass(XMLUtils.findChildGetItsText(dataset, DTOCLASS));
      verify();
   }

   public void initialize(ParameterList pl, TestExec ts) throws TestDefException {
      setLocation(ts.parseInState(pl.getParameterValue(LOCATION)));
      setDtoClass(ts.parseInState(pl.getParameterValue(DTOCLASS)));
      verify();
   }

   /**
    * Throws if the name, the location or the DTO class is unset.
    */
   private synchronized void verify() throws TestDefException {
      if (name == null || getLocation() == null || getDtoClass() == null)
         throw new TestDefException(name, ModuleLegacy.resources.get("test.dtoxml.needstuff"), null);
   }

   /**
    * Reading a record opens the file and advances the sequential position as a side effect.
    */
   public void validateData(Map<Serializable, Serializable> testState) throws java.rmi.RemoteException, TestRunException {
      getRecord(testState);
   }

   public static void generateTemplateXLS(OutputStream os, Class class2DTO) throws IntrospectionException, IllegalAccessException, InvocationTargetException, InstantiationException {
      
      // Despite the method name, the template is written by DTOXMLWriter.
      DTOXMLWriter xmlWriter = new DTOXMLWriter();
      xmlWriter.generate(os, class2DTO);
      
   }


}
