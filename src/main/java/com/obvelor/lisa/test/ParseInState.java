package com.obvelor.lisa.test;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.test.data.TestDataGenerator;
import com.obvelor.lisa.vse.common.CommonUtilsConstants;
import com.obvelor.util.DateUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ParseInState
{
    private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
    private static final char[] EMPTY_CHAR_ARRAY = new char[0];
    private static Log logger = LogFactory.getLog("com.obvelor.lisa.test.ParseInState");
    
    // date delta relative to the current date
    private static final String DATE_DELTA_CURRENT = "=doDateDeltaFromCurrent";
    
    // date delta relative to the first date found in the request
    private static final String DATE_DELTA_REQUEST = "=doDateDeltaFromRequest";
    
	private static final String CASE_SENSITIVE_REPLACE = "=caseSensitiveReplace";
	private static int DONT_CARE_FOR_CASE = 0;
	private static int ALL_UPPERCASE = 1;
	private static int ALL_LOWERCASE = 2;
	
	// caseSensitiveReplace is given 3 params; the args are split on ; " , ( and )
    private static Pattern replaceFuncPattern = Pattern.compile("[;\\\",()]");

    
    private TestExec ts;
    private TestDataGenerator testDataGenerator = null;

    public ParseInState(TestExec ts)
    {
        this.ts = ts;
    }

    public void parseInState(StringBuilder sContent, Map<?, ?> state, TestExec testExec, boolean shootBlanks,
            boolean warnIfNotSubstituted, int depth)
    {
        int origContentLen = sContent.length();
        // The shortest expression "{{x}}" is five characters long, so shorter content can hold no
        // substitution.
        if (origContentLen < 5)
        {
            // nothing to do
            return;
        }

        // These flags are stored on the instance because Hit reads them through caller. That makes
        // one instance unsuitable for concurrent calls with differing flags.
        this.shootBlanks = shootBlanks;
        this.warnIfNotSubstituted = warnIfNotSubstituted;

        char[] sourceChars = new char[origContentLen];
        sContent.getChars(0, origContentLen, sourceChars, 0);

        // first find marker positions
        List<Hit> hits = new ArrayList<Hit>();
        for (int i = 0; i < origContentLen - 1; i++)
        {
            if (sourceChars[i] != '{' || sourceChars[i + 1] != '{')
            {
                continue;
            }

            // Scan for the closing "}}" of this hit. If another "{{" turns up first, the nested
            // branch below may take over the whole content and return.
            for (int j = i + 2; j < sourceChars.length - 1; j++)
            {
            	if( sourceChars[j] == '{' && sourceChars[j+1] == '{') {
            		// nested expression: evaluate the inner part first, then reparse the whole content
            		int endNest = sContent.indexOf("}}", i+2);
            		// The nested shortcut is taken only when every "{{" in the whole content has a
            		// matching "}}". Otherwise the scan goes on and treats the first "}}" as the
            		// end of a plain hit.
            		if( endNest != -1 && this.balancedParentheses(sContent.toString())) {

           				String content = sContent.toString();
           				String nested = sContent.substring(i + 2, endNest + 2);
           				String evalled = testExec.parseInState(nested);
           				// String.replace swaps every occurrence of the nested text, not just the
           				// one at this position.
           				String newContent = content.replace(nested, evalled);
           				// The result is parsed twice so that braces exposed by the inner
           				// evaluation get substituted too. The buffer is then replaced wholesale
           				// and the flags and hits of this call are not used.
           				String firstPass = testExec.parseInState(newContent);
           				String secondPass =  testExec.parseInState(firstPass);
	           			sContent.setLength(0);
	           			sContent.append(secondPass);
	           			return;
            		}
            	}
                if (sourceChars[j] == '}' && sourceChars[j + 1] == '}')
                {
                    String expression = new String(sourceChars, i + 2, j - i - 2);
                    // The end offset points at the second closing brace, so it is inclusive.
                    Hit hit = new Hit(i, j+1, expression, this);
                    // do evaluation using hit (hit params are expression, starting & ending offset)
                    try
                    {
                        hit.evaluate(state, depth);
                        hits.add(hit);
                    }
                    catch (Throwable th)
                    {
                        logger.error("Could not evaluate expression '" + expression + "'", th);
                    }
                    // Resume scanning after the closing braces. The loop's i++ moves on to the
                    // first character past the hit.
                    i = j + 1;
                    break;
                }
            }
        }

        int numHits = hits.size();
        if (numHits == 0)
        {
            return;
        }

        // calculate final new buffer size
        int finalStringSize = calcFinalStringSize(origContentLen, hits);

        // now do the insertion
        char[] dest = new char[finalStringSize];
        Hit firstHit = hits.get(0);
        int destPtr = 0; // pointer to location in new array
        // Copy the text before the first hit unchanged.
        if (firstHit.start != 0)
        {
            System.arraycopy(sourceChars, 0, dest, 0, firstHit.start);
            destPtr = firstHit.start;
        }
        Hit hit = null;
        int start = 0;
        for (int i = 0; i < numHits; i++)
        {
            hit = hits.get(i);
            System.arraycopy(hit.result, 0, dest, destPtr, hit.result.length);
            destPtr += hit.result.length;
            // report what was used to substitute for the hit
            start = hit.start + hit.expression.length() + 4;
            // Usage is reported for every hit, including ones left unsubstituted by
            // handleFailedEval.
            ts.getModelExecHistory().notifyPropUsed(hit.expression, hit.resultAsString);
            // look for next hit
            if (i < numHits - 1)
            {
                int length = hits.get(i + 1).start - start;
                System.arraycopy(sourceChars, start, dest, destPtr, length);
                destPtr += length;
            }
        }
        // copy the contents from the last hit until the end of the
        // original string into the new buffer
        int howMany = sourceChars.length - start;
        System.arraycopy(sourceChars, start, dest, destPtr, howMany);
        // update input buffer
        sContent.setLength(0);
        // ensureCapacity only avoids regrowth; the appended array defines the final content.
        sContent.ensureCapacity(finalStringSize);
        sContent.append(dest);
    }

    /**
     * String variant of the StringBuilder overload above. It follows the same scanning and splice
     * rules but returns a new string and leaves the input unchanged.
     */
    public String parseInState(String content, Map<?, ?> state, TestExec testExec, boolean shootBlanks,
            boolean warnIfNotSubstituted, int depth)
    {
        int origContentLen = content.length();
        if (origContentLen < 5)
        {
            // nothing to do
            return content;
        }

        this.shootBlanks = shootBlanks;
        this.warnIfNotSubstituted = warnIfNotSubstituted;

        // first find marker positions
        List<Hit> hits = new ArrayList<Hit>();
        for (int i = 0; i < origContentLen - 1; i++)
        {
            if (content.charAt(i) != '{' || content.charAt(i + 1) != '{')
            {
                continue;
            }

            for (int j = i + 2; j < origContentLen - 1; j++)
            {
            	if( content.charAt(j) == '{' && content.charAt(j+1) == '{') {
            		// nested expression: evaluate the inner part first, then reparse the whole content
            		int endNest = content.indexOf("}}", i+2);
            		// Only applies when the whole content's "{{" and "}}" counts balance; see the
            		// StringBuilder overload.
            		if( endNest != -1 && this.balancedParentheses(content)) {
	           			String nested = content.substring(i + 2, endNest + 2);
	           			String evalled = testExec.parseInState(nested);
	           			String newContent = content.replace(nested, evalled);
	           			String firstPass = testExec.parseInState(newContent);
	           			return testExec.parseInState(firstPass);
            		}
            	}
                if (content.charAt(j) == '}' && content.charAt(j + 1) == '}')
                {
                    String expression = content.substring(i + 2, j);
                    Hit hit = new Hit(i, j+1, expression, this);
                    // do evaluation using hit (hit params are expression, starting & ending offset)
                    try
                    {
                        hit.evaluate(state, depth);
                        hits.add(hit);
                    }
                    catch (Throwable th)
                    {
                        logger.error("Could not evaluate expression '" + expression + "'", th);
                    }
                    i = j + 1;
                    break;
                }
            }
        }

        int numHits = hits.size();
        if (numHits == 0)
        {
            return content;
        }

        // calculate final new buffer size
        int finalStringSize = calcFinalStringSize(origContentLen, hits);

        // now do the insertion
        char[] dest = new char[finalStringSize];
        Hit firstHit = hits.get(0);
        int destPtr = 0; // pointer to location in new array
        if (firstHit.start != 0)
        {
            content.getChars(0, firstHit.start, dest, 0);
            destPtr = firstHit.start;
        }
        Hit hit = null;
        int start = 0;
        for (int i = 0; i < numHits; i++)
        {
            hit = hits.get(i);
            System.arraycopy(hit.result, 0, dest, destPtr, hit.result.length);
            destPtr += hit.result.length;
            // report what was used to substitute for the hit
            start = hit.start + hit.expression.length() + 4;
            ts.getModelExecHistory().notifyPropUsed(hit.expression, hit.resultAsString);
            // look for next hit
            if (i < numHits - 1)
            {
                int length = hits.get(i + 1).start - start;
                content.getChars(start, start + length, dest, destPtr);
                destPtr += length;
            }
        }
        // copy the contents from the last hit until the end of the
        // original string into the new buffer
        int howMany = origContentLen - start;
        content.getChars(start, start + howMany, dest, destPtr);
        return new String(dest);
    }
    
	/**
	 * Counts "{{" and "}}" pairs and says whether they match. Overlapping runs count twice, for
	 * example "{{{" counts as two openers. Order is not checked, so "}}{{" counts as balanced.
	 * Empty or null text is treated as balanced.
	 */
	private boolean balancedParentheses( String s) {

		if( StrUtil.isEmpty(s)) {
			return true;
		} else {
			
			int counter = 0;
			for( int i = 0; i < (s.length() - 1); i++ ) {
				if( s.charAt(i) == '{' &&  s.charAt(i+1) == '{')
					counter++;
				if( s.charAt(i) == '}' && s.charAt(i + 1) == '}') {
					counter--;
				}
			}
			
			return counter == 0;
		}
	}
	
    
    boolean shootBlanks;
    
    boolean warnIfNotSubstituted;

    private int calcFinalStringSize(int origContentLen, List<Hit> hits)
    {
        int sumOfExpressionSizes = 0;
        int sumOfResultSizes = 0;
        for (Hit hit : hits)
        {
            // Each hit removes its expression plus the 4 brace characters and adds its result.
            // Example: 20 chars holding "{{ab}}" replaced by "xyz" gives 20 - 6 + 3 = 17.
            sumOfExpressionSizes += hit.expression.length() + 4;
            sumOfResultSizes += hit.result.length;
        }
        return (origContentLen - sumOfExpressionSizes) + sumOfResultSizes;
    }

    /**
     * One "{{expression}}" occurrence. It holds the offsets of the hit and, after evaluate, the
     * replacement characters. If evaluate throws, the hit is discarded by the caller.
     */
    private class Hit
    {
        final int start;
        final int end;
        final String expression;
        String resultAsString;
        final ParseInState caller;
        char[] result;
        
        // cached first date of the request for doDateDeltaFromRequest
        private Date requestDate;

        private Hit(int start, int end, String expression, ParseInState caller)
        {
            this.start = start;
            this.end = end;
            this.expression = expression;
            this.caller = caller;
        }

        void evaluate(Map<?, ?> state, int depth)
        {
            // eval to determine what value should go into the state string
            if (expression.indexOf("=") > -1)
            {
                // it could be one of the functions, so handle them first
                if (expression.startsWith(DATE_DELTA_CURRENT))
                {
                    doDateDeltaCurrent();
                }
                else if (expression.startsWith(DATE_DELTA_REQUEST))
                {
                    doDateDeltaRequest();
                }
                else if (expression.startsWith(CASE_SENSITIVE_REPLACE))
                {
            		resultAsString = doCaseSensitiveReplace();
            		result = resultAsString.toCharArray();                	
                }                	
                else if (isSimpleExpression(expression))
                {
                    // simple expression: starts with = and only contains java identifier parts,
                    // whitespace and a trailing ;
                    doSimpleExpression(state, depth);
                }
                else
                {
                	// Expressions matching the property-reference pattern of TestExec go to
                	// doVSEProp. A null answer becomes empty text.
                	if( TestExec.magicStringPropertyRefPattern.matcher(expression).matches()) {
                		resultAsString = ts.doVSEProp(state, expression);
                		result = resultAsString != null ? resultAsString.toCharArray() : EMPTY_CHAR_ARRAY;
                	} else {
                		// let the script handler evaluate it
                		doScriptEval(state);
                	}
                }
            }
            else
            {
                evalPropertyVal(expression, state, depth);
            }
        }

        private void doScriptEval(Map<?, ?> state)
        {
            Object scriptEval = ScriptExecHandler.execExpression(expression, state, ts, getTestDataGenerator());
            if (scriptEval == null)
            {
                resultAsString = "";
                result = EMPTY_CHAR_ARRAY;
            }
            else
            {
                resultAsString = scriptEval.toString();
                result = resultAsString.toCharArray();
            }
        }

        private void evalPropertyVal(String key, Map<?, ?> state, int depth)
        {
            // look up property
            Object v = ts.getStateObject(key, state);
            // A missing property gives an empty resultAsString, but the result characters are set
            // by handleFailedEval.
            resultAsString = v == null ? "" : v.toString();
            if (v != null)
            {
                // check if recursion is needed for nested properties
                if (resultAsString.indexOf("{{") > -1 && depth < TestExec.MAX_DEPTH)
                {
                    handleNestedProps(state, depth, resultAsString);
                }
                else
                {
                    result = resultAsString.toCharArray();
                }
            }
            else
            {
                handleFailedEval();
            }
        }
        
        private boolean isSimpleExpression(String e)
        {
            // a simple expression is a property lookup of the form =key or =key;
            // the key may only contain java identifier parts and whitespace, anything else returns false
            e = e.trim();
            if (!e.startsWith("="))
            {
                return false;
            }
            for (int i = 1; i < e.length(); i++)
            {
                char c = e.charAt(i);
                // A ';' is allowed only as the last character, so "=a;b" is not simple and goes to
                // script evaluation.
                if (Character.isWhitespace(c) ||
                        (((c == ';') && (i == (e.length() - 1)))) || Character.isJavaIdentifierPart(c))
                {
                    continue;
                }
                return false;
            }
            return true;
        }

        private void doSimpleExpression(Map<?, ?> state, int depth)
        {
            String e = expression;
            e = e.trim();
            // Drop the leading '=' guaranteed by isSimpleExpression. Then strip the trailing ';'
            // and any whitespace, so "= my key ;" looks up "mykey".
            e = e.substring(1);
            e = e.replace(";", "");
            e = e.replaceAll("\\s", "");  // whitespace removal
            evalPropertyVal(e, state, depth);
        }

        private void handleNestedProps(Map<?, ?> state, int depth, String valueAsString)
        {
            ParseInState nested = new ParseInState(ts);
            StringBuilder sb = new StringBuilder(valueAsString);
            // Pre-increment passes depth+1 to the nested parse. The new instance keeps the
            // caller's flags.
            nested.parseInState(sb, state, ts, caller.shootBlanks, caller.warnIfNotSubstituted, ++depth);
            result = sb.toString().toCharArray();
        }

        private void handleFailedEval()
        {
            if (caller.warnIfNotSubstituted)
            {
                String msg = ModuleCore.resources.get(
                        "autogen.test.ConcurrentParseInState.Hit.str.0", new String[]
                        { expression });
                ts.warn(msg);
            }
            // Expressions containing '|' are never blanked; they keep their braces so the text is
            // left for later handling.
            if (caller.shootBlanks && expression.indexOf('|') <= -1)
            {
                // leave blank
                result = EMPTY_CHAR_ARRAY;
            }
            else
            {
                // leave the evaluation string the way it is (put the brackets back)
                StringBuilder sb = new StringBuilder(expression.length() + 4);
                sb.append("{{").append(expression).append("}}");
                result = sb.toString().toCharArray();
            }
        }
        
        /**
         * Applies the date delta to the first date found in the request
         */
        private void doDateDeltaRequest()
        {
            // find date in the request and store it
            if (requestDate == null)
            {
                // The first request date is looked up once per Hit and reused.
                requestDate = findFirstDateInRequest();
            }
            // do time delta from the date saved in the request
            doDateDelta(DATE_DELTA_REQUEST, requestDate);
        }

        /**
         * Applies the date delta to the current date
         */
        private void doDateDeltaCurrent()
        {
            // do time delta from here and now
            doDateDelta(DATE_DELTA_CURRENT, new Date());
        }


		private void doDateDelta(String currentOrDelta, Date referenceDate)
        {
            // Skip the function name plus two characters, presumably the opening delimiter, to
            // reach the start of the date pattern.
            int patternStartIndex = currentOrDelta.length() + 2;
            
            String localExpression = expression;
            // decode XML entities in the expression
            if( localExpression.contains("&"))
            	localExpression = XMLUtils.decodeString(expression);
            
            int patternEndIndex = localExpression.indexOf(CommonUtilsConstants.functionParamSeparatorStr_XMLDecoded);
            // Without the parameter separator the pattern cannot be delimited. The exception is
            // logged by the parse loop and the hit keeps its text.
            if (patternEndIndex < 0)
            {
                String msg = ModuleCore.resources.get(
                        "autogen.test.ParseInState.Hit.str.1",
                        new String[]
                        { CommonUtilsConstants.functionParamSeparatorStr_XMLDecoded });
                throw new IllegalArgumentException(msg);
            }
            String pattern = localExpression.substring(patternStartIndex, patternEndIndex);
            if (logger.isDebugEnabled())
            {
                logger.debug("date pattern in response = " + pattern);
            }
            int deltaStartIndex = patternEndIndex+CommonUtilsConstants.functionParamSeparatorStr_XMLDecoded.length();
            int deltaEndIndex = localExpression.indexOf(CommonUtilsConstants.functionEndStr_XMLDecoded, deltaStartIndex);
            String deltaStr = localExpression.substring(deltaStartIndex, deltaEndIndex);
            if (logger.isDebugEnabled())
            {
                logger.debug("date delta in response = " + deltaStr);
            }
            // Parse out the comment   /* [20110808T19:26:56.573-0400] */
            int commentStartIndex = localExpression.indexOf("/*", deltaEndIndex)+"/*".length();
            int commentEndIndex = localExpression.indexOf("*/", commentStartIndex);
            String commentStr = localExpression.substring(commentStartIndex, commentEndIndex);
            if (logger.isDebugEnabled())
            {
                logger.debug("Comment inresponse = " + commentStr);
            }
            int monthCase = getCaseForAlphaMonth(commentStr);
            if (logger.isDebugEnabled())
            {
            	logger.debug("Case of alpha month = " + monthCase);
            }
            // Get a new calendar object that has the delta date in it.
            resultAsString = replaceVariableWithDate(pattern, deltaStr, referenceDate, monthCase, commentStr);
            result = resultAsString.toCharArray();
        }
		
		
		/*
		 * Applies the delta to the reference date and formats the result with the given pattern.
		 * The case of the result follows the case of the comment string.
		 */
		private String replaceVariableWithDate(String pattern, String deltaStr, Date inputDate, int monthCase, String commentStr)
		{
			SimpleDateFormat sdf = DateUtils.getSimpleDateFormat(pattern);
			// Non-lenient parsing makes the comment parse below fail on malformed dates instead of
			// rolling fields over.
			sdf.setLenient(false);
			GregorianCalendar cal = new GregorianCalendar();
			
			//If no reference date is provided then use the current time
			if(inputDate!=null)
			{
				cal.setTime(inputDate);
			}
			
			String newDate = "";
			
			//Expect deltaStr to hold an integer representing the no of days to add to the reference date.
			try{
				// A plain integer means whole days. Example: "-2" moves back two days.
				int value=Integer.parseInt(deltaStr.trim());
				cal = DateUtils.dateAddDays(cal, value);
				newDate = sdf.format(cal.getTime());
			}catch(NumberFormatException exp)
			{									
				// The deltaStr is not an integer. So, expect it to be a sequence of alphanumeric tokens e.g. 1D 2H 34M 5S 456Ms
				// where the numbers preceding each token suggest how many units of that type are to be added.
					
				// Determine how many millis this delta translates to.
				long timeDeltaInMillis = getMillisFromDeltaString(deltaStr);
				
				cal.setTimeInMillis(cal.getTimeInMillis()+timeDeltaInMillis);
				String zoneInComment = null;
				Calendar commentCal = null;
				if (pattern.indexOf('z') != -1) {
					// we have a time zone!
					// find zone in comment (somethng like:   [20110808T19:26:56.573-0400])
					try {
						Date dateInComments = sdf.parse(commentStr);
						commentCal = Calendar.getInstance();
						commentCal.setTime(dateInComments);
						// extract TZ
						zoneInComment = commentStr.substring(commentStr.lastIndexOf(' ') + 1, commentStr.length());
						// When the parsed zone shows the same short name as the comment, no
						// correction is needed.
						if (commentCal.getTimeZone().getDisplayName(true, TimeZone.SHORT).equals(zoneInComment))
						{
							// same TZ
							zoneInComment = null;
						} 
					} catch (ParseException e) {
						// if comment can't be parsed then we'll not correct the TZ
						// logging and moving on
						logger.debug("Error parsing zone out of the comment string " + commentStr + e);
					}
				}
				newDate = sdf.format(cal.getTime());
				
				// do we need to correct the TZ ?
				if (pattern.indexOf('z') != -1 && zoneInComment != null && commentCal != null) {
					String t1 = newDate.substring(newDate.lastIndexOf(' ')+1, newDate.length());
					if( !t1.equals(zoneInComment)) {
						// Only the final space-separated token is replaced by the recorded zone
						// name. The instant itself is not converted. \Q...\E quotes the old token
						// literally.
						newDate = newDate.replaceFirst("\\Q" + newDate.substring(newDate.lastIndexOf(' ')+1, newDate.length()) + "\\E", zoneInComment);
					}
				}
			}
			
			// Upper or lower case is copied from the comment, so "AUG" in the recorded date gives
			// "SEP" rather than "Sep".
			if(monthCase == ALL_UPPERCASE)
			{
				newDate = newDate.toUpperCase();
			}
			else if(monthCase == ALL_LOWERCASE)
			{
				newDate = newDate.toLowerCase();
			}
			if (logger.isDebugEnabled())
			{
			    logger.debug("new date from SimpleDateFormat= " + newDate);
			}
			return newDate;            
		}
		
		
		// retuns a code that indicates the case of the alphabetic month
		private int getCaseForAlphaMonth(String commentStr)
		{
	            
			if(commentStr.compareTo(commentStr.toUpperCase())==0)
			{ // This means, the month was all uppercase in the original response
		        // Text with no letters is equal to both its upper and lower case, so case carries
		        // no information there.
		        if(commentStr.compareTo(commentStr.toLowerCase())==0)
		        { // This means, the month string has some numerals and special chars eg. 07, 7, 7-, 77-, 
		            return DONT_CARE_FOR_CASE;
		        }
		        else
		        {
					return ALL_UPPERCASE;
		        }
		    }
		    else if(commentStr.compareTo(commentStr.toLowerCase())==0)
		    { // This means, the date was all lowercase in the original response
		        return ALL_LOWERCASE;
		    }
		    else
		    {
		       return DONT_CARE_FOR_CASE;
		    }
		}
		
		
		/** Private method to retrieve the time delta represented by a string of tokens separated by whitespace.
		 *  Num+Unit Coding for the unit is as follows:
		 *        D = Day
		 *        H = Hour
		 *        M = Minute
		 *        S = Second
		 *       Ms = Milliseconds
		 *
		 */
		private long getMillisFromDeltaString(String deltaStr)
		{
			long timeInMillis=0;
			if(deltaStr!=null && deltaStr.length()!=0)
			{
				// Tokenize the delta string by blanks
				StringTokenizer st = new StringTokenizer(deltaStr," ",false);
				
				// Each token will be of the form [<Number><Units>] 
				while (st.hasMoreTokens()) 
				{
					// The "Ms" branch can never be reached, since any token ending in "Ms" ends in
					// "S" first. That makes "5Ms" parse "5M" and fail. Unknown suffixes add
					// nothing.
					String token = st.nextToken();
					// Eliminate spaces
					token=token.trim();
					try
					{
						// Token ends with a "D" indicating no of days (24 Hours in a day *60 min/hr *60s/min *1000ms/s)
						if(token.endsWith("D"))
						{    timeInMillis+= Long.parseLong(token.substring(0,token.indexOf("D"))) *24*60*60*1000;        }
						// Token ends with a "H" indicating no of Hours (60 min/hr *60s/min *1000ms/s)
						else if(token.endsWith("H"))
						{    timeInMillis+= Long.parseLong(token.substring(0,token.indexOf("H"))) *60*60*1000;        }
						// Token ends with a "M" indicating no of Minutes (60s/min *1000ms/s)
						else if(token.endsWith("M"))
						{    timeInMillis+= Long.parseLong(token.substring(0,token.indexOf("M"))) *60*1000;        }
						// Token ends with a "S" indicating no of Seconds (1000ms/s)
						else if(token.endsWith("S"))
						{    timeInMillis+= Long.parseLong(token.substring(0,token.indexOf("S"))) *1000;        }
						// Token ends with a "Ms" indicating no of milliseconds
						else if(token.endsWith("Ms"))
						{    timeInMillis+= Long.parseLong(token.substring(0,token.indexOf("Ms")));        }
					}catch(NumberFormatException exp)
					{
						logger.debug("Error parsing time delta unit value "+token,exp); 
						// Continue parsing and updating other tokens.
					}

				}        
			}
			return timeInMillis;
		}
		
		
		private String doCaseSensitiveReplace()
		{
			//Expect arg to be of the form
			//=caseSensitiveReplace(stateVarName;originalResponseVal;originalParamVal)

			int argsStartIndex = CASE_SENSITIVE_REPLACE.length();
			String toParse = expression.substring(argsStartIndex);

			// Splitting on ; " , ( and ) leaves empty pieces around the delimiters. These are
			// dropped below, so exactly three non-empty arguments must remain.
			String parse1[] = replaceFuncPattern.split(toParse);
			List<String> parse2 = new ArrayList<String>();
			for(String s : parse1) {
				if( !StrUtil.isEmpty(s))
					parse2.add(s);
			}
			// rip the ( and ) and near everything else out
			String template[] = new String[0];
			String args[]=parse2.toArray(template);
			if(args.length!=3)
			{
				throw new IllegalStateException(ModuleCore.resources.get(
						"autogen.test.ParseInState.Hit.str.3", new Object[]
								{toParse, parse2}));
			}

			String stateVarName = args[0];
			String originalResponse =args[1];
			String originalParamVal =args[2]; 

			String runtimeValue = ts.getStateString(stateVarName, (String)null);

			if (runtimeValue == null) {
				logger.warn("caseSensitiveReplacement is looking for " + stateVarName + " in the testexec but can't find it so we are using the originally recorded value.");
			}
			// When the runtime value is missing or equals the recorded request value, the recorded
			// response is replayed unchanged.
			if (originalParamVal.equals(runtimeValue) || runtimeValue == null)
			{
				return originalResponse;
			}

			if(originalResponse.toUpperCase().equals(originalResponse))
			{
				return runtimeValue.toUpperCase();
			}else if(originalResponse.toLowerCase().equals(originalResponse))
			{
				return runtimeValue.toLowerCase();
			}else if (originalResponse.length() > 2 && runtimeValue.length() > 2)
			{
				String firstChar = originalResponse.substring(0,1);
				String theRest = originalResponse.substring(1);
				if(firstChar.toUpperCase().equals(firstChar) && theRest.toLowerCase().equals(theRest))
				{
					firstChar = runtimeValue.substring(0,1).toUpperCase();
					theRest = runtimeValue.substring(1).toLowerCase();
					return firstChar+theRest;
				}

			} 
			return runtimeValue;
		}
		


        @Override
        public String toString()
        {
            return ModuleCore.resources.get("autogen.test.ConcurrentParseInState.Hit.str.1",
                    new Object[] { start, end, expression });
        }
    }
    
    private Date findFirstDateInRequest() {
    	return VSE_HELPER.findFirstDateInRequest(ts);
    }

	private TestDataGenerator getTestDataGenerator()
	{
		// Created lazily and shared by all script evaluations of this instance.
		if( testDataGenerator == null) {
			testDataGenerator = new TestDataGenerator();
		}
		return testDataGenerator;
	}


}
