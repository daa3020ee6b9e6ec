/*
 * Implements a test assertion that checks whether a set of comma-separated tokens each match some
 * item of a collection, taken either from the step result or from a named state object. The
 * collection is built by ListUtils.makeList, optionally reading one field of each item. Each
 * item's string form is matched against a token by equality or by substring. Options can require
 * tokens to match position by position and can forbid the collection from having more items than
 * there are tokens. The configuration strings are set by initialize from XML, exposed again
 * through getCustomParameters, and resolved against test state on every evaluate call. A main
 * method runs a scenario of expected hits and misses.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.ListUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.csv.CSVReader;
import com.obvelor.util.properties.PropertyUtils;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

@Assertion(nameKey  = "com.obvelor.lisa.dynexec.CollectionContentsAssert.name",
           moduleKey = "com.obvelor.lisa.core.ModuleCore",
           category  = "other",
           editor    = "com.obvelor.lisa.editor.DefaultAssertEditor",
           controller = "com.obvelor.lisa.editor.DefaultAssertController",
           descriptionKey = "com.obvelor.lisa.dynexec.CollectionContentsAssert.description")
/**
 * CollectionContentsAssert will check for the existence of a set of tokens within a given
 * collection.  The collection is taken from a state property, or from the result,
 * optionally through a field of each item.
 * The tokens are specified in a comma-delimited string; the check is considered to pass
 * if each token (or each token in-order if InOrder==yes) has a matching object in the
 * list (string value equal if Exact==yes, otherwise containing the token).
 */
public class CollectionContentsAssert extends com.obvelor.lisa.test.Assertion {
    /**
     * Debug status is read once when the class loads, so raising the logger level later does not
     * turn on the debug output guarded by this flag.
     */
    private static final Logger log = Logger.getLogger("com.obvelor.lisa.dynexec.CollectionContentsAssert");
    private static final boolean isDebugEnabled = log.isDebugEnabled();

    /**
     * These names serve both as child element names read in initialize and as parameter keys in
     * getCustomParameters, so the two stay in step.
     */
    @NonNls private static final String PROPERTY = "prop";
    @NonNls private static final String FIELD = "field";
    @NonNls private static final String TOKENS = "tokens";
    @NonNls private static final String EXACT = "exact";
    @NonNls private static final String INORDER = "inorder";
    @NonNls private static final String NOEXTRAS = "noextras";

    private String prop;
    private String field;
    private String tokens;
    /**
     * The option fields hold raw text rather than booleans because evaluate runs them through
     * parseInState before converting them.
     */
    private String exact;
    private String inOrder;
    private String noExtras;


    /**
    * test case type name
    *
    * @return The TypeName value
    */
    public String getTypeName() {
        return ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.6");
    }

    /**
    * place the parameter values into a parameter list
    *
    * @return The CustomParameters value
    */
    public ParameterList getCustomParameters() {
        // Each parameter pairs a display label with the key and current value of one configuration
        // field, and declares the value type an editor should use.
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.7"), PROPERTY, prop, TestExec.PROPERTY_PARAM_TYPE_OPT));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.8"), FIELD, field, String.class));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.9"), TOKENS, tokens, String.class));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.10"), EXACT, exact, Boolean.class));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.11"), INORDER, inOrder, Boolean.class));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.12"), NOEXTRAS, noExtras, Boolean.class));
        return pl;
    }

    /**
    * main logic behind the assertion.
    *
    * @param ts
    * @param oresult
    * @return The Result value
    */
    public boolean evaluate(TestExec ts, Object oresult) {
        // Shadows the tokens field. Inside this method the field is reached as this.tokens, which
        // is the unparsed text used in messages.
        String[] tokens;
        try {
            // A non-empty property name replaces the passed-in result with the state object. The
            // replaced value is also what the finally block reports.
            if (!StrUtil.isEmpty(prop)) {
                oresult = ts.getStateObject(prop);
                if (isDebugEnabled) {
                    log.debug("fetched PropertyToCheck; " + prop + "=" + oresult);
                }
            }
            List<?> c = ListUtils.makeList(oresult, field);
            if (c==null) {
                // bail out
                if (isDebugEnabled) {
                    log.debug("We do not have a search list; returning false");
                }
                ts.warn(ts.getCurrentNodeName(), "Assert " + getName() + ": We do not have a collection to work on");
                return false;
            }
            if (isDebugEnabled) {
                log.debug("list.size=" + c.size());
            }
            tokens = makeTokenArray(ts);
            if (isDebugEnabled) {
                for (int i = 0; i<tokens.length; i++) {
                    log.debug("Token[" + i + "] [" + tokens[i] + "]");
                }
            }
            // The options are resolved on every call, so they may refer to state values. Anything
            // that does not convert to a boolean counts as false.
            boolean exact   = StrUtil.safeBooleanValue(ts.parseInState(this.exact),   false);
            boolean inorder = StrUtil.safeBooleanValue(ts.parseInState(inOrder),   false);
            boolean noextras = StrUtil.safeBooleanValue(ts.parseInState(noExtras), false);

            // An empty token list against an empty collection passes. With tokens empty and items
            // present, the loop below never runs, so the check also passes unless noextras is set.
            if (c.size()==0 && tokens.length==0) {
                if (isDebugEnabled) {
                    log.debug("TokensToFind is empty and search list is empty");
                }
                return true;
            }
            // This guard also keeps c.get(i) in the in-order branch within bounds. It fails, for
            // example, 4 tokens against a 3-item collection before any matching is attempted.
            if (tokens.length>c.size()) {
                if (isDebugEnabled) {
                    log.debug("Number of tokens are more than size of collection");
                }
                setFailDetail(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.13"));
                return false;
            }

            // With noextras the counts must be equal. For example, 3 tokens against 4 items fails
            // here even if every token would match.
            if (noextras && (tokens.length!=c.size())) {
                if (isDebugEnabled) {
                    log.debug("Number of tokens are not equal to the size of the collections and 'No extra objects' option was set");
                }
                setFailDetail(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.14"));
                return false;
            }

            // Eval each search token against the search list:

            String token;
            boolean hit;
            for (int i = 0; i<tokens.length; i++) {
                token = tokens[i];
                // In-order compares token i only with item i. Items after the last token are not
                // examined unless noextras rejected them above.
                if (inorder) {
                    // Token must be present at same index in collection
                    if (isDebugEnabled) {
                        log.debug("Want items in-order, so calling findTokenInObject");
                    }
                    hit = findTokenInObject(token, c.get(i), exact);
                    if (isDebugEnabled) {
                        if (hit) {
                            log.debug("Found token: " + token);
                        }  else {
                            log.debug("Token " + token + " not found");
                        }
                    }
                } else {
                    // Token can be present anywhere in the collection.
                    if (isDebugEnabled) {
                        log.debug("Don't care about order, so calling findTokenInList");
                    }
                    hit = findTokenInList(token, c, exact);
                    if (isDebugEnabled) {
                        if (hit) {
                            log.debug("Found token: " + token);
                        }  else {
                            log.debug("Token " + token + " not found");
                        }
                    }
                }
                // The first token without a match ends evaluation. The detail message names that
                // token and the collection, and is chosen by the exact and in-order options.
                if (!hit) {
                    StringBuffer failDet = new StringBuffer();
                    if (exact) {
                        if (inorder) {
                            failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.notExactMatchInOrder", token, oresult));
                        } else {
                            failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.notExactMatch", token, oresult));
                        }
                    } else {
                        if (inorder) {
                            failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.notLikeMatchInOrder", token, oresult));
                        } else {
                            failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.notLikeMatch", token, oresult));
                        }
                    }
                    setFailDetail(failDet.toString());
                    return false;
                }
            }
            // A passing evaluation still records a detail message, built from the unparsed token
            // text and the collection.
            StringBuffer failDet = new StringBuffer();
            if (exact) {
                if (inorder) {
                    failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.exactMatchInOrder", this.tokens, oresult));
                } else {
                    failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.exactMatch", this.tokens, oresult));
                }
            } else {
                if (inorder) {
                    failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.likeMatchInOrder", this.tokens, oresult));
                } else {
                    failDet.append(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.likeMatch", this.tokens, oresult));
                }
            }
            setFailDetail(failDet.toString());
            return true;
        } catch (Throwable tw) {
            tw.printStackTrace();
            setFailDetail(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.24", tw.toString()));
            ts.warn(ts.getCurrentNodeName(), "We had an error processing Assertion " + getLog() + " of " + tw.getMessage());
        } finally {
            // Runs on every exit, including the early returns, so the value detail always reflects
            // the object actually checked.
            setValueDetail(PropertyUtils.getStringForProperty(oresult), this.tokens);
        }
        return false;
    }


    /**
     * Returns true as soon as any item matches, so with in-order off several tokens may all be
     * satisfied by the same item.
     */
    private boolean findTokenInList(String token, List<?> c, boolean exact) {
        if (isDebugEnabled) {
            log.debug("(findTokenInList) token=" + token);
        }
        for (int i = 0; i<c.size(); i++) {
            Object o = c.get(i);
            if (findTokenInObject(token, o, exact)) {
                return true;
            }
        }
        return false;
    }

    private boolean findTokenInObject(String token, Object searchItem, boolean exact) {
        if (isDebugEnabled) {
            log.debug("(findTokenInObject) enter: token=[" + token + "] searchItem=" + searchItem);
        }
        // Each item is compared through its string form. A null value then matches only the empty
        // token.
        String value = StrUtil.safeString(searchItem);
        if (isDebugEnabled) {
            log.debug("(findTokenInObject) value=[" + value + "]");
        }
        if (value==null) {
            return token.length() == 0;
        }
        if (exact) {
            return value.equals(token);
        }
        return value.indexOf(token) > -1;
    }


    private String[] makeTokenArray(TestExec ts) {
        // Tokens are resolved against state first, then split as one CSV line on commas. A read
        // failure is logged and yields no tokens.
        String s = ts.parseInState(tokens);
        CSVReader reader = new CSVReader(new StringReader(s), ",");
        try {
            return reader.getLine();
        } catch (IOException e) {
            log.error(e.toString(), e);
            return new String[0];
        }
    }


    /**
    * initializes the Assertion from its XML
    *
    * @param rNode
    */
    public void initialize(Element rNode) throws TestDefException {
        // Each setting is the text of the matching child element. These stay raw strings until
        // evaluate parses them.
        prop        = XMLUtils.findChildGetItsText(rNode, PROPERTY);
        field       = XMLUtils.findChildGetItsText(rNode, FIELD);
        tokens      = XMLUtils.findChildGetItsText(rNode, TOKENS);
        exact       = XMLUtils.findChildGetItsText(rNode, EXACT);
        inOrder     = XMLUtils.findChildGetItsText(rNode, INORDER);
        noExtras    = XMLUtils.findChildGetItsText(rNode, NOEXTRAS);
    }



    @NonNls
    public static void main(String[] args) throws Throwable {
        // Self-test: each evaluate call below must produce the stated hit or miss, otherwise an
        // exception is thrown.
        TestExec ts = TestExec.makeSimpleTestExec();
        LinkedList<URL> l = new LinkedList<URL>();
        l.add(new URL("http://www.vendor.example/"));
        l.add(new URL("http://www.google.com/"));
        l.add(new URL("http://www.yahoo.com/"));

        CollectionContentsAssert cca = new CollectionContentsAssert();
        cca.prop = "";
        cca.field = "host";
        cca.tokens = "www.vendor.example,www.google.com,www.yahoo.com";
        cca.exact = "yes";
        cca.inOrder = "yes";
        cca.noExtras = "yes";
        // With field "host", each host string equals the token at the same position, and the
        // counts are equal, so this hits.
        boolean hit = cca.evaluate(ts, l);
        if (!hit) {
            throw new Exception("Should have hit");
        }
        cca.prop = "MY_PROP";
        // Expected to miss because nothing has yet been stored in state under MY_PROP.
        hit = cca.evaluate(ts, l);
        if (hit) {
            throw new Exception("Should not have hit");
        }
        ts.setStateObject(cca.prop, l);
        hit = cca.evaluate(ts, l);
        if (!hit) {
            throw new Exception("Should have hit");
        }
        // Without a field, the whole URL text is compared, and it does not equal the bare host
        // token under exact matching.
        cca.field = "";
        hit = cca.evaluate(ts, l);
        if (hit) {
            throw new Exception("Should not have hit");
        }
        // Switching to substring matching passes, because each URL's text contains its host.
        cca.exact = "false";
        hit = cca.evaluate(ts, l);
        if (!hit) {
            throw new Exception("Should have hit");
        }
        // With four items and three tokens, the noextras check fails before any matching.
        l.addFirst(new URL("http://www.other.com/"));
        hit = cca.evaluate(ts, l);
        if (hit) {
            throw new Exception("Should not have hit");
        }

        // With order and extras no longer enforced, each token is found somewhere in the four-item
        // list.
        cca.noExtras = "no";
        cca.inOrder = "no";
        hit = cca.evaluate(ts, l);
        if (!hit) {
            throw new Exception("Should have hit");
        }
        // Four tokens in order now compare the first token with the newly added first item, which
        // does not contain it, so this misses.
        cca.tokens = "www.vendor.example,www.other.com,www.google.com,www.yahoo.com";
        cca.inOrder = "yes";
        hit = cca.evaluate(ts, l);
        if (hit) {
            throw new Exception("Should not have hit");
        }
        System.out.println("Done.");
    }

}
