/*
 * Takes a snapshot of one Axis client call after it has run and keeps it for later reading: HTTP
 * headers, response code, target URL, request and response SOAP text, cookies, attachments and
 * transaction statistics. All the work happens in the constructor, which reads properties and
 * messages from the call's MessageContext. It serializes the request, then chooses whether the
 * response text comes from the response message or from a supplied AxisFault. Next it parses the
 * two cookie properties and copies request and response attachments into AttachmentData lists. The
 * getters only return the stored fields, and for a null call they return the field defaults.
 */
package com.obvelor.lisa.dynexec.axis;

import com.obvelor.lisa.history.CommTransStats;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPPart;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.client.Call;
import org.apache.axis.encoding.SerializationContext;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.utils.IOUtils;
import org.apache.axis.utils.Messages;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wrapper axis call for obtaining debugging information
 * without knowing axis
 */
public class CallWrapper {
    private static final Log log = LogFactory.getLog(CallWrapper.class.getName());
    
    // store the data that we want copied out
    private String requestHeaders="";
    private String responseHeaders="";
    /**
     * Stays -1 when the call is null or the context holds no "HTTPResponseCode" value.
     */
    private int responseCode=-1;
    private Map responseHeadersMap;
    /**
     * Cookie name-to-value pairs parsed from the context's "Cookie" property; cookies2 gets the
     * same from "Cookie2".
     */
    private Map cookies=new HashMap();
    private Map cookies2=new HashMap();
    // request we sent to axis
    private String prettyRequest;
    // response axis returned
    private String prettyResponse;
    boolean callWasNull=false;
    private String url;
    /**
     * Both attachment lists stay null for a null call; when the request is treated as the
     * response, both fields refer to the same list instance.
     */
    private List<AttachmentData> attachmentResponses;
    private List<AttachmentData> attachmentRequests;
    private AxisFault theFault;
    private CommTransStats cts;

    public CallWrapper(Call c,boolean requestIsResponse,TestExec ts) throws AxisFault 
    {
        // Passing no fault means the response text is taken from the response message, falling
        // back to a serialized error only if that fails.
        this(c,requestIsResponse,ts,null);
    }
    
    public CallWrapper(Call c,boolean requestIsResponse,TestExec ts,AxisFault theFault) throws AxisFault 
    {
        // With a null call only theFault and callWasNull are set, and every other field keeps its
        // initializer value.
        this.theFault=theFault;
        callWasNull = (c==null);
        if (c!=null)
        {
            // With a TestExec the flag is read from test state with default false; otherwise it
            // comes from the global "lisa.ws.call.xml.format" property with default "true", and an
            // unparsable value gives false.
            boolean shouldPrettyPrint= (ts != null) ? 
                ts.getStateBoolean("lisa.ws.call.xml.format", false) :
                StrUtil.safeBooleanValue(Environment.lisaProps.getProperty("lisa.ws.call.xml.format", "true"), false);
            MessageContext mc=c.getMessageContext();
            // These assignments overwrite the empty-string initializers with whatever getProperty
            // returns, null included.
            requestHeaders=(String)mc.getProperty("HTTPSentHeaders");
            responseHeaders=(String)mc.getProperty("HTTPResponseHeadersStr");
            responseHeadersMap=(Map) mc.getProperty("HTTPResponseHeadersMap");
            Integer code=(Integer)mc.getProperty("HTTPResponseCode");
            // A missing code becomes -1; an Integer 500 becomes 500.
            responseCode=(code==null)?-1:code.intValue();
            url=mc.getStrProp("transport.url");
            Message req=mc.getRequestMessage();
            Object ctStats=mc.getProperty("lisa.ws.ctStats");
            // The instanceof test keeps only a CommTransStats; any other value leaves cts null.
            if (ctStats!=null && ctStats instanceof CommTransStats)
                cts=(CommTransStats)ctStats;
            try {
                if (req!=null) {
                    try {
                        // Pretty-printing can run out of memory on large messages, so the
                        // OutOfMemoryError handler stores the unformatted text instead.
                        if (shouldPrettyPrint)
                            prettyRequest=XMLUtils.xmlPrettyFormatter(StrUtil.safeString(req.getSOAPPartAsString()));
                        else
                            prettyRequest=req.getSOAPPartAsString();
                    } catch (OutOfMemoryError e) {
                        prettyRequest=req.getSOAPPartAsString();
                    }
                }
                else prettyRequest="";
            } catch (AxisFault axisFault) {
                // If the request cannot be serialized, the fault's own text is stored as the
                // request so callers still see what went wrong.
                try {
                    if (shouldPrettyPrint)
                        prettyRequest=XMLUtils.xmlPrettyFormatter(StrUtil.safeString(axisFault.toString()));
                    else
                        prettyRequest=axisFault.toString();
                } catch (OutOfMemoryError e) {
                    prettyRequest=axisFault.toString();
                }
                log.error("Unable to create request xml", axisFault);
            }
            // Set to true when the supplied fault equals the fault already held in the response
            // message; the response message is then serialized as it is rather than the fault
            // being rebuilt.
            boolean faultIsFault=false;
            Message res=mc.getResponseMessage();
            // ignore or copy the fault if a fault had occured
            if (res!=null && theFault!=null) {
                javax.xml.soap.SOAPPart sp = res.getSOAPPart();
                // Only Axis's own SOAPPart exposes getCurrentForm; any other implementation leaves
                // faultIsFault false.
                if(sp instanceof org.apache.axis.SOAPPart){
                    org.apache.axis.SOAPPart soapPart = (org.apache.axis.SOAPPart) sp;
                    // form 6: the message is held as a fault; form 3: as a parsed envelope
                    if (soapPart.getCurrentForm()==6) {
                        faultIsFault=theFault.equals(soapPart.getCurrentMessage());
                    }
                    else if (soapPart.getCurrentForm()==3) {
                        SOAPEnvelope resEnv = res.getSOAPEnvelope();
                        // In the parsed-envelope form a fault can only be recognized when it is
                        // the first body element.
                        SOAPBodyElement respBody = resEnv.getFirstBody();
                        if(respBody instanceof SOAPFault){
                            SOAPFault soapFault = (SOAPFault) respBody;
                            faultIsFault=theFault.equals(soapFault.getFault());
                        }
                    }
                }
            }
            String tmpResponse="";
            // Either no fault was given or the fault matches the response message, so the response
            // message supplies the text.
            if (theFault==null || faultIsFault) {
                try {
                    if (res!=null)
                        tmpResponse=res.getSOAPPartAsString();
                    
                } catch (AxisFault axisFault) {
                    // This fallback is used only when no fault was supplied; if the fault matched
                    // the message, tmpResponse stays empty after a serialization failure.
                    if (theFault==null) {
                        try {
                            StringWriter sw2 = new StringWriter();
                            axisFault.output(new SerializationContext(sw2,c.getMessageContext()));
                            tmpResponse=sw2.toString();
                        } catch (Exception e) {
                            tmpResponse=axisFault.dumpToString();
                        }
                    }
                    log.error("Unable to create response xml", axisFault);
                }
            } else {
                try {
                    StringWriter sw = new StringWriter();
                    if (res!=null) {
                        try {
                            // Adds the response envelope to the supplied fault's details before
                            // output, which changes the caller's AxisFault object; a failure is
                            // only logged and output goes ahead.
                            theFault.addFaultDetail(res.getSOAPEnvelope());
                        }
                        catch (AxisFault af) {
                            log.error("Unable to load SOAP Envelope", af);
                        }
                    }
                    // Any exception while writing the fault XML falls back to the fault's plain
                    // text dump.
                    theFault.output(new SerializationContext(sw,c.getMessageContext()));
                    tmpResponse=sw.toString();
                } catch(Exception e) {
                    tmpResponse=theFault.dumpToString();
                }
            }
            try {
                if (shouldPrettyPrint)
                    prettyResponse=XMLUtils.xmlPrettyFormatter(StrUtil.safeString(tmpResponse));
                else
                    prettyResponse=tmpResponse;
            }
            catch (OutOfMemoryError e) {
                prettyResponse=tmpResponse;
            }
            // Cookies are parsed before attachments, so a cookie parsing error stops construction
            // before the attachment lists are built.
            parseCookies(cookies, c.getMessageContext().getProperty("Cookie"));      
            parseCookies(cookies2, c.getMessageContext().getProperty("Cookie2")); 
            // An AxisFault raised while collecting attachments propagates out of the constructor.
            processAttachments(c,requestIsResponse);
            if (requestIsResponse) {
                // Example: if the response text is null or empty and the request text is "<a/>",
                // the response also becomes "<a/>".
                if (prettyResponse==null || prettyResponse.length()==0)
                    prettyResponse=prettyRequest;
            }
        }
    }

    /**
     * @param cookiesMap map receiving the parsed cookies
     * @param o a cookie string or an array of cookie strings
     */
    private void parseCookies(Map cookiesMap, Object o) {
    	// A String[] is parsed element by element; any other non-null value is cast to String, and
    	// null is ignored.
    	if(o!=null){
    		if(o instanceof String[]){
    			String[] cs=(String[])o;
    			for (int i = 0; i < cs.length; i++) {
    				String c=cs[i];
    				parseCookie(cookiesMap, c);
    			}
    		}
    		else{
    			String c=(String)o;
    			parseCookie(cookiesMap, c);
    		}
    	}
	}

	private void parseCookie(Map cookiesMap, String c) {
		// The split happens at the first '=' only, so "ID=ab=c" stores key "ID" with value "ab=c",
		// and "x=1; Path=/" stores "x" with "1; Path=/". The name is trimmed but the value is not,
		// a repeated name overwrites the earlier value, and text with no '=' is logged and
		// skipped.
		String[] strings=c.split("=", 2);
		if (strings.length == 2)
			cookiesMap.put(strings[0].trim(), strings[1]);
		else
			log.warn("Unable to parse cookie : " + c);
	}

	/**
     * @param c
     */
    private void processAttachments(Call c,boolean requestIsResponse) throws AxisFault {
        // Both lists are created fresh before filling, so each is non-empty only if attachments
        // were found.
        attachmentResponses=new ArrayList();
        attachmentRequests=new ArrayList();
        if (c.getMessageContext().getRequestMessage()!=null) {
            if (c.getMessageContext().getRequestMessage().getAttachmentsImpl()!=null)
                processAttachments(attachmentRequests, c.getMessageContext().getRequestMessage().getAttachmentsImpl().getAttachments());
        }
        // When the request is treated as the response, the response list is the request list
        // itself, not a copy.
        if (!requestIsResponse) {
            if (c.getResponseMessage()!=null) { 
                if (c.getResponseMessage().getAttachmentsImpl()!=null)
                    processAttachments(attachmentResponses, c.getResponseMessage().getAttachmentsImpl().getAttachments());
            }
        }
        else
            attachmentResponses=attachmentRequests;  
    }

    /**
     * Reads each attachment by the data source's own content type. GIF and JPEG keep the data
     * source stream, "text/xml" is read into a String, and anything else falls back to the part's
     * getContent(). Only InputStream and String content is stored, and a SOAPException is logged
     * per attachment so the loop moves on to the next part.
     */
    private void processAttachments_old(List<AttachmentData> results, Collection attachments) {
        if(attachments != null) 
        { 
            for (Iterator iter = attachments.iterator(); iter.hasNext();)
            {
                AttachmentPart ap = (AttachmentPart) iter.next();
                String contentId=ap.getContentId();
                try
                {
                    Object content = null;
                    String contentType = ap.getContentType();

                    //If it's an image we should get an input stream
                    //otherwise treat it as a string
								
                    DataHandler dataHandler = ap.getDataHandler();
                    DataSource ds = dataHandler.getDataSource();
                    String ct2 = ds.getContentType();
                    
                    if ("image/gif".equals(ct2) ||
                            "image/jpeg".equals(ct2)) {
                        try {
                            content = ds.getInputStream();
                        } catch (IOException io) {
                            log.error(Messages.getMessage("javaIOException00"), io );
                            throw new SOAPException(io);
                        }
                    } else if ("text/xml".equals(ct2)) {
                        try {
                            InputStream is = ds.getInputStream();
                            // The buffer is sized from available(), and the bytes are decoded with
                            // the platform default charset.
                            byte[] buf = new byte[is.available()];
                            IOUtils.readFully(is, buf);
                            content = new String(buf);
                        } catch (IOException io) {
                            log.error(Messages.getMessage("javaIOException00"), io );
                            throw new SOAPException(io);
                        }
                    }

                    if( content == null ){
                        content = ap.getContent();
                    }

                    if( content != null ){
                        if( content instanceof InputStream ){
                            InputStream is = (InputStream)content;
                            try {
                                byte[] buf = new byte[is.available()];
                                IOUtils.readFully(is, buf);
                                results.add(new AttachmentData(contentId, contentType, buf));
                            } catch (IOException io) {
                                log.error(Messages.getMessage("javaIOException00"), io );
                                throw new SOAPException(io);
                            }
                        }else if( content instanceof String  ){
                            String ss =(String)content;
                            results.add(new AttachmentData(contentId, contentType, ss));

                        }
                    }else {
                        log.error("Unable to load attachment contents (unknown reason) for " + contentId);
                    }
                }
                catch (SOAPException e)
                {
                    log.error("Unable to load attachment contents for " + contentId, e);
                }
            }
        }
    }
    /**
     * Copies each attachment into results, keeping the part's declared content type. The content
     * comes first from the DataHandler, whose object type depends on its content handler, and
     * otherwise from the raw data source stream. Only InputStream and String results are stored;
     * content of any other type is neither stored nor logged. Failures are logged per attachment,
     * so one bad part does not stop the rest.
     */
    private void processAttachments(List<AttachmentData> results, Collection attachments) {
        if(attachments != null) 
        { 
            for (Iterator iter = attachments.iterator(); iter.hasNext();)
            {
                AttachmentPart ap = (AttachmentPart) iter.next();
                String contentId=ap.getContentId();
                try
                {
                    Object content = null;
                    String contentType = ap.getContentType();

                    DataHandler dataHandler = ap.getDataHandler();
                    String ct2 = dataHandler.getContentType();
                    // A mismatch with the handler's type is only logged; the part's declared type
                    // is what gets stored.
                    if (!contentType.equals(ct2)) {
                        log.warn("Content types may differ for " + contentId + " - " +
                                contentType + " vs. " + ct2);
                    }
                    
                    try {
                        // Any exception here is dropped, leaving content null so the raw stream
                        // read below is tried.
                        content = dataHandler.getContent();
                    } catch (Exception ex) {
                        // eat it; we'll try again below if we have to
                    }
                    
                    if (content == null) {
                        try {
                        content = dataHandler.getDataSource().getInputStream();
                        } catch (IOException io) {
                            log.error("Unable to load attachment contents for " + contentId, io);
                        }
                    }

                    if( content != null ){
                        if( content instanceof InputStream ){
                            InputStream is = (InputStream)content;
                            try {
                                try {
                                    // The stream is read in full, up to its end.
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                    // The stream is read in 4096-byte chunks until end of stream,
                                    // so its length need not be known; for example, 10000 bytes
                                    // arrive as 4096, 4096 and 1808.
                                    byte[] chunk = new byte[4096];
                                    int n;
                                    while ((n = is.read(chunk)) != -1) {
                                        bos.write(chunk, 0, n);
                                    }
                                    byte[] buf = bos.toByteArray();
                                    results.add(new AttachmentData(contentId, contentType, buf));
                                } catch (IOException io) {
                                    log.error(Messages.getMessage("javaIOException00"), io );
                                    // The rethrown SOAPException is caught by the outer handler,
                                    // so bytes read before the error are discarded for this
                                    // attachment.
                                    throw new SOAPException(io);
                                }
                            } finally {
                                try {
                                    // Closing happens whether or not reading succeeded, and an
                                    // error on close is ignored.
                                    is.close();
                                } catch (IOException ignore) {
                                    // eat it
                                }
                            }

                        }else if( content instanceof String  ){
                            String ss =(String)content;
                            results.add(new AttachmentData(contentId, contentType, ss));
                        }
                    }else {
                        log.error("Unable to load attachment contents (unknown reason) for " + contentId);
                    }
                }
                catch (SOAPException e)
                {
                    log.error("Unable to load attachment contents for " + contentId, e);
                }
            }
        }
    }

    /**
     * Class for holding information about attachements for
     * response or request.
     */
    public static class AttachmentData {
        /**
         * Each constructor sets only one of str and bytes, and the other stays null.
         */
        private String cid;
        private String contentType;
        private String str;
        private byte[] bytes;
        
        public AttachmentData(String cid, String contentType,byte[] bytes) {
            this.cid=cid;
            this.contentType=contentType;
            this.bytes=bytes;
        }
        public AttachmentData(String cid, String contentType,String str) {
            this.cid=cid;
            this.contentType=contentType;
            this.str=str;
        }
        
        public String getCid() {
            return cid;
        }
        
        public String getContentType() {
            return contentType;
        }
        
        public String getStr() {
            return str;
        }
        
        public byte[] getBytes() {
            return bytes;
        }
        public Object getValue()
        {
            // Byte content takes precedence; for an attachment built from a String, bytes is null
            // and the String is returned.
            if (bytes!=null) return bytes;
            return str;
        }
        
    }
    
    // getters
    
    public List<AttachmentData> getAttachmentResponses() {
        // Null when the call was null; otherwise the list filled by processAttachments, which may
        // be empty.
        return attachmentResponses;
    }
    
    public List<AttachmentData> getAttachmentRequests() {
        return attachmentRequests;
    }
    
    /**
     * True when the constructor received a null call, in which case every snapshot field holds its
     * default.
     */
    public boolean wasCallNull() {
        return callWasNull;
    }
    
    public AxisFault getTheFault() {
        return theFault;
    }
    
    /**
     * Pretty-printed only when the format flag is on and formatting did not run out of memory;
     * empty when there was no request message.
     */
    public String getSoapRequestFormated() {
        return prettyRequest;
    }

    /**
     * May be the serialized fault or the request text, depending on which branch the constructor
     * took.
     */
    public String getSoapResponseFormated() {
        return prettyResponse;
    }
    
    public String getRequestHttpHeaders() {
        return requestHeaders;
    }
    
    public String getResponseHttpHeaders() {
        return responseHeaders;
    }
    
    public Map getResponseHeadersMap() {
        return responseHeadersMap;
    }
    
    public Map getCookies() {
    	return cookies;
    }
    
    public Map getCookies2() {
    	return cookies2;
    }
    
    /**
     * Returns -1 when no response code was recorded.
     */
    public int getResposeCode() {
        return responseCode;
    }
    
    public String getURL() {
    	return url;
    }
    
    /**
     * Null unless the context's "lisa.ws.ctStats" property held a CommTransStats.
     */
    public CommTransStats getCTStats() { return cts; }
}
