package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Checks that the HTTP response code matches the parameterized expression.
 * <p>
 * The default pattern checks for any http response codes beyond the
 * 2xx or 3xx range, which means there was a problem of some sort.
 * </p>
 * 
 */
@com.obvelor.lisa.annotations.Assertion(nameKey="com.obvelor.lisa.test.CheckResultHTTPResponseCode.name",
        descriptionKey="com.obvelor.lisa.test.CheckResultHTTPResponseCode.description",
        moduleKey="com.obvelor.lisa.core.ModuleCore",
        category="html",
        controller="com.obvelor.lisa.editor.CompactAssertController", editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckResultHTTPResponseCode extends CheckResult {

	private static final String TYPE_NAME = ModuleLegacy.resources.get("test.crhttpresp.typeNameMsg");

	@NonNls
	public final static String PARAM = "param";

	/**
	 * Used when the response code property is absent; it parses to -1, which lies outside 400 to
	 * 599.
	 */
	private static final String DEFAULT_RESPONSE_CODE = "-1";

	String param;
	/**
	 * Marked transient, so it is not kept across serialization and is rebuilt lazily in evaluate.
	 */
	transient volatile Pattern compiledPattern;

	@NonNls
	private final static String DEFAULT_PATTERN = "[45]\\d\\d";
	private boolean useDefaultPattern; // true = match 4xx and 5xx numerically instead of via regex

	public CheckResultHTTPResponseCode() {
	}

	/**
	 * Constructor used when the test element is created by a wizard.
	 * 
	 * @param codeExpression
	 * @param then
	 */
	public CheckResultHTTPResponseCode(String codeExpression, String then) {
		param = codeExpression;
		compiledPattern = Pattern.compile(param);
		setThen(then);

		// Only the exact default text switches to the numeric check; initialize never sets this
		// flag, so an assertion loaded from XML uses the regex.
		if (DEFAULT_PATTERN.equals(codeExpression))
			useDefaultPattern = true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.obvelor.lisa.test.CheckResult#getTypeName()
	 */
	public String getTypeName() {
		return TYPE_NAME;
	}

	/**
	 * @return pattern used to match http response code. This may be an
	 *         expression.
	 */
	public String getParam() {
		return param;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.obvelor.lisa.test.CheckResult#getCustomParameters()
	 */
	public ParameterList getCustomParameters() {
		ParameterList pl = new ParameterList();
		pl.addParameter(new Parameter(ModuleLegacy.resources.get("test.crhttpresp.regexparam"), PARAM, param,
		        String.class));
		return pl;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.obvelor.lisa.test.CheckResult#evaluate(com.obvelor.lisa.test.TestExec,
	 *      java.lang.Object)
	 */
	@Override
	protected boolean evaluate(TestExec ts, Object ignored) {

		String value = null;
		try {
			String propName = "lisa." + ts.getCurrentNodeName() + ".http.responseCode";
			value = ts.getStateString(propName, DEFAULT_RESPONSE_CODE);
			int result = -1;
			try {
				result = Integer.valueOf(value);
			} catch (NumberFormatException nfe) {
				// Rethrown with a localized message naming the property and its value, so the
				// catch below can report it.
				throw new NumberFormatException(ModuleCore.resources.get("autogen.test.CheckResultHTTPResponseCode.str.2", propName, value));
			}

			boolean matched;

			// Same result as "[45]\\d\\d" for codes in range, e.g. 404 and 503 match, 200 and 302
			// do not.
			if (useDefaultPattern)
				matched = result >= 400 && result <= 599;
			else {
				if (compiledPattern == null) {
					compiledPattern = Pattern.compile(param);
                }

				// matches() requires the whole code to fit the pattern, so "4\\d\\d" rejects 4040.
				matched = compiledPattern.matcher(String.valueOf(result)).matches();
            }

			// A match is the reported case here, so the log and fail detail name the code and,
			// when stored, the request URL.
			if (matched) {
				StringBuffer sb = new StringBuffer(1024);

				sb.append(getDescriptive()).append(": ").append(result);

				String url = (String) ts.getStateObject("lisa." + ts.getCurrentNodeName() + ".http.requestURL");
				if (url != null) 
					sb.append("\n").append(ModuleLegacy.resources.get("test.crhttpresp.requesturl")).append(url);

				String s = sb.toString();
				setLog(s);
				setFailDetail(s);
			}

			return matched;
		}
		// failed to convert the state variable into an integer
		catch (NumberFormatException nfe) {
            			// Raises event 23, as the undefined-property failures in the other
            			// assertions do.
            			ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, getName(), nfe.getMessage(), false, false, ts.getCurrentNodeName(), ts.getCurrentNodeUid());
            			setFailDetail(nfe.getMessage());			
		} catch (Throwable tw) {
			setFailDetail(ModuleCore.resources.get("autogen.test.CheckResultHTTPHeaderField.str.5",tw.toString()));
		}
		finally
		{
		    	setValueDetail(value, (useDefaultPattern) ? DEFAULT_PATTERN : param);		
		}

		return false;
	}

	/**
	 * Initialize this assertion from XML.
	 * 
	 * @param rNode XML node
	 * @exception TestDefException exception if test definition invalid
	 */
	public void initialize(Element rNode) throws TestDefException {
		param = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, PARAM));

		if (param == null) 
			throw new TestDefException(rNode.getAttribute("name"), ModuleLegacy.resources.get("test.crhttpresp.needparam"), null);

		// Compiling here makes a bad pattern fail while loading rather than on first evaluation.
		compiledPattern = Pattern.compile(param);

	}
    @Override
    public boolean supportsDynamicResponseToAssertion() {
        return false;
    }
}
