/*
 * Records the current time, shifted by a configurable offset, as text in a test state property
 * before a step, after it, or both. initialize reads six settings from an XML element, adds each
 * to the parameter list and then passes it to its setter, which writes the value into that
 * parameter and a field; writeXML emits the same six tags in return. subPreFilter and
 * subPostFilter call timeStamp when enabled, which resolves the offset and pattern against the
 * TestExec and stores the formatted time under the pre or post key. The setters rely on initialize
 * having added their parameter first.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.GUID;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrDateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Plain time stamp filter. Outputs to a prop key.
 */
@Filter(nameKey = "com.obvelor.lisa.test.TimeStampFilter.name", descriptionKey = "com.obvelor.lisa.test.TimeStampFilter.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "util", controller = "com.obvelor.lisa.test.TimeStampFilterController", editor = "com.obvelor.lisa.test.TimeStampFilterEditor")
public class TimeStampFilter extends FilterBaseImpl {

    private static final long serialVersionUID = 1L;

    public static final String FILTER_TITLE = ModuleCore.resources.get("autogen.test.TimeStampFilter.str.0", new String[0]);  // TRANSLATE

    // parameters
    @NonNls
    public static final String DATE_PATTERN = "datePattern";

    public static final String DATE_PATTERN_LABEL = ModuleCore.resources.get("autogen.test.TimeStampFilter.str.2", new String[0]);  // TRANSLATE

    // hardcoded, well known date patterns we want to test at runtime
    @NonNls
    public static final String DATE_PATTERN_RFC3339 = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    @NonNls
    public static final String DATE_PATTERN_WSDL_DATETIME = "yyyy-MM-dd'T'HH:mm:ssZ";

    @NonNls
    public static final String DATE_PATTERN_WSDL_DATETIME_NO_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss";

    @NonNls
    public static final String DATE_PATTERN_WSDL_DATE = "yyyy-MM-dd";

    /**
     * Uses HH, the 24-hour clock, so 15:00 prints as 15:00.
     */
    @NonNls
    public static final String DATE_PATTERN_WSDL_TIME = "HH:mm:ssZ";

    // pretty names for hardcoded formats

    @NonNls
    private static final String DATE_PATTERN_WSDL_DATETIME_LABEL = "WSDL DATETIME (SAML)";

    @NonNls
    private static final String DATE_PATTERN_WSDL_DATETIME_NO_TIMEZONE_LABEL = "WSDL DATETIME No Timezone";

    @NonNls
    private static final String DATE_PATTERN_WSDL_DATE_LABEL = "WSDL DATE";

    @NonNls
    private static final String DATE_PATTERN_WSDL_TIME_LABEL = "WSDL TIME";

    @NonNls
    private static final String DATE_PATTERN_RFC3339_LABEL = "RFC 3339";

    /**
     * Choices for the date pattern: an initial null entry, then display labels rather than raw
     * patterns; getDatePattern(String) turns a chosen label into its pattern when the timestamp is
     * taken.
     */
    public static final String[] date_pattern_defaults = { null, DATE_PATTERN_WSDL_DATETIME_LABEL,
            DATE_PATTERN_WSDL_DATETIME_NO_TIMEZONE_LABEL, DATE_PATTERN_WSDL_DATE_LABEL, DATE_PATTERN_WSDL_TIME_LABEL,
            DATE_PATTERN_RFC3339_LABEL };

    @NonNls
    public static final String PRE_PROC_PARAM = "pre";

    public static final String PRE_PROC_PARAM_DESC = ModuleLegacy.resources.get("test.fts.pre", new String[0]);

    @NonNls
    public static final String POST_PROC_PARAM = "post";

    public static final String POST_PROC_PARAM_DESC = ModuleLegacy.resources.get("test.fts.post", new String[0]);

    public static final String PROP_PRE_PARAM = "preprop";

    public static final String PROP_POST_PARAM = "postprop";

    public static final String PROP_PRE_PARAM_DESC = ModuleLegacy.resources.get("test.fts.prepropdesc", new String[0]);

    public static final String PROP_POST_PARAM_DESC = ModuleLegacy.resources.get("test.fts.postpropdesc", new String[0]);

    private static final transient Log log = LogFactory.getLog(TimeStampFilter.class);

    /**
     * Timestamp offset, added to the current time when the timestamp is taken.
     */
    @NonNls
    public static final String OFFSET_PARAM = "Offset";

    public static final String OFFSET_PARAM_DESC = ModuleCore.resources.get("autogen.test.TimeStampFilter.str.11", new String[0]);  // TRANSLATE

    // members

    private ParameterList parameters = new ParameterList();

    private boolean pre;

    private boolean post;

    /**
     * Raw pattern as configured: it may be blank, a label such as "RFC 3339", a SimpleDateFormat
     * pattern, or text holding state vars.
     */
    private String ourDatePattern;

    private String postPropKey;

    private String prePropKey;

    // for performance, make check if date pattern has any state vars
    private boolean datePatternNeedsRuntimeParsing;

    // per-instance state key under which the timestamp formatter is cached in each TestExec's
    // state object space; only used when the date pattern has no state vars in it
    private String ourFormatterKey = "lisa.hidden.formatter." + GUID.newGUID();

    /**
     * Set by setDatePattern; when false, the timestamp falls back to Date.toString().
     */
    private boolean isNotBlankDatePattern;
    
	/**
	 * Offset text, resolved through parseInState on every timestamp and then converted by
	 * StrDateUtils.stringToMillis; initialize stores "0" when the element gives none.
	 */
	private String offset;
    
    /**
     * {@inheritDoc}
     */
    public String getTypeName() {
        return FILTER_TITLE;
    }

    /**
     * {@inheritDoc}
     */
    public ParameterList getParameters() {
        return parameters;
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(Element e) throws TestDefException {
        String tmp;

        // This filter is thread safe, set that
        super.setThreadSafe(true);

        // Setup pre/post instance
        tmp = XMLUtils.getAttributeOrChildText(e, POST_PROC_PARAM);
        // An empty read is kept as an empty string, and Boolean.valueOf("") gives false, so the
        // post flag defaults to off; only "true" in any letter case turns it on.
        if (StrUtil.isEmpty(tmp)) {
            tmp = "";
        }

        // The parameter must be added before setPost, because every setter looks up its parameter
        // by name to set its value.
        parameters.addParameter(new Parameter(POST_PROC_PARAM_DESC, POST_PROC_PARAM, tmp, Boolean.class));
        setPost(Boolean.valueOf(tmp).booleanValue());

        tmp = XMLUtils.getAttributeOrChildText(e, PRE_PROC_PARAM);
        if (StrUtil.isEmpty(tmp)) {
            tmp = "";
        }
        parameters.addParameter(new Parameter(PRE_PROC_PARAM_DESC, PRE_PROC_PARAM, tmp, Boolean.class));
        setPre(Boolean.valueOf(tmp).booleanValue());

        // Datepattern

        tmp = XMLUtils.getAttributeOrChildText(e, DATE_PATTERN);
        if (StrUtil.isEmpty(tmp)) {
            tmp = "";
        }
        // Stored with the label choices; setDatePattern then decides whether the pattern is parsed
        // at each run or formatted through a cached formatter.
        parameters.addParameter(new Parameter(DATE_PATTERN_LABEL, DATE_PATTERN, tmp, date_pattern_defaults));
        setDatePattern(tmp);

        // Setup pre/post key
        tmp = XMLUtils.getAttributeOrChildText(e, PROP_PRE_PARAM);
        if (StrUtil.isEmpty(tmp)) {
            tmp = "";
        }
        parameters.addParameter(new Parameter(PROP_PRE_PARAM_DESC, PROP_PRE_PARAM, tmp, TestExec.PROPERTY_PARAM_TYPE));
        setPrePropKey(tmp);

        tmp = XMLUtils.getAttributeOrChildText(e, PROP_POST_PARAM);
        if (StrUtil.isEmpty(tmp)) {
            tmp = "";
        }
        parameters.addParameter(new Parameter(PROP_POST_PARAM_DESC, PROP_POST_PARAM, tmp, TestExec.PROPERTY_PARAM_TYPE));
        setPostPropKey(tmp);
        
       	tmp = XMLUtils.getAttributeOrChildText(e, OFFSET_PARAM);
       	if (StrUtil.isEmpty(tmp)) {
       	    // An absent offset becomes "0" rather than empty, so writeXML writes "0" back and
       	    // timeStamp still runs it through stringToMillis.
       	    tmp = "0";
       	}
       	parameters.addParameter(new Parameter(OFFSET_PARAM_DESC, OFFSET_PARAM, tmp, String.class));
       	setOffset(tmp);
    }

    /**
     * {@inheritDoc}
     */
    public boolean subPreFilter(TestExec state) throws TestRunException {
        if (isPre()) {
            timeStamp(state, true, false);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public boolean subPostFilter(TestExec state) throws TestRunException {
        if (isPost()) {
            timeStamp(state, false, true);
        }
        return false;
    }

    private void timeStamp(TestExec state, boolean preFlag, boolean postFlag) throws TestRunException {
        try {
        	// Boxed so it can hold the null checked below; an empty offset leaves it at zero.
        	Long offsetMillis = 0L;
            if (!StrUtil.isEmpty(offset)) {   
            	String parsedOffset = state.parseInState(offset);
            	offsetMillis = StrDateUtils.stringToMillis(parsedOffset);
            	// Offset text that stringToMillis cannot convert fails the step: this
            	// TestDefException is caught below and rethrown wrapped in a TestRunException.
            	if (offsetMillis == null) {
            		throw new TestDefException(ModuleCore.resources.get("autogen.test.TimeStampFilter.str.12", //TRANSLATE
            				new String[]{parsedOffset}), new RuntimeException());
            	}
            }
            // Example: an offset that stringToMillis converts to 60000 gives a time one minute
            // ahead of the clock.
            Date theDate = new Date(System.currentTimeMillis() + offsetMillis); 
            String timeStamp = null;
            if (isNotBlankDatePattern) {
                // custom pattern
                if (datePatternNeedsRuntimeParsing) {
                    // Test at runtime now;

                    String parsedDatePattern = state.parseInState(getDatePattern());
                    // One more time, test for hardcoded good ones
                    parsedDatePattern = getDatePattern(parsedDatePattern);
                    // A fresh formatter each call, since the resolved pattern can differ between
                    // calls; a state value such as "WSDL DATE" is first mapped to "yyyy-MM-dd" by
                    // the line above.
                    SimpleDateFormat sdf = new SimpleDateFormat(parsedDatePattern);
                    timeStamp = sdf.format(theDate);
                } else {
                    // SimpleDateFormat is not thread-safe, so the formatter lives in each
                    // TestExec's state objects under this instance's GUID key instead of on the
                    // filter, which initialize flags thread-safe; the first call in a state builds
                    // it from the label-mapped pattern and later calls reuse it.
                    SimpleDateFormat tsFormatter = (SimpleDateFormat) state.getStateObject(ourFormatterKey); 
                    if (tsFormatter == null) {
                        tsFormatter = new SimpleDateFormat(getDatePattern(ourDatePattern));
                        state.setStateObject(ourFormatterKey, tsFormatter);
                    }
                    timeStamp = tsFormatter.format(theDate);
                }
            } else {
                // No date pattern; use java toString method
                timeStamp = theDate.toString();
            }
            // subPreFilter passes (true, false) and subPostFilter (false, true), so one key is
            // written per call; an empty key is passed to setStateValue as it stands.
            if (preFlag) {
                state.setStateValue(getPrePropKey(), timeStamp);
            } else if (postFlag) {
                state.setStateValue(getPostPropKey(), timeStamp);
            }
        } catch (Exception e) {
            // Any failure, including an invalid pattern rejected by the SimpleDateFormat
            // constructor, is logged and rethrown as a TestRunException with the same message.
            log.error(e.getMessage(), e);
            throw new TestRunException(e.getMessage(), e);
        }

        return;
    }

    /**
     * Output parameter to XML.
     * @param writer PrintWriter
     * @param params ParameterList
     */
    public static void writeXML(PrintWriter writer, ParameterList params) {
        // Writes the six settings under the tag names initialize reads; a parameter missing from
        // the list is written as an empty value, which initialize turns into an empty string or,
        // for the offset, "0".
        Parameter p = params.getParameter(PRE_PROC_PARAM);
        XMLUtils.streamTagAndChild(writer, PRE_PROC_PARAM, (p != null ? p.getValue() : ""));
        p = params.getParameter(POST_PROC_PARAM);
        XMLUtils.streamTagAndChild(writer, POST_PROC_PARAM, (p != null ? p.getValue() : ""));

        p = params.getParameter(DATE_PATTERN);
        XMLUtils.streamTagAndChild(writer, DATE_PATTERN, (p != null ? p.getValue() : ""));

        p = params.getParameter(PROP_PRE_PARAM);
        XMLUtils.streamTagAndChild(writer, PROP_PRE_PARAM, (p != null ? p.getValue() : ""));

        p = params.getParameter(PROP_POST_PARAM);
        XMLUtils.streamTagAndChild(writer, PROP_POST_PARAM, (p != null ? p.getValue() : ""));
        
        p = params.getParameter(OFFSET_PARAM);
        XMLUtils.streamTagAndChild(writer, OFFSET_PARAM, (p != null ? p.getValue() : ""));
    }

    // helper method that tests for date format keys
    protected String getDatePattern(String tmpPattern) {
        // Maps a display label to its built-in pattern, e.g. "WSDL DATETIME (SAML)" to
        // "yyyy-MM-dd'T'HH:mm:ssZ"; any other text, including null, is returned unchanged and used
        // as a pattern itself.
        String newPattern = tmpPattern;
        // test for hardcoded good ones
        if (StringUtils.equals(tmpPattern, DATE_PATTERN_RFC3339_LABEL)) {
            newPattern = DATE_PATTERN_RFC3339;
        } else if (StringUtils.equals(tmpPattern, DATE_PATTERN_WSDL_DATE_LABEL)) {
            newPattern = DATE_PATTERN_WSDL_DATE;
        } else if (StringUtils.equals(tmpPattern, DATE_PATTERN_WSDL_DATETIME_NO_TIMEZONE_LABEL)) {
            newPattern = DATE_PATTERN_WSDL_DATETIME_NO_TIMEZONE;
        } else if (StringUtils.equals(tmpPattern, DATE_PATTERN_WSDL_DATETIME_LABEL)) {
            newPattern = DATE_PATTERN_WSDL_DATETIME;
        } else if (StringUtils.equals(tmpPattern, DATE_PATTERN_WSDL_TIME_LABEL)) {
            newPattern = DATE_PATTERN_WSDL_TIME;
        }

        return newPattern;
    }

    /**
     * Pre
     */
    public boolean isPre() {
        return pre;
    }

    /**
     * @param pre pre-processor
     */
    public void setPre(boolean pre) {
        // Keeps the parameter list in step with the field, so writeXML sees values set after
        // initialize.
        parameters.getParameter(PRE_PROC_PARAM).setValue(String.valueOf(pre));
        this.pre = pre;
    }

    /**
     * Post
     */
    public boolean isPost() {
        return post;
    }

    /**
     * @param post post-processor
     */
    public void setPost(boolean post) {
        parameters.getParameter(POST_PROC_PARAM).setValue(String.valueOf(post));
        this.post = post;
    }

    public void setDatePattern(String pattern) {
        parameters.getParameter(DATE_PATTERN).setValue(pattern);
        ourDatePattern = pattern;
        // Tests the raw configured text, so a label or plain pattern takes the cached formatter
        // path and a pattern holding state vars is parsed on every timestamp.
        datePatternNeedsRuntimeParsing = TestExec.hasState(getDatePattern());
        // Whitespace-only text counts as blank here.
        isNotBlankDatePattern = StringUtils.isNotBlank(pattern);
    }

    public String getDatePattern() {
        return ourDatePattern;
    }

    /*
     * Set and get the store propery name for post processing
     */
    public void setPostPropKey(String s) {
        // Name of the state property that receives the timestamp taken after the step.
        parameters.getParameter(PROP_POST_PARAM).setValue(s);
        postPropKey = s;
    }

    public String getPostPropKey() {
        return postPropKey;
    }
    
    /*
     * Set and get the timestamp offset
     */
    public void setOffset(String s) {
        // Stores the unparsed text; resolution and conversion to milliseconds happen in timeStamp
        // each time.
        parameters.getParameter(OFFSET_PARAM).setValue(s);
        offset = s;
    }

    public String getOffset() {
        return offset;
    }

    /*
     * Set and get the store propery name for pre processing
     */
    public void setPrePropKey(String s) {
        parameters.getParameter(PROP_PRE_PARAM).setValue(s);
        prePropKey = s;
    }

    public String getPrePropKey() {
        return prePropKey;
    }

}
