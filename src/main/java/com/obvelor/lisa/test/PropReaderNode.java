/*
 * Test step that reads a file and copies every entry into the running test's state. An XML file is
 * turned into a ParameterList from its root element, and anything else is loaded as Java
 * properties. The file name, charset, file type and error handling are written by writeSubXML and
 * read back by initialize. At run time the file name is expanded against state with parseInState.
 * Read failures are reported through raiseNodeFailedEvent using the configured onError value.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

@Step(
        nameKey = "com.obvelor.lisa.test.PropReaderNode.name",
        descriptionKey = "com.obvelor.lisa.test.PropReaderNode.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "utilNodes",
        controller = "com.obvelor.lisa.editor.PropReaderNodeController",
        editor = "com.obvelor.lisa.editor.PropReaderNodeEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.prop2file",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.prop2file.lg"
)
public class PropReaderNode extends TestNode implements StepWithErrorHandler {

    public static final String DEFAULT_STEP_NAME = ModuleCore.resources.get("autogen.test.PropReaderNode.str.0");

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.PropReaderNode");

    /**
     * execute compares fileType only against the stored FILE_TYPE_XML value, never against the
     * localized label beside it.
     */
    public static final String FILE_TYPE_TAG = "type";
    @NonNls
    public static final String FILE_TYPE_XML = "XML Tags";
    public static final String FILE_TYPE_XML_UI = ModuleCore.resources.get("autogen.test.PropReaderNode.str.1");
    @NonNls
    public static final String FILE_TYPE_PROPS = "Name-Value-Pairs";
    public static final String FILE_TYPE_PROPS_UI = ModuleCore.resources.get("autogen.test.PropReaderNode.str.2");
    public static final String FILE_NAME_TAG = "file";
    public static final String ON_ERROR_TAG = "onError";
    @NonNls
    public static final String CHARSET_TAG = "charset";

    private String fileType;
    /**
     * Defaults to StreamHelp.DEFAULT_CHARSET; writeSubXML omits the charset tag only when this is
     * null.
     */
    private Charset charset = StreamHelp.DEFAULT_CHARSET;
    private String fileName, onError;

    /**
     * serialVersionUID.
     */
    private static final long serialVersionUID = -8642309770072151274L;

    @Override
    public String getTypeName() {
        return ModuleLegacy.resources.get("test.preader.typeNameMsg");
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String s) {
        fileType = s;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String s) {
        fileName = s;
    }

    @Override
    public void setOnError(String s) {
        onError = s;
    }

    @Override
    public String getOnError() {
        return onError;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    @Override
    public void writeSubXML(PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, FILE_NAME_TAG, StrUtil.safeString(fileName));
        if (charset != null) {
            XMLUtils.streamTagAndChild(ps, CHARSET_TAG, charset.name());
        }
        XMLUtils.streamTagAndChild(ps, FILE_TYPE_TAG, StrUtil.safeString(fileType));
        XMLUtils.streamTagAndChild(ps, ON_ERROR_TAG, StrUtil.safeString(onError));
    }

    @Override
    public void initialize(TestCase t, Element compEl) throws TestDefException {
        fileType = XMLUtils.findChildGetItsText(compEl, FILE_TYPE_TAG);
        fileName = XMLUtils.findChildGetItsText(compEl, FILE_NAME_TAG);
        onError = XMLUtils.findChildGetItsText(compEl, ON_ERROR_TAG);
        setCharset(StreamHelp.getCharset(XMLUtils.findChildGetItsText(compEl, CHARSET_TAG)));
        // A missing or blank onError is stored as abort, so the next writeSubXML persists it
        // explicitly.
        if (StrUtil.isEmpty(onError)) {
            onError = "abort";
        }
    }

    @Override
    public void execute(TestExec ts) throws TestRunException {
        try {
            // Case-insensitive match on the stored XML value; every other file type, including the
            // name-value one, goes through the properties reader.
            if (fileType.equalsIgnoreCase(FILE_TYPE_XML)) {
                doXMLRead(ts);
            } else {
                doPropRead(ts);
            }
        } catch (IOException ex) {
            String msg = ModuleLegacy.resources.get("test.preader.ex") + " : "
                    + (ex.getMessage() == null ? ex.toString() : ex.getMessage());
            ts.raiseEvent(TestEvent.EVENT_NODEMSG, ex.getMessage() == null ? ex.toString() : ex.getMessage(),
                    ex.toString());
            raiseNodeFailedEvent(ts, getOnError(), getName(), msg, ex);
        } catch (SAXException ex) {
            String msg = ModuleLegacy.resources.get("test.preader.ex") + " : "
                    + (ex.getMessage() == null ? ex.toString() : ex.getMessage());
            ts.raiseEvent(TestEvent.EVENT_NODEMSG, ex.getMessage() == null ? ex.toString() : ex.getMessage(),
                    ex.toString());
            raiseNodeFailedEvent(ts, getOnError(), getName(), msg, ex);
        } catch (Throwable tw) {
            String msg = ModuleLegacy.resources.get("test.preader.ex") + " : "
                    + (tw.getMessage() == null ? tw.toString() : tw.getMessage());
            raiseNodeFailedEvent(ts, getOnError(), getName(), msg, tw);
            if (tw instanceof TestRunException) {
                throw (TestRunException) tw;
            } else {
                throw new TestRunException(msg, tw);
            }
        }
    }

    private void doXMLRead(TestExec ts) throws IOException, SAXException {
        // The file name may contain state references, so it is expanded first; the document is
        // read with the configured charset.
        Document doc = XMLUtils.openXMLDoc(ts.parseInState(fileName), false, charset);
        Element top = doc.getDocumentElement();
        // Each parameter built from the root element becomes one state entry, mapping its key to
        // its value.
        ParameterList pl = new ParameterList(top);
        if (cat.isDebugEnabled()) {
            cat.debug("Prop Reader Node going to set " + pl.size() + " properties.");
        }
        for (final Enumeration<Parameter> e = pl.terms(); e.hasMoreElements();) {
            Parameter p = e.nextElement();
            ts.setStateValue(p.getKey(), p.getValue());

        }
    }

    private void doPropRead(TestExec ts) throws IOException {
        Properties props = new Properties();
        // try-with-resources closes the reader even when load fails; load follows the standard
        // properties format of key=value or key:value lines with # and ! comments.
        try (Reader is = StreamHelp.toReader(ts.parseInState(fileName), charset)) {
            props.load(is);
        }
        if (cat.isDebugEnabled()) {
            cat.debug("Prop Reader Node going to set " + props.size() + " properties.");
        }
        // Properties iteration order is unspecified, so entries are set in no particular order,
        // and every key and value is stored as a string.
        for (Enumeration<Object> e = props.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            ts.setStateValue(key.toString(), props.get(key).toString());
        }
    }

    /**
     * Builds the default step name followed by a localized string and the file's base name. The
     * platform separator is searched first, with '/' as a fallback where it differs, so on Windows
     * both C:\data\in.properties and conf/in.properties yield in.properties. A name without a
     * separator is appended whole, and a null or empty name leaves just the default.
     */
    @Override
    public String generateName() {
        StringBuilder buf = new StringBuilder(DEFAULT_STEP_NAME);
        if (!StringUtils.isEmpty(this.fileName)) {
            int lastDividerIdx = this.fileName.lastIndexOf(File.separator);
            if (lastDividerIdx == -1 && '/' != File.separatorChar) {
                lastDividerIdx = this.fileName.lastIndexOf("/");
            }
            if (lastDividerIdx == -1) {
                buf.append(ModuleCore.resources.get("autogen.test.PropReaderNode.str.3")).append(this.fileName);
            } else {
                buf.append(ModuleCore.resources.get("autogen.test.PropReaderNode.str.3")).append(this.fileName.substring(lastDividerIdx + 1));
            }
        }
        return buf.toString();
    }
}
