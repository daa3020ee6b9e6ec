/*
 * Loads a file or http(s) URL into the running test: execute resolves state references in the
 * stored location, loads the content as text or bytes, times the load, and publishes the content
 * as the last response and, if set, under a state key, raising events along the way. Loading goes
 * through loadFile, which may consult a map shared by every instance, and then through the static
 * fetchFile, which chooses between URL and local-file reading. initialize reads the settings from
 * the step's XML and writeSubXML writes them back with the same tags, so the two must stay in
 * step. Exceptions during a run are caught and reported through the configured onError action.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Fetch the content of a file or URL into the test state
 */
@Step(nameKey = "com.obvelor.lisa.test.FileNode.name"
		, descriptionKey = "com.obvelor.lisa.test.FileNode.description"
		, moduleKey = "com.obvelor.lisa.core.ModuleCore"
		, category = { "JCAPS", "Oracle", "Sonic", "TIBCO", "bea", "externalNodes", "webMethods" }
		, controller = "com.obvelor.lisa.editor.FileNodeController"
		, editor = "com.obvelor.lisa.editor.FileNodeEditor"
		, iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.file"
		, iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.file.lg")
public class FileNode extends TestNode implements StepWithErrorHandler {
	@NonNls
	public static final String LOCATION="Loc";
	
	@NonNls
	public static final String CHARSET_TAG = "charset";
	@NonNls
    public static final String PROPKEY="PropKey";

    public static final String KEY_BINARY = "binary";
    public static final String KEY_CACHE = "cache";


    // Location exactly as defined, possibly holding state references; it is never rewritten, so
    // each run resolves it against the current state.
    protected StringBuffer baseLoc;
    // When non-empty, the state key that also receives the loaded content; null or empty stores
    // nothing.
    protected String propKey;
    protected String tcLocationPath;  //what test case path does this node belong to?

    // When true the content is loaded as a byte array and shown in the response event as hex;
    // otherwise it is a String decoded with charset.
    protected boolean binary=false;
    // When true, loads go through the shared content cache, so later runs reuse the first non-null
    // load of the same evaluated location.
    protected boolean cache=false;
	protected Charset charset = StreamHelp.DEFAULT_CHARSET;

	private static final Log logger = LogFactory.getLog(FileNode.class);
   
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.test.TestNode#getTypeName()
	 */
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.filen.typeNameMsg");
	}
    public String getLocation() {
        return baseLoc.toString();
    }
    
    public void setPropKey(String pk) {
        this.propKey = pk;
    }
    public String getPropKey() {
        return propKey;
    }
    
    public boolean isBinary() {
        return binary;
    }
    
    public void setBinary(boolean binary) {
        this.binary = binary;
    }
    
	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

	public Charset getCharset() {
		return charset;
	}
	
	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	/**
     * Simply get a file into the test space
     */
	@Override
	public void execute(TestExec ts) throws TestRunException {
        String actualLoc = "";  //evaluated
        
        // Without a location there is nothing to load, so a definition error is raised and the
        // step ends without touching the last response.
        if (baseLoc==null) {
            ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, name, ModuleLegacy.resources.get("test.filen.noloc"));
            return;
        }
        
        try {
            actualLoc = genActualLoc(ts);
            ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, actualLoc, false);
            
            ts.raiseEvent(TestEvent.EVENT_REQUEST, name, actualLoc, false);
                        
            // Only the load itself is timed; evaluating the location and raising events fall
            // outside the measured span.
            long s = System.currentTimeMillis();

            Object res = loadFile(actualLoc);
            
            long exec = System.currentTimeMillis()-s;
            ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);
            
            ts.setLastResponse(res);
            
            if (propKey!=null && propKey.length()>0) {
                ts.setStateValue(propKey, res, true);         
            }
            
            // The response event needs text: strings pass through, byte arrays become lower-case
            // hex (bytes 0x0A, 0xFF give "0aff"), null becomes empty and anything else uses
            // toString.
            String o="";
            if (res instanceof String) {
                o = (String) res;
            } else if (res instanceof byte[]) {
                o =  new  String( Hex.encodeHex( (byte[])res ) );
            } else {
                if (res==null) o=""; else o= res.toString();
            }
            ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, o, false);
        } catch (Exception ex) {
        	// Clearing the last response means later steps do not see content from an earlier
        	// step; the failure is then routed by onError.
        	ts.setLastResponse(null);
        	raiseNodeFailedEvent(
        		ts, onError, name, 
        		LisaException.exceptionToString(ModuleCore.resources.get("autogen.test.FileNode.str.3"), name, ex.getMessage(), ex, true),
        		null
        	);
        }
	}	

	// Returns the location unchanged when it holds no state references; otherwise copies it into a
	// builder sized at twice its length and lets parseInState replace the references in place,
	// leaving baseLoc untouched.
	private String genActualLoc(TestExec state) {
        if (!TestExec.hasState( baseLoc )) return baseLoc.toString();
        
        StringBuilder actualB = new StringBuilder(baseLoc.length() * 2);
        
        actualB.append( baseLoc.toString() );
        state.parseInState(actualB);   
        
        return actualB.toString();
	}
	
	// Shared by all FileNode instances and threads, keyed only by the evaluated location string;
	// this class never removes entries.
	private static Map<String,Object> fileContentsCache = 
		new ConcurrentHashMap<String,Object>();

    // With caching off every call reads afresh. With caching on, a hit returns the stored object
    // and a miss fetches and stores the result only when non-null, so a null load is retried on
    // the next run. The lock is this node, so concurrent runs of the same node are serialised.
    protected Object loadFile(String fn) throws FileNotFoundException, IOException {
        if (cache) {
        	synchronized(this) {
				Object o = fileContentsCache.get(fn);
				if (o!=null) {
					logger.debug("cache hit");
					return o;
				} else {
					logger.debug("cache miss");
					
					o = fetchFile(fn, binary, charset);
					
					if (o!=null) {
						fileContentsCache.put(fn, o);
					}
					
					return o;
				}
        	}
        } else {
        	return fetchFile(fn, binary, charset);
        }
    }

    // Convenience form that decodes text with the default charset.
    public static Object fetchFile(String fn, boolean binary) throws IOException {
    	return fetchFile(fn, binary, StreamHelp.DEFAULT_CHARSET);
    }
    
    public static Object fetchFile(String fn, boolean binary, Charset charset) throws IOException {
    	Object s=null;
        String f = StrUtil.safeString(fn);
        if (f.startsWith("http") && f.indexOf("://")!=-1) {
            try { 
                URL url = new URL(f);
                if (binary) {
                    return CommTrans.fetchAURLAsBytes(url);
                }
                return CommTrans.fetchAURLAsString(url, charset);
            } catch (Exception e) {
                cat.debug("Trouble making URL so we will fall back", e);
                s = StreamHelp.readFileIntoString(fn);
                return s;
            }   
        } 

        if (binary) {
            s = StreamHelp.readFileAsBytes(fn);
        } else {
            s = StreamHelp.readFileIntoString(fn, charset);
        }
        return s;

    }
    
	// Guesses the text encoding of the same kinds of location fetchFile accepts: URL content is
	// fetched whole as bytes and wrapped in a stream, with the same fall back to opening a local
	// file when the URL fails.
	public static String fetchFileEncoding(String fn) throws IOException {
		InputStream in;
		String f = StrUtil.safeString(fn);
		if (f.startsWith("http") && f.indexOf("://") != -1) {
			try {
				URL url = new URL(f);
				byte[] bytes = CommTrans.fetchAURLAsBytes(url);
				in = new ByteArrayInputStream(bytes);
			} catch (Exception e) {
				cat.debug("Trouble making URL so we will fall back", e);
				in = StreamHelp.fileOpener(fn);
			}
		} else {
			in = StreamHelp.fileOpener(fn);
		}
		return StreamHelp.guessEncoding(in);
	}

    @Override
    public String toString() {
        // Picks a different display text for binary and text mode, both filled with the step's
        // name and type.
        if (isBinary()) {
            return ModuleCore.resources.get("autogen.test.FileNode.str.1", new String[] {name, type});
        }
        return ModuleCore.resources.get("autogen.test.FileNode.str.0", new String[] {name, type});
    }

    @Override
	public void initialize(TestCase test, Element node) throws TestDefException {
        try {
            // The tag is looked up as "Loc" and then as "loc", so either spelling is accepted; if
            // neither is present the definition is rejected.
            String s = XMLUtils.findChildGetItsText(node, LOCATION);
            if (s==null) {
                s = XMLUtils.findChildGetItsText(node, LOCATION.toLowerCase());
            }
            if (s==null) throw new TestDefException(name, ModuleLegacy.resources.get("test.filen.needloc"), null);
            baseLoc = new StringBuffer(s);
            
            setPropKey( XMLUtils.findChildGetItsText(node, PROPKEY) );

            // A missing binary or cache tag means false, which matches writeSubXML writing these
            // tags only when true.
            setBinary( StrUtil.safeBooleanValue( XMLUtils.findChildGetItsText(node, KEY_BINARY), false));
            
            String xmlCache = XMLUtils.findChildGetItsText(node, KEY_CACHE);
            setCache(StrUtil.safeBooleanValue(xmlCache, false));
            
            Charset charset = StreamHelp.getCharset(
            		XMLUtils.findChildGetItsText(node, CHARSET_TAG));
            setCharset(charset);
            
            tcLocationPath = test.getName();
          // An absent or empty onFail element falls back to the abort action.
          onError = XMLUtils.findChildGetItsText(node, ON_FAIL_PARAM);
          if (StrUtil.isEmpty(onError)) 
            {
            setOnError("abort");
            }

            } catch (TestDefException def) {
            // A definition error is rethrown as is so its message survives; any other exception is
            // wrapped as a build problem.
            throw def;
        } catch (Exception ex) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.filen.buildprob"), ex);
        }
	}
	 // common data member
	  @NonNls
	  public static final String ON_FAIL_PARAM="onFail";
	  // Name of the action passed to raiseNodeFailedEvent when a run fails; set by initialize and
	  // written back by writeSubXML.
	  private String onError ;
	  /**
	   * @see com.obvelor.lisa.model.StepWithErrorHandler#getOnError()
	   */
	  public String getOnError(){ return onError;}
	  /**
	   * @see com.obvelor.lisa.model.StepWithErrorHandler#setOnError(java.lang.String)
	   */
	  public void   setOnError(String onError) {    this.onError = onError; }

	// Writes the tags initialize reads; charset only when set, binary and cache only when true,
	// and a null propKey as its safe string form.
	public void writeSubXML(java.io.PrintWriter ps) {
		XMLUtils.streamTagAndChild(ps, LOCATION, getLocation());
		if (charset != null) XMLUtils.streamTagAndChild(ps, CHARSET_TAG, charset.name());
		XMLUtils.streamTagAndChild(ps, PROPKEY, StrUtil.safeString(propKey));
		if (binary) XMLUtils.streamTagAndChild(ps, KEY_BINARY, "true");
		if (cache) XMLUtils.streamTagAndChild(ps, KEY_CACHE, "true");
		XMLUtils.streamTagAndChild(ps, ON_FAIL_PARAM, onError);
	}
}
