package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.URLTrans;
import com.obvelor.lisa.test.URLTransBase;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Controller of the HTTP/HTML request step ({@link URLTrans}) in the editor.  The step is held in
 * the URLTRANS.* attributes of the node: the URL, the method, the POST parameters and their
 * content type, the headers, the SSL settings and the request charset; {@link URLTransParams}
 * splits the URL into the parts the editor shows.
 */
public class URLTransController extends TestNodeInfo {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.URLTransController";
    /**
     * The log is named after this class.
     */
    protected static Log cat = LogFactory.getLog(CLASS);

    /** name of this editor */
    public static final String NAME = ModuleLegacy.resources.get("editor.urltransed.title");

    /** prefix of the types of the web steps */
    @NonNls
    private static final String WEB_TYPE_PREFIX = "com.obvelor.lisa.test.URL";

    /** the parts last saved in an editor; new steps start at the same server */
    private static URLTransParams lastTP;

    public URLTransController() {
    }

    /**
     * Remembers the parts last saved, so a new web step starts with the same protocol, host and
     * port.
     *
     * @param parts the saved parts
     */
    public static synchronized void setLastTP(URLTransParams parts) {
        try {
            // A clone is stored so that later edits to the saved parts do not change where new
            // steps start. If cloning is not supported, the same object is shared.
            lastTP = parts == null ? null : (URLTransParams) parts.clone();
        } catch (CloneNotSupportedException e) {
            lastTP = parts;
        }
    }

    private static synchronized URLTransParams getLastTP() {
        return lastTP;
    }

    /**
     * @param n a step
     * @return true when the step is a web (HTTP) request step
     */
    public static boolean isWebNode(TestNodeInfo n) {
        if (n == null) {
            return false;
        }
        // A step counts as a web step by its class or by its type name. A null type is treated as
        // "" and does not match.
        return n instanceof URLTransController || StrUtil.safeString(n.getType()).startsWith(WEB_TYPE_PREFIX);
    }

    @Override
    public String getEditorName() {
        return NAME;
    }

    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.url");
    }

    /**
     * Takes the request of a web step into the attributes.
     */
    @Override
    public void migrate(Object tn) {
        // tn must be a URLTransBase, otherwise this cast throws a ClassCastException.
        URLTransBase step = (URLTransBase) tn;
        putAttribute("URLTRANS.URL", StrUtil.safeString(step.getURL()));
        putAttribute("URLTRANS.METHOD", Integer.valueOf(step.getMethod()));
        // Without POST arguments, both POST attributes are removed so no old ones remain.
        if (step.getPostArgsList() != null) {
            putAttribute("URLTRANS.POST", (ParameterList) step.getPostArgsList().clone());
            putAttribute("URLTRANS.POSTENC", StrUtil.safeString(step.getFullPostContentType()));
        } else {
            removeAttribute("URLTRANS.POST");
            removeAttribute("URLTRANS.POSTENC");
        }
        putAttribute("URLTRANS.IMAGES", Boolean.valueOf(step.isFetchImages()));
        // A missing header list is stored as an empty one.
        putAttribute("URLTRANS.HEADERFIELDS", copy(step.getHeaderFields()));
        putAttribute("URLTRANS.PERSISTHEADERFIELDS", copy(step.getPersistentHeaderFields()));
        // The SSL settings and the request charset are only overwritten when the step has them;
        // otherwise any earlier value stays.
        if (step.getSslInfo() != null) {
            putAttribute("URLTRANS.SSLINFO", step.getSslInfo().toProperties());
        }
        if (StrUtil.isNotEmpty(step.getRequestCharset())) {
            putAttribute("URLTRANS.REQUEST.CHARSET", step.getRequestCharset());
        }
        putAttribute("URLTRANS.REQUEST.UNICODE", Boolean.valueOf(step.usesUnicode()));
        // The parts are rebuilt only after all attributes are set, since they are read from them.
        refreshParts();
    }

    private static ParameterList copy(ParameterList list) {
        return list == null ? new ParameterList() : (ParameterList) list.clone();
    }

    /**
     * The cached parts are rebuilt from the attributes.
     */
    private void refreshParts() {
        // When no parts are cached yet, they are made from this node. Otherwise the cached object
        // is refreshed in place.
        URLTransParams parts = (URLTransParams) getAttribute("URLTRANS._PARTS");
        if (parts == null) {
            URLTransParams.getURLTransParams(this);
        } else {
            parts.refresh(this);
        }
    }

    /**
     * A new step gets a GET request of the server the last saved step used.
     */
    @Override
    public void initNewOne() {
        // Only missing attributes are filled in, so a step that already has a URL keeps its
        // request.
        if (getAttribute("URLTRANS.URL") == null) {
            URLTransParams last = getLastTP();
            String url;
            if (last != null && StrUtil.isNotEmpty(last.getHost())) {
                // The protocol falls back to "http" when the last parts have none.
                url = new LisaURL(StrUtil.isEmpty(last.getProto()) ? "http" : last.getProto(), null, last.getHost(),
                        last.getPort(), "/", null, null).toString();
            } else {
                url = "http://localhost/";
            }
            putAttribute("URLTRANS.URL", url);
            putAttribute("URLTRANS.METHOD", Integer.valueOf(0));
        }
        if (getAttribute("URLTRANS.IMAGES") == null) {
            putAttribute("URLTRANS.IMAGES", Boolean.FALSE);
        }
        if (getAttribute("URLTRANS.HEADERFIELDS") == null) {
            putAttribute("URLTRANS.HEADERFIELDS", new ParameterList());
        }
        if (getAttribute("URLTRANS.PERSISTHEADERFIELDS") == null) {
            putAttribute("URLTRANS.PERSISTHEADERFIELDS", new ParameterList());
        }
        if (getAttribute("URLTRANS.REQUEST.CHARSET") == null) {
            // The request charset defaults to the JVM's default charset.
            putAttribute("URLTRANS.REQUEST.CHARSET", Charset.defaultCharset().displayName());
        }
        refreshParts();
    }

    /**
     * Writes the request in the XML form of the web step.
     */
    @Override
    public void writeSubXML(PrintWriter ps) {
        ParameterList post = (ParameterList) getAttribute("URLTRANS.POST");
        Boolean images = (Boolean) getAttribute("URLTRANS.IMAGES");
        ParameterList headers = (ParameterList) getAttribute("URLTRANS.HEADERFIELDS");
        ParameterList persistHeaders = (ParameterList) getAttribute("URLTRANS.PERSISTHEADERFIELDS");
        String sslProperties = (String) getAttribute("URLTRANS.SSLINFO");
        SSLInfo sslInfo = null;
        // SSL settings are written only when properties were stored for them.
        if (StrUtil.isNotEmpty(sslProperties)) {
            sslInfo = new SSLInfo();
            sslInfo.fromProperties(sslProperties);
        }
        Boolean unicode = (Boolean) getAttribute("URLTRANS.REQUEST.UNICODE");
        // A missing flag is written as false and a missing header list as an empty one. The POST
        // list and its content type are passed as stored, so they may be null.
        URLTransBase.writeSubXML(ps, (String) getAttribute("URLTRANS.URL"), images != null && images.booleanValue(), post,
                (String) getAttribute("URLTRANS.POSTENC"), headers == null ? new ParameterList() : headers,
                persistHeaders == null ? new ParameterList() : persistHeaders, sslInfo,
                (String) getAttribute("URLTRANS.REQUEST.CHARSET"), unicode == null ? Boolean.FALSE : unicode);
    }
}
