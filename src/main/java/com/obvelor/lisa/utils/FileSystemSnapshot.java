/*
 * Lists a directory tree or a single file as indented text and stores it as the step's last
 * response. execute substitutes state into the location and fails through onError if the path does
 * not exist. Otherwise it calls buildSnapShot, which writes a header line and then walks entries
 * through buildFileList and writeFile. A static volatile flag lets stopOngoingScan cut a scan
 * short, and buildSnapShot clears it at the start of each scan. initialize and writeSubXML handle
 * the same four settings plus onFail, and the controller reuses the static writeXML.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Puts a step in the test which takes a snapshot of the directory structure
 * and puts the output in $lastReponse.  It can be recursive or not and
 * can show the dates and file sizes or not.  
 */

@Step(nameKey= "com.obvelor.lisa.utils.FileSystemSnapshot.name",
        descriptionKey="com.obvelor.lisa.utils.FileSystemSnapshot.description",
        moduleKey="com.obvelor.lisa.core.ModuleCore",
        category = "externalNodes",
        controller = "com.obvelor.lisa.utils.FileSystemSnapshotController",
        editor = "com.obvelor.lisa.utils.FileSystemSnapshotEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.filesysnode",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.filesysnode.lg")
 public class FileSystemSnapshot extends TestNode implements StepWithErrorHandler {

	static private final String TYPENAME = ModuleLegacy.resources.get("test.fsss.typeNameMsg");

	@NonNls
	static private final String NL = "\n";

	/**
	 * Shared by every scan in the JVM: stopOngoingScan stops any scan running at that moment, and
	 * each new buildSnapShot clears it.
	 */
	static private volatile boolean HACK_TO_CANCEL = false;
	
	protected static Log logger = LogFactory.getLog ("com.obvelor.lisa.utils.FileSystemSnapshot");


	@NonNls static final String LOCATION = "location";
	@NonNls static final String RECURSIVE = "recursive";
	@NonNls static final String SIZE = "size";
	@NonNls static final String DATE = "date";
	
	private String location;
	private boolean recursive;
	private boolean size;
	private boolean date;

	@NonNls
	public static final String ON_FAIL_PARAM = "onFail";

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own copy. The pattern comes
	 * from the lisa.fsss.dateformat system property, or else a resource default, and is read the
	 * first time a thread formats a date.
	 */
	private static ThreadLocal<SimpleDateFormat> simpleDateFormat = 
		new ThreadLocal<SimpleDateFormat>() {
			synchronized protected SimpleDateFormat initialValue () {
				return new SimpleDateFormat(System.getProperty("lisa.fsss.dateformat", 
						ModuleCore.resources.get("autogen.utils.FileSystemSnapshot.str.4")));
			}
	};

	private String onError = "abort";

	public String getTypeName() {
		return TYPENAME;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public boolean isRecursive() {
		return recursive;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	public boolean isShowSize() {
		return size;
	}

	public void setShowSize(boolean showSize) {
		this.size = showSize;
	}

	public boolean isShowDate() {
		return date;
	}

	public void setShowDate(boolean date) {
		this.date = date;
	}

	public void execute(TestExec ts) throws TestRunException {
		try {
			String from = "";
			from = ts.parseInState(location);
			logger.info("Getting snapshot of " + from);

			File file = new File(from);
			// A missing path logs a warning and then throws, so the catch below handles it like
			// any other failure.
			if (!file.exists()) {
				String msg = ModuleLegacy.resources.get("editor.fsss.badpath");
				ts.warn(msg, from);
				String errMsg = msg + " " + from;
				throw new FileNotFoundException(errMsg);
			}

			ts.raiseEvent(TestEvent.EVENT_NODE_TARGET, name, from, false);
			ts.raiseEvent(TestEvent.EVENT_REQUEST, name, from, false);

			String snapshot = buildSnapShot(from, recursive, size, date);
			ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, snapshot);
			ts.setLastResponse(snapshot);

		} catch (Exception e) {

			// On any failure the last response is set to null before the node-failed event, so
			// later steps see null rather than an earlier step's response.
			ts.setLastResponse(null);
			raiseNodeFailedEvent (ts, onError, name, LisaException.exceptionToString (
					ModuleCore.resources.get("autogen.utils.FileSystemSnapshot.str.2"), 
					name, e.getMessage(), e), e);
		}

	}

	/**
	 * Produces the header line and then one line per entry; the top entry has no indent and each
	 * level below it adds two spaces.
	 */
	public static String buildSnapShot(String from, boolean recursive, boolean showSize, boolean showDate) {
		HACK_TO_CANCEL = false;
		StringBuffer sb = new StringBuffer(128);
		sb.append(ModuleLegacy.resources.get("test.fsss.ssof")).append(" ").append(from).append(NL);				
		buildFileList(sb, 0, new File(from), recursive, showSize, showDate, true);
		return sb.toString();
	}
	public static void stopOngoingScan () {
		HACK_TO_CANCEL = true;
	}

	private static void buildFileList(StringBuffer sb, int indent, File f, boolean recursive, boolean showSize, boolean showDate, boolean firstTime) {
		if (!f.exists()) return;
		if (HACK_TO_CANCEL) return;

		boolean dir = f.isDirectory();
		// Size and date are shown for every file, but for a directory only in a non-recursive
		// scan; a recursive scan gives "docs/ rw " with no size, while "a.txt rw 120" keeps its
		// size.
		boolean showextra = dir ? !recursive : true;

		writeFile(sb, indent, f, showSize && showextra, showDate && showextra);
		// firstTime lets the top directory list its children even when not recursive, so a
		// non-recursive scan shows exactly one level.
		if (dir && (recursive || firstTime)) {
			File[] list = f.listFiles();
			// listFiles returns null when a directory cannot be listed; a message line indented
			// one space deeper than the directory is written instead.
			if (list==null) {
				// no list 
				for(int i =0;i < indent+1; i++) 
					sb.append(' ');

				sb.append(ModuleCore.resources.get("autogen.utils.FileSystemSnapshot.str.3", new String [] {f.getName()}));			
				sb.append(NL);
			} else {			
				// Sorting makes the output order independent of listFiles, which promises no
				// order.
				Arrays.sort(list, compFileNames);

				for(int i =0;i < list.length; i++) {
					buildFileList(sb, indent + 2, list[i], recursive, showSize, showDate, false);
				}
			}
		}
	}

	private static void writeFile(StringBuffer sb, int indent, File f, boolean size, boolean date) {

		// Padding at the front
		for(int i =0;i < indent; i++) {
			sb.append(' ');
		}
		sb.append(f.getName());
		if (f.isDirectory()) sb.append ('/');
		sb.append(' ');
		// Read and write flags follow the name; a 120-byte file "a.txt" that is readable but not
		// writable, at indent 2 with size only, prints as "  a.txt r- 120".
		sb.append(f.canRead() ? 'r' : '-');
		sb.append(f.canWrite() ? 'w' : '-');
		sb.append(' ');

		if (size) {
			sb.append(f.length());
			// The separating space is written only when both size and date are shown.
			if (date) sb.append(' ');
		}

		if (date) {
			sb.append(simpleDateFormat.get().format(new Date(f.lastModified())));
		}

		sb.append(NL);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer (1024);
		sb.append (ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.22"))
		.append (name)
		.append (ModuleCore.resources.get("autogen.utils.CommandLineExecNode.str.23"))
		.append (type);
		return sb.toString ();
	}

	public void initialize (TestCase test, Element node) throws TestDefException {
		// A missing location becomes an empty string and missing booleans become false; an empty
		// onFail falls back to "abort" instead of failing.
		location = StrUtil.safeString(XMLUtils.findChildGetItsText(node, LOCATION));
		recursive = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(node, RECURSIVE), false);
		size = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(node, SIZE), false);
		date = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(node, DATE), false);
		onError = XMLUtils.findChildGetItsText(node, ON_FAIL_PARAM);
        if (StrUtil.isEmpty(onError)) setOnError("abort");
	}

	/**
	 * Use this method to write this node out to XML.
	 */
	public static void writeXML (PrintWriter pw, String location, boolean recursive, boolean size, boolean date) {
		// Writes the four settings but not onFail, so writeSubXML and the controller each append
		// it themselves.
		XMLUtils.streamTagAndChild(pw, LOCATION, location);
		XMLUtils.streamTagAndChild(pw, RECURSIVE, new Boolean(recursive).toString ());
		XMLUtils.streamTagAndChild(pw, SIZE, new Boolean(size).toString ());
		XMLUtils.streamTagAndChild(pw, DATE, new Boolean(date).toString ());
	}

	public void writeSubXML (PrintWriter pw) {
		writeXML(pw, location, recursive, size, date);
		XMLUtils.streamTagAndChild(pw, ON_FAIL_PARAM, onError);
	}


	@NonNls
	public static void main(String[] args) {
        // Prints a recursive snapshot of a directory with sizes and dates, then a snapshot of a
        // single file, which yields only the header and that file's line.
        String s = buildSnapShot("/home/user/tmp", true, true, true);
		System.out.println(s);
		System.out.println();
		s = buildSnapShot("/home/user/tmp/lisa-demo.zip", true, false, true);
		System.out.println(s);
		System.exit(0);
	}

	private static Comparator compFileNames = new Comparator ()  {
		public int compare (Object o1,  Object o2)  {
			File f1 = (File)o1;
			File f2 = (File)o2;
			
			String name1 = f1.getName();
			String name2 = f2.getName();
			// String.compareTo on the bare names is case-sensitive, so "B.txt" sorts before
			// "a.txt".
			return name1.compareTo(name2);
		}
	};

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.model.StepWithErrorHandler#getOnError()
	 */
	public String getOnError() {
		return onError;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.model.StepWithErrorHandler#setOnError(java.lang.String)
	 */
	public void setOnError(String onError) {
		this.onError = onError;
	}

}
