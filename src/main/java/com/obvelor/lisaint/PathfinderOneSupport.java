/*
 * Pulls a serialized Integrator out of a step's response, whatever carried it.
 * getPF1IntegratorFromResponse routes by the response's shape. A DynObject wrapping a JMS Message
 * is read from a LISAINT2 string property, and any other DynObject is asked reflectively for
 * getLisaIntegrator. Anything else is read from a data wrapper or scanned as text for LISAINT
 * (Base64 XML) or LISAINT2 (Base64 of zlib-compressed XML). Lookup failures are logged at debug or
 * info and reported as a null result.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.helpers.ESBHelper;
import com.obvelor.lisa.core.helpers.esb.IDataWrapperBase;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.lang.reflect.Method;

import javax.jms.Message;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Category;

public class PathfinderOneSupport implements Serializable {

  private static final ESBHelper ESB_HELPER = ModuleUtils.getModuleHelper(ESBHelper.class);

  private static final String lisaIntOpenTag = "<LISAINT>";
  @NonNls
  private static final String lisaIntCloseTag = "</LISAINT>";
  @NonNls
  private static final String lisaInt2OpenTag = "<LISAINT2>";
  @NonNls
  private static final String lisaInt2CloseTag = "</LISAINT2>";


  /**
   * Returns null when no integrator is found or a step fails. The DynObject value is unwrapped
   * here only to choose the JMS branch; getIntegrator receives the original response and unwraps
   * it again.
   */
  public static Integrator getPF1IntegratorFromResponse(Object response) {

    Integrator intg = null;
    if (response instanceof DynObject) {

      Object dynObjResp= null;
      try {
        // get the actual value
        dynObjResp= ((DynObject) response).getValue();
      }
      catch (Exception exp) {
        cat.debug("Couldn't getValue()", exp);
      }

      // if we're working on a jms call
      if (dynObjResp instanceof Message) {

        Message message = (Message) dynObjResp;

        // The JMS property name is the LISAINT2 tag with its angle brackets stripped, so the text
        // markers and the property name share one constant.
        String tag = lisaInt2OpenTag.substring(1, lisaInt2OpenTag.length() - 1);    // LISAINT2

        try {
          if (message.propertyExists(tag)) {
            String encodedCompressedXML = message.getStringProperty(tag);
            intg = getIntegratorFromLisaInt2Encoded(encodedCompressedXML);
          }
        }
        catch (Exception jmsExp) {
          cat.debug("Couldn't extract for jms", jmsExp);
        }
      }
      else {
        intg = getIntegrator(response);
      }
    }
    else {
      intg = getBase64EncIntForLastResponse(response);  //  try hand offs
    }
    return intg;
  }

  /**
   * Accepts a DynObject, which it unwraps, or the raw value, then looks for a public no-argument
   * getLisaIntegrator method that returns the XML text. A missing method, a thrown exception or a
   * non-String result all end in null.
   */
  private static Integrator getIntegrator(Object o) {
    if (o == null) {
      cat.debug("Got null response.");
      return null;
    }
    if (o instanceof DynObject) {
      DynObject d = (DynObject) o;

      o= null;
      try { o= d.getValue(); } catch (Throwable tw) { cat.debug("Couldn't getValue()", tw); }

      if (o == null) {
        cat.debug("Dynobject return null, cannot process Integrator on null");
        return null;
      }
    }
    Method m;

    try {
      m= o.getClass().getMethod("getLisaIntegrator");
    }
    catch (NoSuchMethodException nse) { m= null; }

    if (m == null) {
      cat.debug("Object returned does not contain an Integrator");
      return null;
    }

    String s;
    try { s= (String) m.invoke(o); } catch (Throwable e) { s= null; }
    if (s == null) {
      cat.info("Object supports LisaIntegrator, but returned a null/exception for the Integrator");
      return null;
    }

    try {
      return Integrator.fromXML(s);
    }
    catch (Exception e) {
      cat.info("Error reading Integrator: "+e.getMessage(), e);
      return null;
    }
  }


  /**
   * Determines whether the response contents contain a BASE64 encoded
   * lisa integrator (LISAINT, or LISAINT2 once a LISAINT open tag is present).
   */
  public static boolean doesRespHaveLisaIntegrator(String resp) {
    cat.debug("Looking for LISAINT tag");
    // Only the first open tag and the first close tag are compared, and the close must come after
    // the open: open at 10 and close at 40 passes, close at 5 fails.
    int s = resp.indexOf(lisaIntOpenTag);
    if (s == -1) return false;
    int e = resp.indexOf(lisaIntCloseTag);
    return ((e > -1) && (e > s)) || (doesRespHaveLisaIntegratorV2(resp));
  }

  private static boolean doesRespHaveLisaIntegratorV2(String resp) {
    cat.debug("Looking for LISAINT2 tag");
    int s = resp.indexOf(lisaInt2OpenTag);
    if (s == -1) return false;
    int e = resp.indexOf(lisaInt2CloseTag);
    return ((e > -1) && (e > s));
  }

  /**
   * Data wrappers hand over the compressed LISAINT2 value directly. Anything else is turned into a
   * string and searched for a LISAINT pair first, then a LISAINT2 pair. Any Throwable from
   * decoding or parsing is logged at info and yields null.
   */
  private static Integrator getBase64EncIntForLastResponse(Object rsp) {
    Integrator si = null;

    try {
      // try the partner mock stuff - only LISAINTs on response
      if (rsp instanceof IDataWrapperBase) {
        IDataWrapperBase idw = (IDataWrapperBase) rsp;
        String encodedCompressedXML = idw.getLISAIntCompressedEncodedValue();
        if (!StrUtil.isEmpty(encodedCompressedXML)) {
          si = getIntegratorFromLisaInt2Encoded(encodedCompressedXML);
        }
      }
      else {
        String wholeResp = StrUtil.safeString(rsp);

        // http & soap using base64 encoded
        if (doesRespHaveLisaIntegrator(wholeResp)) {
          int s = wholeResp.indexOf(lisaIntOpenTag);
          int e = wholeResp.indexOf(lisaIntCloseTag);
          // The payload is the text between the end of the first open tag and the first close tag,
          // e.g. <LISAINT>abc</LISAINT> gives abc.
          String encXML = wholeResp.substring(s + lisaIntOpenTag.length(), e);

          byte[] xmlBytes = Base64.decodeBase64(encXML.getBytes());
          // The decoded bytes become text in the platform default charset before being parsed as
          // XML.
          String xml = new String(xmlBytes);
          si = Integrator.fromXML(xml);
        }
        else if (doesRespHaveLisaIntegratorV2(wholeResp)) {
          int s = wholeResp.indexOf(lisaInt2OpenTag);
          int e = wholeResp.indexOf(lisaInt2CloseTag);
          String base64 = wholeResp.substring(s + lisaInt2OpenTag.length(), e);
          si = getIntegratorFromLisaInt2Encoded(base64);
        }
      }
      if (si == null && cat.isDebugEnabled()) {
        cat.debug("Response does not have LISA Integrator");
      }
      return si;
    }
    catch (Throwable tw) {
      cat.info("Error reading LISA Integrator response", tw);
      return null;
    }
  }

  private static final long serialVersionUID = 3298172743913447843L;


  /**
   * Shared LISAINT2 decoder for JMS properties, data wrappers and text responses: Base64 decode,
   * zlib inflate to XML, then parse. Errors propagate to the caller's catch.
   */
  private static Integrator getIntegratorFromLisaInt2Encoded(String string) throws Exception {
    cat.debug("Decoding LISAINT2 tag");

    byte[] compressedXMLBytes = Base64.decodeBase64(string.getBytes());
    String xml = StrUtil.decompressZlib(compressedXMLBytes);
    return Integrator.fromXML(xml);
  }

  /**
   * Declared last but read only inside methods, so it is set by the time any method logs. It logs
   * under the servlet integrator's category, not this class's name.
   */
  private static Category cat = Category.getInstance("com.obvelor.lisaint.servlet.LSServletIntegrator");

}
