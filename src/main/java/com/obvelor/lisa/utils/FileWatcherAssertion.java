/*
 * Assertion that waits for a regular expression to appear in a file. initialize reads the delay,
 * poll interval, timeout, file and expression from child elements of the XML node, and
 * getCustomParameters exposes the same five values. The work is done in the static evaluateFile,
 * which FileTailThread also calls. After an optional delay it polls the file, reading only bytes
 * added since the previous pass, until the pattern matches, the timeout runs out or the test is
 * ending. It returns true on a match, and evaluate returns that result unchanged while filling in
 * the fail and value details.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Simple file watching assertion
 */
@Assertion(nameKey = "com.obvelor.lisa.utils.FileWatcherAssertion.name", descriptionKey = "com.obvelor.lisa.utils.FileWatcherAssertion.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "other", controller = "com.obvelor.lisa.editor.DefaultAssertController", editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class FileWatcherAssertion extends CheckResult
{
    protected static org.apache.commons.logging.Log cat = org.apache.commons.logging.LogFactory.getLog(FileWatcherAssertion.class.getName());

	/** Parameter name - Value: {@value} */
	@NonNls
	public static final String PARAM_DELAY_TIME = "delaytime";
	/** Parameter Description */
	public static final String PARAM_DELAY_TIME_DESC = ModuleLegacy.resources.get("test.fwa.delaytimeparam");
	/**
	 * Times are strings so they can hold state references; evaluateFile resolves and parses them
	 * as whole seconds.
	 */
	private String delayTime = "0";

	/** Parameter name - Value: {@value} */
	@NonNls
	public static final String PARAM_TIME_BETWEEN_CHECKS = "timebetween";
	/** Parameter Description */
	public static final String PARAM_TIME_BETWEEN_DESC = ModuleLegacy.resources.get("test.fwa.timebetweenparam");
	private String timeBetweenChecks = "0";

	/** Parameter name - Value: {@value} */
	@NonNls
	public static final String PARAM_TIMEOUT = "timeout";
	/** Parameter Description */
	public static final String PARAM_TIMEOUT_DESC = ModuleLegacy.resources.get("test.fwa.timeoutparam");
	private String timeout = "0";

	/** Parameter name - Value: {@value} */
	@NonNls
	public static final String PARAM_FILE_TO_WATCH = "filetowatch";
	/** Parameter Description */
	public static final String PARAM_FILE_TO_WATCH_DESC = ModuleLegacy.resources.get("test.fwa.filetowatch");
	private String fileToWatch = "";

	/** Parameter name - Value: {@value} */
	@NonNls
	public static final String PARAM_EXPRESSION = "expression";
	/** Parameter Description */
	public static final String PARAM_EXPRESSION_DESC = ModuleLegacy.resources.get("test.fwa.expression");
	private String expression = "";

	/**
	 * Type Name
	 * @return
	 */
	public String getTypeName() {
		return ModuleLegacy.resources.get("test.fwa.typeNameMsg");
	}

	/**
	 * Delay before looking at the file
	 * @return
	 */
	public String getDelayTime()
	{
		return delayTime;
	}

	/**
	 * Delay before looking at the file again
	 * @return
	 */
	public String getTimeBetweenChecks()
	{
		return timeBetweenChecks;
	}

	/**
	 * The name of the file being watched
	 * @return
	 */
	public String getFileToWatch()
	{
		return fileToWatch;
	}

	/**
	 * The expression being evaluated in the file
	 * @return
	 */
	public String getExpression()
	{
		return expression;
	}

	/**
	 * The timeout on the assertion
	 * @return
	 */
	public String getTimeout()
	{
		return timeout;
	}

	/**
	 * Model for the params
	 * @return
	 */
	public ParameterList getCustomParameters()
	{
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(PARAM_DELAY_TIME_DESC, PARAM_DELAY_TIME, String.valueOf(delayTime), String.class));
		pl.addParameter(new Parameter(PARAM_TIME_BETWEEN_DESC, PARAM_TIME_BETWEEN_CHECKS, String.valueOf(timeBetweenChecks), String.class));
		pl.addParameter(new Parameter(PARAM_TIMEOUT_DESC, PARAM_TIMEOUT, String.valueOf(timeout), String.class));
		pl.addParameter(new Parameter(PARAM_FILE_TO_WATCH_DESC, PARAM_FILE_TO_WATCH, fileToWatch, InputStream.class, true));
		pl.addParameter(new Parameter(PARAM_EXPRESSION_DESC, PARAM_EXPRESSION, expression, String.class, true));
		return pl;
	}

	/**
	 * Evaluate the assertion
	 * @param ts
	 * @param oresult
	 * @return true if the expression was found in the file, false otherwise.
	 */
	protected boolean evaluate(TestExec ts, Object oresult) 
	{
        // The resolved name is used only for the value detail; evaluateFile receives the raw
        // fileToWatch and resolves it itself.
        String fileName = ts==null?fileToWatch:ts.parseInState(fileToWatch);
		if (oresult == null) 
		{
			setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultRegEx.str.0"));
			setValueDetail("<<null>>", fileName);
			return false;
		}
        StringBuffer failDe = new StringBuffer();
        List<String> values = new ArrayList<String>();
		try 
		{
            // Passing false means text already in the file before the check began is searched too.
            boolean res = evaluateFile(ts, fileToWatch, expression, delayTime, timeout, timeBetweenChecks, failDe, values, false);
            // failDe gets text only on a match, so the fail detail is set only then.
            if (res) {
                setFailDetail(failDe.toString());
            }
            return res;
		} 
		catch (Exception e) 
		{
			// Any exception, such as a missing file, raises an abort event and routes the test to
			// the abort node.
			setFailDetail(ModuleCore.resources.get("autogen.dynexec.CheckInvocationEx.str.6", new String[] {e.toString()}));
			ts.raiseEvent(TestEvent.EVENT_ABORT,  ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.4"), 
						  ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.5",new String[] {fileToWatch}), e);
			ts.setNextNode("abort");
			return false;
		}
        finally {
            // evaluateFile adds exactly two entries (text read, then a description of the search)
            // once it is past the delay. If it stopped earlier, the list holds fewer, and the
            // result object and file name are shown instead.
            if (values.size()==2)
                setValueDetail(values.get(0), values.get(1));
            else
                setValueDetail(oresult != null ? oresult.toString() : "<<null>>", fileName);
        }
	}

	/**
	 * Initialize the assertion
	 * @param rNode
	 * @throws TestDefException
	 */
	public void initialize(Element rNode) throws TestDefException {
		// A missing child element yields null. Only the file and the expression are required, and
		// each missing one throws TestDefException.
		delayTime           = XMLUtils.findChildGetItsText(rNode, PARAM_DELAY_TIME);
        timeBetweenChecks   = XMLUtils.findChildGetItsText(rNode, PARAM_TIME_BETWEEN_CHECKS);
        timeout             = XMLUtils.findChildGetItsText(rNode, PARAM_TIMEOUT);
        fileToWatch         = XMLUtils.findChildGetItsText(rNode, PARAM_FILE_TO_WATCH);
        expression          = XMLUtils.findChildGetItsText(rNode, PARAM_EXPRESSION);
        if (fileToWatch == null) {
            cat.error(ModuleLegacy.resources.get("test.fwa.musthave.file"));
            fileToWatch = "";
            throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.fwa.musthave.file"), null);
        }
        if (expression == null) {
            cat.error(ModuleLegacy.resources.get("test.fwa.musthave.expression"));
            fileToWatch = "";
            throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.fwa.musthave.expression"), null);
        }

	}

	/**
	 * Static that manages the evaluation. Recycled for the TailFile assertions
     *
     * @param ts
     * @param fileToWatch
     * @param expression
     * @param delayTime
     * @param timeout
     * @param timeBetweenChecks
     * @param failDet
     * @param values
     * @param ignoreExistingContent
     * @return
     */
    public static boolean evaluateFile(TestExec ts, String fileToWatch, String expression, String delayTime, String timeout, String timeBetweenChecks, StringBuffer failDet, List<String> values, boolean ignoreExistingContent) throws IOException {
		RandomAccessFile file = null;

		try {
			// These defaults apply when ts is null or a value fails to parse: 120 s timeout, 10 s
			// between checks, 10 s initial delay. Values parsed before the failing one keep their
			// parsed value. For example, timeout "30", timebetween "x" and delay "5" give to=30,
			// tbc=10, dt=10.
			int to  = 120, tbc = 10, dt  = 10;
            if (ts!=null) {
                try
                {
                    to  = Integer.parseInt(ts.parseInState(timeout));
                    tbc = Integer.parseInt(ts.parseInState(timeBetweenChecks));
                    dt  = Integer.parseInt(ts.parseInState(delayTime));
                }
                catch (Exception ex)
                {
                    cat.warn("Failed to set timeouts for FileWatcher Assertion or TailFile Companion.  Make sure you are using number values. We'll use defaults and continue to run.");
                }
            }

			// Checked before the delay, so an ending test does not wait at all.
			if (ts != null && ts.isTestEnding()) {
				return false;
			}

			if (dt > 0) {
				try {
					Thread.sleep(dt * 1000);
				} catch (InterruptedException e) {
				}
			}

			String checkforthis = null;
			if (ts != null) {
				checkforthis = ts.parseInState(expression);
			} else {
				checkforthis = expression;
			}

			String fileName = ts==null?fileToWatch:ts.parseInState(fileToWatch);
            // Slot 0 is overwritten on every pass with all text read so far, and slot 1 describes
            // the expression and file; every access locks the list itself.
            if (values!=null) {
                synchronized(values) {
                    values.add("");
                    values.add(ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.8",
                                                        new String[]{checkforthis, fileName}));
                }
            }

			long startTime = System.currentTimeMillis();
			boolean matchFound = false;
			Pattern pattern = RegexUtil.getPattern(checkforthis, Pattern.MULTILINE);
         long filePointer = 0;
         // A missing file throws FileNotFoundException here, which leaves through the finally
         // block.
         file = new RandomAccessFile(fileName, "r");
         // If the starting filePointer is 0 and we don't want to include all existing content in the file
         // move the filePointer to the last position in the file. We'll only see lines written after our
         // monitoring begins
         if (ignoreExistingContent)
         {
            File f = new File(fileName);
            if (f.exists())
               filePointer = file.length();
         }
         // fileContents holds only the current pass's text and is what gets matched, so a match
         // split across two passes is not found. allFileContents accumulates everything read, for
         // the value detail.
         StringBuffer fileContents = new StringBuffer();
         StringBuffer allFileContents = new StringBuffer();
			do 
			{
				if (ts != null && ts.isTestEnding()) 
				{
					return false;
				}
				long fileLength = file.length();
				//catch roll of log files.
				if (fileLength < filePointer) 
				{
					file = new RandomAccessFile(fileName, "r");
					filePointer = 0;
				}

            fileContents.setLength(0);
				// When the file has not grown, nothing is read and matchFound keeps its previous
				// false value.
				if (fileLength > filePointer) 
				{
					file.seek(filePointer);
                    // Read the new content one line at a time
                    for (String line = file.readLine(); line != null; line = file.readLine())
                    {
                        fileContents.append(line);
                        allFileContents.append(line);
                    }
                // Saves the position after the last line read, so the next pass starts at new
                // bytes only.
                filePointer = file.getFilePointer();
					if (cat.isDebugEnabled())
						cat.debug("(evaluateFile) looking at file contents " + fileContents);
					Matcher match = pattern.matcher(fileContents);
					matchFound = match.find();

					// failDet is null when called from FileTailThread, so no fail text is built
					// then.
					if (matchFound && failDet!=null) {
						failDet.append(ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.6")).append(checkforthis).append(ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.7")).append(fileContents);
					}
				}

                if (values!=null) {
                    synchronized(values) { values.set(0, allFileContents.toString()); }
                }
				// Sleeps only when another pass will follow. to=0 means no timeout, and tbc=0
				// polls with no pause. Example: to=30, tbc=10 gives passes at about 0, 10 and 20 s
				// after the delay; after the third sleep 30 s have elapsed and the loop ends.
				if (tbc > 0 && !matchFound && (to == 0 || (System.currentTimeMillis() - startTime < to * 1000))) 
				{
					try
					{
						Thread.sleep(tbc * 1000);
					} catch (InterruptedException e)
					{
					}
				}
			} while (!matchFound && (to == 0 || (System.currentTimeMillis() - startTime < to * 1000)));

			return matchFound;
		} finally 
		{
			// Runs on every exit, including the test-ending returns and exceptions; file is still
			// null if opening failed.
			StreamHelp.close(file);
		}
	}

	/**
	 * Nope
	 */
	public boolean supportsDesignTimeExecution()
	{
		return false;
	}

	/**
	 * Nope
	 */
	public boolean supportsDynamicResponseToAssertion()
	{
		return false;
	}
}
