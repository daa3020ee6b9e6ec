package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@com.obvelor.lisa.annotations.Assertion(
  nameKey = "com.obvelor.lisa.test.CheckResultRegEx.name", 
  descriptionKey = "com.obvelor.lisa.test.CheckResultRegEx.description", 
  moduleKey = "com.obvelor.lisa.core.ModuleCore", 
  category = "other", 
  controller = "com.obvelor.lisa.editor.CompactAssertController", 
  editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckResultRegEx extends CheckResult {
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
  private static Log LOGGER = LogFactory.getLog("com.obvelor.lisa.test.CheckResultRegEx");

  @NonNls
  public static final String PARAM = "param";

  private String param;
  public static final String EXACT_START = "\\A";
  public static final String EXACT_END = "\\Z";

  public CheckResultRegEx() {
  }

  public CheckResultRegEx(String regex, String then) {
    param = regex;
    setThen(then);
  }

  public String getTypeName() {
    return ModuleLegacy.resources.get("test.crregex.typeNameMsg");
  }

  /**
   * Set the regEx expression that this test will use
   * 
   * @param param
   *          regEx
   */
  public void setParam(String param) {
    this.param = param;
  }

  /**
   * Retrieve the regEx expression this test is using
   * 
   * @return regEx
   */
  public String getParam() {
    return param;
  }

  /**
   * Get the parameters used for this check. In this case, just a regEx
   * expression.
   * 
   * @return <code>ParameterList</code> to use.
   * 
   * @see com.obvelor.util.ParameterList
   */
  public ParameterList getCustomParameters() {
    ParameterList pl = new ParameterList();
    pl.addParameter(new Parameter(ModuleLegacy.resources.get("test.crregex.regexparam"), PARAM, param, String.class, true));
    return pl;
  }

  // javadoc in base class
  protected boolean evaluate(TestExec ts, Object oresult) {
    // result and expectation start null so the finally block can still record value detail when
    // evaluation fails before they are set.
    String result = null;
    String expectation = null;
    try {
      // no result, no pass
      if (oresult == null) {
        setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultRegEx.str.0"));
        return false;
      }

      // we had a result, so do pattern matching
      result = oresult.toString();

      // parse in any state variables in our parameter
      String sParam = ts.parseInState(param);
      expectation = ModuleCore.resources.get("autogen.test.CheckResultRegEx.str.3", sParam);

      // the parsed parameter still refers to an undefined property
      if (TestExec.hasState(sParam) ) {
        String err = ModuleLegacy.resources.get("test.assertion.undefinedProperty",sParam);
        ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), err, false, false, ts.getCurrentNodeName(), ts.getCurrentNodeUid());
        // Thrown only to reach the IllegalStateException handler below, which turns it into a
        // plain failure instead of a runtime error.
        throw new IllegalStateException(err);
      }

      // regex to find pattern
      boolean found = regEx(ts, param, result);

      // Fail detail is set only for the outcome that fails the assertion: a match when asserting
      // false, or no match when asserting true.
      if (isAssertTrue() && found) {
        setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultRegEx.str.1", sParam, ts.parseInState(result)));
      } else if (!isAssertTrue() && !found) {
        setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultRegEx.str.2", sParam, ts.parseInState(result)));
      }
      // The raw match result is returned; the base class applies the assert-true or assert-false
      // sense.
      return found;
    } // catch illegal state & handle here, don't re-raise
    catch (IllegalStateException ise) {
      setFailDetail(ise.getMessage());
      return false;
    } catch (Throwable tw) {
      String msg = ModuleCore.resources.get("autogen.test.CheckResultHTTPHeaderField.str.5", tw.toString());
      setFailDetail(msg);
      ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), msg);
      throw new RuntimeException(tw);
    } finally {
      // Runs on every path, including the early null-result return, so the actual and expected
      // values are always reported.
      setValueDetail(ts.parseInState(result), expectation);
    }

  }

  // javadoc in base class
  public void initialize(Element rNode) throws TestDefException {
    // get a param, NOT NULL
    Element pEl = XMLUtils.findChildElement(rNode, PARAM);
    // A missing param element yields an empty pattern, which matches any contents.
    this.param = XMLUtils.getChildText(pEl);
    if (this.param == null)
      this.param = "";
  }

  /**
   * Static method that may be used by any component wanting to run a regex
   * expression on some contents.
   */
  public static boolean regEx(TestExec ts, String ex, String contents) {
    return regEx(ts, ex, contents, true);
  }

  /**
   * Search a body of text, contents, for a regex expression
   * 
   * @param testExec
   *          <code>TestExec</code> used to parse state values, may be null.
   * @param regexp
   *          Pattern to use for the regex. The pattern may contain parameterized
   *          state values, ${abc} and all will be replaced
   * @param contents
   *          The text to search for the pattern
   * @param parseContents
   *          whether state values in the contents are parsed in as well
   * 
   * @return boolean denoting whether the pattern was found in the given text
   */
  public static boolean regEx(TestExec testExec, String regexp, String contents, boolean parseContents) {
    // if we have state, parse it in
    if (testExec != null) {
      // Parsing happens before compiling, so state values are inserted as regex text, not as
      // literal text.
      regexp = testExec.parseInState(regexp);
      if (parseContents) {
        contents = testExec.parseInState(contents);
      }
    }

    long startTime = System.currentTimeMillis();
    boolean isMatch = false;

    // compile the specified pattern
    Pattern pattern = RegexUtil.getPattern(regexp, Pattern.MULTILINE);

    // create the Matcher for the given input string
    Matcher matcher = pattern.matcher(contents);

    // searching from beginning of string till end of string
    if (matcher.find()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Found a match: '" + matcher.group() + "' Start: " + matcher.start() + " End: " + matcher.end());
      }
      isMatch = true;
    }
    long timeMillis = System.currentTimeMillis() - startTime;

    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Match: " + isMatch + " ms=" + timeMillis + " RegExp: '" + regexp + "' value: '" + contents + "'");
    }
    return isMatch;
  }

  /** Convenience for checking if an expressions is an absolute EXACT match. */
  public static boolean isExact(String ex) {
    // safeString is applied before the checks, so a null expression is treated like an empty one.
    ex = StrUtil.safeString(ex);
    return ex.startsWith(EXACT_START) && ex.endsWith(EXACT_END);
  }

  /** Convenience for removing the markers */
  public static String stripExact(String ex) {
    // Expects a string that passed isExact; a shorter one makes substring throw. For "\\Aabc\\Z"
    // the result is "abc".
    return ex.substring(EXACT_START.length(), ex.length() - EXACT_END.length());
  }

  /**
   * Add the anchor marker expressions, in their own right to provide EXACT
   * matching to a regEx text
   */
  public static String addExactExpression(String ex) {
    ex = StrUtil.safeString(ex);
		// Each marker is added only if absent, so calling this twice gives the same string.
		if (!ex.startsWith(EXACT_START))	ex = EXACT_START+ex;
		if (!ex.endsWith(EXACT_END))	ex = ex+EXACT_END;			
    return ex;
  }

  /** Simple array of regex codes that need to be escaped */
  public static final byte[] ESCAPE_THESE = { '[', '\\', '^', '$', '.', '|', '?', '*', '+', '(', ')', '{', '}' };

  /** Utility method to escape any token or sequence for inclusion in a regex */
  public static String escapeForRegEx(String token) {
    token = StrUtil.safeString(token);
    // Sized for roughly one escape per four characters; StringBuffer grows if more are needed.
    StringBuffer sb = new StringBuffer((int) (token.length() * 1.25));
    for (int i = 0; i < token.length(); i++) {
      char ch = token.charAt(i);
      for (int x = 0; x < CheckResultRegEx.ESCAPE_THESE.length; x++) {
        // Only the listed characters get a backslash; for example "a.b" becomes "a\\.b". ']' is
        // not in the list.
        if (ch == CheckResultRegEx.ESCAPE_THESE[x]) {
          sb.append('\\');
          break;
        }
      }
      sb.append(ch);
    }
    return sb.toString();
  }

  /**
   * A regex will always be scoped globally within an assertion item.
   */
  public boolean isScopeGlobal() {
    return true;
  }
}
