package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.URLTrans;
import com.obvelor.util.Base64;
import com.obvelor.util.MultipartMIME;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A part of the multipart MIME upload suite. This node works with a companion {@link URLTrans} node
 * to allow file upload to a HTTP server using multipart MIME. This node loads a file, base64 encodes
 * it and places it into a POST parameter of its companion {@link URLTrans} node. The response of
 * this node is the encoded file content.
 * 
 */
@Step(
	nameKey			= "com.obvelor.lisa.utils.MultipartMimeNode.name",
	descriptionKey	= "com.obvelor.lisa.utils.MultipartMimeNode.description",
	moduleKey  		= "com.obvelor.lisa.core.ModuleCore",
	category		= "webNodes",
	controller		= "com.obvelor.lisa.utils.MultipartMimeNodeController",
	editor			= "com.obvelor.lisa.utils.MultipartMimeNodeEditor",
	iconSmall		= "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.multipart",
	iconLarge		= "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.multipart.lg")
public class MultipartMimeNode extends TestNode {
	@NonNls public static final String LOCATION = "Payload";
	@NonNls public static final String NODE_NAME = "HttpNode";
	@NonNls public static final String PARAM_NAME = "ParamName";
	@NonNls public static final String MIME_TYPE = "MimeType";

	protected StringBuffer baseLoc;
	protected String postParam, postNode;
	protected String mimeType;

	protected String tcLocationPath;

	/**
	 * @return the name of the file to upload.
	 */
	public String getLocation() {
		return baseLoc.toString();
	}
	/**
	 * Set the name of the file to upload.
	 * 
	 * @param loc the location of the file
	 */
	public void setLocation(String loc) {
		this.baseLoc = new StringBuffer(loc.trim());
	}
	/**
	 * Sets the name of the POST parameter used for this control
	 * 
	 * @param p the POST param
	 */
	public void setPostParam(String p) {
		postParam = p == null ? null : p.trim();
	}
	/**
	 * @return Returns the name of the POST paramerer used for this control
	 */
	public String getPostParam() {
		return postParam;
	}
	/**
	 * Sets the name of companion node to use when rebuilding the POST for this control
	 * 
	 * @param n the node
	 */
	public void setPostNode(String n) {
		postNode = n;
	}
	/**
	 * @return Returns the name of companion node to use when rebuilding the POST
	 */
	public String getPostNode() {
		return postNode;
	}
	/**
	 * @return mime type
	 */
	public String getMimeType() {
		return mimeType;
	}
	/**
	 * Set mime type
	 * @param mimeType The mimeType to set.
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType == null ? null : mimeType.trim();
	}
	@Override
	public void writeSubXML(PrintWriter pw) {
		XMLUtils.streamTagAndChild(pw, LOCATION, getLocation());
		XMLUtils.streamTagAndChild(pw, NODE_NAME, getPostNode());
		XMLUtils.streamTagAndChild(pw, PARAM_NAME, getPostParam());
		XMLUtils.streamTagAndChild(pw, MIME_TYPE, getMimeType());
	}
	/**
	 * Loads the file specified and places it into the parameterized field of the companion node
	 * in place of the normal value it had. The response is the encoded file content.
	 * 
	 * @param ts is the TestExec instance
	 */
	@Override
	public void execute(TestExec ts) throws TestRunException {
		String actualLoc = "";
		// Without a location there is nothing to load, so the step reports the error and stops
		// here; a missing post node also stops the step, while a missing parameter below is only
		// reported and execution carries on.
		if (baseLoc == null) {
			ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, name, ModuleLegacy.resources.get("test.multipartminenode.noloc"));
			return;
		}
		if (postNode == null || ts.getTestCase().getNode(postNode) == null) {
			ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, name, ModuleLegacy.resources.get("test.multipartmimenode.nopostnode"));
			return;
		}
		if (postParam == null)
			ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, name, ModuleLegacy.resources.get("test.multipartmimenode.nopostparam"));

		try {
			// The stored location may hold state references; they are resolved on every run, so
			// the same step can upload a different file each time.
			actualLoc = genActualLoc(ts);
			ts.raiseEvent(TestEvent.EVENT_REQUEST, name, actualLoc, false);
			long s = System.currentTimeMillis();
			// The companion step is assumed to be a URLTrans; any other step type under that name
			// makes this cast throw ClassCastException, which the IOException handler does not
			// catch.
			URLTrans n = (URLTrans) ts.getTestCase().getNode(postNode);
			ParameterList list = n.getPostArgsList();
			Parameter p = list.getParameter(postParam);
			// The parameter keeps its name but its value becomes the multipart placeholder; the
			// real content travels in the parameter's type list built below.
			if (p == null) {
				p = new Parameter(postParam, MultipartMIME.DEFAULT_PARAM_VALUE);
				list.addParameter(p);
			} else
				p.setValue(MultipartMIME.DEFAULT_PARAM_VALUE);

			// The parameter's type doubles as a list of part headers and markers, created on first
			// use so a rerun updates the same entries instead of adding duplicates.
			ParameterList type = (ParameterList) p.getType();
			if (type == null) {
				type = new ParameterList();
				p.setType(type);
			}

			Parameter disp = type.getParameter("lisa:content-disposition[filename]");
			if (disp == null) {
				disp = new Parameter("lisa:content-disposition[filename]", actualLoc);
				type.addParameter(disp);
			} else
				disp.setValue(actualLoc);

			Parameter contentType = type.getParameter("Content-Type");
            // A null or empty MIME type falls back to the resource default, so the Content-Type
            // entry is never blank.
            String mType = mimeType==null || mimeType.length()==0
            ? ModuleLegacy.resources.get("editor.multipartmimed.defaultmimetype")
            : mimeType;
			if (contentType == null) {
				contentType = new Parameter("Content-Type", mType);
				type.addParameter(contentType);
			} else
				contentType.setValue(mType);

			// Add base64 marker
			Parameter payload = type.getParameter("lisa:content-disposition[base64]");
			// DONT_BREAK_LINES is passed straight to the Base64 encoder; the editor preview uses
			// ENCODE instead, so the preview text can differ from what is posted.
			String res = loadFile(actualLoc, Base64.DONT_BREAK_LINES);

			if (payload == null) {
				payload = new Parameter("lisa:content-disposition[base64]", res);
				type.addParameter(payload);
			} else
				payload.setValue(res);

			// Set the HTTP POST multi-part boundary
			if (!n.getFullPostContentType().startsWith("multipart/form-data"))
				n.setFullPostContentType("multipart/form-data; boundary=---------" + RegexUtil.replaceAll("\\s", "_", n.getName()) + "");

			long exec = System.currentTimeMillis() - s;
			ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, String.valueOf(exec), false, quiet);
			// The step's response is the encoded file content, the same string stored in the
			// base64 marker.
			ts.setLastResponse(res);
			ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, res, false);
		} catch (IOException ex) {
			// On a read failure the last response is cleared, so a later step does not see the
			// previous step's output as this step's result.
			ts.setLastResponse(null);
			ts.raiseEvent(TestEvent.EVENT_ERROR, name, LisaException.exceptionToString(new StringBuilder().append(ModuleLegacy.resources.get("test.multipartmimenode.error")).append(" ").append(actualLoc).toString(),name,
								ex.getMessage(),ex));
		}
	}

	private String genActualLoc(TestExec state) {
		// Skipping the parse when there are no state references avoids copying the buffer; the
		// doubled capacity leaves room for expanded values.
		if (!TestExec.hasState(baseLoc))
			return baseLoc.toString();
		StringBuilder actualB = new StringBuilder(baseLoc.length() * 2);
		actualB.append(baseLoc.toString());
		state.parseInState(actualB);

		return actualB.toString();
	}

	/**
	 * The stream is closed by try-with-resources even when encoding fails.
	 */
	public static String loadFile(String filename, int options) throws IOException {
		try (InputStream in = StreamHelp.fileOpener(filename)) {
	        return com.obvelor.util.Base64.encodeFromStream(in,options);
		}
	}

	@Override
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.multipartmimenode.typeName");
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append(ModuleCore.resources.get("autogen.utils.MultipartMimeNode.str.6"));
		sb.append(name);
		sb.append(ModuleCore.resources.get("autogen.utils.MultipartMimeNode.str.7"));
		sb.append(type);
		return sb.toString();
	}

	@Override
	public void initialize(TestCase test, Element node) throws TestDefException {
		try {
			String s = XMLUtils.findChildGetItsText(node, LOCATION);
			// "loc" is the older tag name and is read when the Payload tag is absent.
			if (s == null)
				s = XMLUtils.findChildGetItsText(node, "loc");
			if (s == null)
				throw new TestDefException(name,ModuleLegacy.resources.get("test.multipartmimenode.needloc"), null);
			baseLoc = new StringBuffer(s);

			setPostNode(XMLUtils.findChildGetItsText(node, NODE_NAME));
			if ((postNode == null) || (postNode.length() == 0))
				throw new TestDefException(name,ModuleLegacy.resources.get("test.multipartmimenode.nopostnode"), null);

			setPostParam(XMLUtils.findChildGetItsText(node, PARAM_NAME));
			if ((postParam == null) || (postParam.length() == 0))
				throw new TestDefException(name,ModuleLegacy.resources.get("test.multipartmimenode.nopostparam"), null);

			setMimeType(XMLUtils.findChildGetItsText(node, MIME_TYPE));
			if ((mimeType == null) || (mimeType.length() == 0))
				setMimeType(ModuleLegacy.resources.get("editor.multipartmimed.defaultmimetype"));
			tcLocationPath = test.getName();
		} catch (TestDefException tde) {
			throw tde;
		} catch (Exception ex) {
			throw new TestDefException(name,ModuleLegacy.resources.get("test.multipartmimenode.buildprob"),ex);
		}
	}
}
