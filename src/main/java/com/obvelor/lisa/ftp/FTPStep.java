/*
 * Defines a test step that copies one file to or from an FTP server. initialize reads the settings
 * from the step's XML element, and writeSubXML writes them back under the same tag names; the
 * setters let other code change them in between. At run time, execute raises a target event and a
 * request event and resolves every setting through the test state. It then calls runUpload or
 * runDownload, each of which opens a new client, logs in and closes the connection in a finally
 * block. A download's local file becomes the last response, an upload reports a fixed string, and
 * an IOException sends execution to the onError node.
 */
package com.obvelor.lisa.ftp;

import com.amoebacode.ftp.FTPClient;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Makes an FTP server request.
 */
@Step(nameKey = "com.obvelor.lisa.ftp.FTPStep.name",
		  descriptionKey = "com.obvelor.lisa.ftp.FTPStep.description",
		  moduleKey = "com.obvelor.lisa.core.ModuleCore",
		  category = { "JCAPS", "Oracle", "Sonic", "TIBCO", "bea", "externalNodes", "webMethods" },
		  controller = "com.obvelor.lisa.ftp.FTPStepController",
		  editor = "com.obvelor.lisa.ftp.FTPStepEditor",
		  iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.ftpnode",
		  iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.ftpnode.lg")
public class FTPStep extends TestNode implements StepWithErrorHandler {

	// generateName uses this as the prefix of the suggested step name.
	@NonNls public static final String DEFAULT_STEP_NAME = "FTP"; //$NON-NLS-1$

	protected static Log log = LogFactory.getLog("com.obvelor.lisa.ftp.FTPStep");

	@NonNls private static final String USERNAME = "username";
	@NonNls private static final String PASSWORD = "password";
	@NonNls private static final String HOST = "host";
	@NonNls private static final String PORT = "port";
	private static final String PORT_DEFAULT = "21";
	@NonNls private static final String SRC_PATH = "srcpath";
	@NonNls private static final String DEST_PATH = "destpath";
	@NonNls private static final String DIRECTION = "direction";
	@NonNls private static final String ERROR_NODE = "onError";
	@NonNls public static final String PASSWORD_ENC = "password_enc";
	@NonNls private static final String MODE = "mode";
	@NonNls static final String MODE_PASSIVE = "passive";
	@NonNls static final String MODE_ACTIVE = "active";
	@NonNls private static final String TRANSFER_TYPE = "transfer_type";
	@NonNls static final String TRANSFER_TYPE_ASCII = "ASCII";
	// The label comes from the resource bundle; execute only compares against the ASCII value, so
	// any other value, this one included, selects a non-ASCII transfer.
	static final String TRANSFER_TYPE_BINARY = ModuleCore.resources.get("autogen.ftp.FTPStep.str.11", new String[0]);
	private String username;
	private String password;
	private String host;
	// sendTarget and buildNameRequest leave the port out of the URL when it equals this default
	// text.
	private String port = PORT_DEFAULT;
	private String srcpath;
	private String destpath;
	// This default holds only until initialize runs, which replaces it with the element text and
	// rejects an empty value.
	private String onError = "abort";
	// True means upload; a missing direction element reads as upload because initialize passes
	// true as the default.
	private boolean isUpload;
	private String mode;
	private String ttype;

	public String getTypeName() {
		return ModuleCore.resources.get("autogen.ftp.FTPStep.str.12", new String[0]);
	}

	// The child's text and def are both handed to TestExec.convertStateBoolean, which decides the
	// result.
	protected boolean getXMLBool(Element e, String tag, boolean def) {
		return TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, tag), def);
	}

	public void initialize(TestCase test, Element node) throws TestDefException {
		username = XMLUtils.findChildGetItsText(node, USERNAME);
		// The password is read from either the encrypted tag or the plain tag; writeSubXML writes
		// it back through the matching encrypted writer, so a saved step loads the same way.
		password = XMLUtils.findEncryptedChildGetItsText(node, PASSWORD_ENC, PASSWORD);
		host = XMLUtils.findChildGetItsText(node, HOST);
		port = XMLUtils.findChildGetItsText(node, PORT, PORT_DEFAULT);
		srcpath = XMLUtils.findChildGetItsText(node, SRC_PATH);
		destpath = XMLUtils.findChildGetItsText(node, DEST_PATH);
		isUpload = getXMLBool(node, DIRECTION, true);
		onError = XMLUtils.findChildGetItsText(node, ERROR_NODE);
		mode = XMLUtils.findChildGetItsText(node, MODE, MODE_PASSIVE);
		ttype = XMLUtils.findChildGetItsText(node, TRANSFER_TYPE, TRANSFER_TYPE_ASCII);
		// Username, password, port, mode and transfer type may be absent, but a missing host,
		// source path, destination path or error node rejects the whole step definition.
		if (StrUtil.isEmpty(host) || StrUtil.isEmpty(srcpath) || StrUtil.isEmpty(destpath) || StrUtil.isEmpty(onError))
			throw new TestDefException(ModuleCore.resources.get("autogen.ftp.FTPStep.str.13", new String[0]), null);
	}

	public void writeSubXML(PrintWriter pw) {
		XMLUtils.streamTagAndChild(pw, USERNAME, username);
		XMLUtils.streamTagAndEncryptedChild(pw, PASSWORD_ENC, PASSWORD, password);
		XMLUtils.streamTagAndChild(pw, HOST, host);
		XMLUtils.streamTagAndChild(pw, PORT, port);
		XMLUtils.streamTagAndChild(pw, SRC_PATH, srcpath);
		XMLUtils.streamTagAndChild(pw, DEST_PATH, destpath);
		// The flag is written as "true" or "false", which getXMLBool reads back on load.
		XMLUtils.streamTagAndChild(pw, DIRECTION, String.valueOf(isUpload));
		XMLUtils.streamTagAndChild(pw, ERROR_NODE, onError);
		XMLUtils.streamTagAndChild(pw, MODE, mode);
		XMLUtils.streamTagAndChild(pw, TRANSFER_TYPE, ttype);
	}

	public void execute(TestExec ts) throws TestRunException {
		sendTarget(ts);
		ts.raiseEvent(TestEvent.EVENT_REQUEST, getName(), buildNameRequest());
		try {
			String phost = ts.parseInState(host);
			// The port is resolved before parsing, so it may hold a state reference; a non-numeric
			// result throws NumberFormatException, which the IOException handler below does not
			// catch.
			int pport = Integer.parseInt(ts.parseInState(port));
			String pusername = ts.parseInState(username);
			String ppassword = ts.parseInState(password);
			String spath = ts.parseInState(srcpath);
			String dpath = ts.parseInState(destpath);
			String storedFile = "";
			// Any resolved mode other than "passive", compared ignoring case, gives an active-mode
			// transfer.
			boolean passive = MODE_PASSIVE.equalsIgnoreCase(ts.parseInState(mode));
			// True means an ASCII transfer; every other value means non-ASCII.
			boolean xferType = TRANSFER_TYPE_ASCII.equalsIgnoreCase(ts.parseInState(ttype));
			// The timed span covers connecting, logging in and the transfer, but not reading the
			// downloaded file afterwards.
			long start = System.currentTimeMillis();
			if (isUpload)
				storedFile = runUpload(phost, pport, pusername, ppassword, spath, dpath, xferType, passive);
			else
				storedFile = runDownload(phost, pport, pusername, ppassword, spath, dpath, xferType, passive);
			long stop = System.currentTimeMillis();
			ts.raiseEvent(TestEvent.EVENT_EXECTIME, getName(), String.valueOf(stop - start));
			String wholeFile = storedFile;
			if (!isUpload)
				wholeFile = StreamHelp.readFileIntoString(storedFile);
			ts.setLastResponse(wholeFile);
		} catch (IOException ioe) {
			TestRunException tre = new TestRunException(ModuleCore.resources.get("autogen.ftp.FTPStep.str.14", new String[] { ioe.getMessage() }), null);
			String msg = LisaException.exceptionToString(getTypeName(), ModuleCore.resources.get("autogen.ftp.FTPStep.str.15", new String[0]), getName(), tre, true);
			ts.raiseEvent(TestEvent.EVENT_ERROR, getName(), msg);
			// The failure is not rethrown: the run moves to the error node, and the formatted
			// message becomes the last response.
			ts.setNextNode(onError);
			ts.setLastResponse(msg);
		}
	}

	private void sendTarget(TestExec ts) {
		StringBuffer sb = new StringBuffer(128);
		sb.append("ftp://");
		sb.append(host);
		// The comparison uses the unresolved port text, so a state reference that resolves to 21
		// still appears in the URL.
		if (!PORT_DEFAULT.equals(port))
			sb.append(":").append(port);
		sb.append("/");
		if (isUpload)
			sb.append(destpath);
		else
			sb.append(srcpath);
		String s = ts.parseInState(sb.toString());
		ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, s);
	}

	// Uses the unresolved fields, so the request event shows state references rather than their
	// values.
	private String buildNameRequest() {
		StringBuffer sb = new StringBuffer(256);
		sb.append("ftp://");
		// the password is masked so it does not end up in the event log
		sb.append(username).append(":").append(StrUtil.isEmpty(password) ? password : "****").append("@");
		sb.append(host);
		if (!PORT_DEFAULT.equals(port))
			sb.append(":").append(port);
		sb.append(", src: " + srcpath + "");
		sb.append(", dest: " + destpath + "");
		sb.append(", upload " + isUpload + "");
		return sb.toString();
	}

	// An empty username selects an anonymous login. The remote source path is copied to the local
	// destination path, which is returned for the caller to read. An exception from closing is
	// logged and swallowed, so it never hides an error from the transfer itself.
	static String runDownload(String host, int port, String username, String password, String spath, String dpath, boolean xferType, boolean passive) throws IOException {
		FTPClient ftpClient = new FTPClient(true);
		ftpClient.setMode(passive);
		try {
			ftpClient.openConnection(host, port);
			if (StrUtil.isEmpty(username))
				ftpClient.loginAnonymous();
			else
				ftpClient.login(username, password);
			ftpClient.downloadFile(spath, dpath, xferType);
		} finally {
			try {
				ftpClient.closeConnection();
			} catch (Exception e) {
				log.error("Failed to downLoad: ", e);
			}
		}
		return dpath;
	}

	// The client's upload call takes the remote destination first and the local source second.
	// "success" is returned only when connecting, logging in and uploading all finish without an
	// exception, and closing is handled as in runDownload.
	static String runUpload(String host, int port, String username, String password, String spath, String dpath, boolean xferType, boolean passive) throws IOException {
		FTPClient ftpClient = new FTPClient(true);
		ftpClient.setMode(passive);
		String out = "success";
		try {
			ftpClient.openConnection(host, port);
			if (StrUtil.isEmpty(username))
				ftpClient.loginAnonymous();
			else
				ftpClient.login(username, password);
			ftpClient.uploadFile(dpath, spath, xferType);
		} finally {
			try {
				ftpClient.closeConnection();
			} catch (Exception e) {
				log.error("Failed to upload: ", e);
			}
		}
		return out;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDestpath() {
		return destpath;
	}

	public void setDestpath(String path) {
		destpath = path;
	}

	public String getSrcpath() {
		return srcpath;
	}

	public void setSrcpath(String spath) {
		srcpath = spath;
	}

	public boolean isUpload() {
		return isUpload;
	}

	public void setUpload(boolean upload) {
		isUpload = upload;
	}

	public String getOnError() {
		return onError;
	}

	public void setOnError(String onError) {
		this.onError = onError;
	}

	public String getTtype() {
		return ttype;
	}

	public void setTtype(String ttype) {
		this.ttype = ttype;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	// The else pairs with the inner isUpload test, so an empty host gives just "FTP"; with host
	// "h" the result is "FTP put h" for an upload and "FTP get h" for a download.
	public String generateName() {
		final StringBuilder buf = new StringBuilder(DEFAULT_STEP_NAME);
		if (!StringUtils.isEmpty(getHost()))
			if (isUpload()) {
			buf.append(" put ").append(getHost());
	} else {
			buf.append(" get ").append(getHost());
	}
		return buf.toString();
	}
}
