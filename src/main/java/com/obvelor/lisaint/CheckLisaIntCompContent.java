package com.obvelor.lisaint;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.CheckResult;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Asserts a given component's content contains some string
 */
@Assertion(nameKey="autogen.lisaint.CheckLisaIntCompContent.str.1", 
        descriptionKey="autogen.lisaint.CheckLisaIntCompContent.str.1",
        moduleKey = "com.obvelor.lisa.core.ModuleCore", category={}, controller="com.obvelor.lisa.editor.DefaultAssertController", editor="com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckLisaIntCompContent extends CheckResult {

    private static Logger cat = Logger.getLogger("com.obvelor.lisaint.CheckLisaIntCompContent");

    @NonNls
    public static final String PARAM = "param";
    @NonNls
    public static final String COMPONENTS = "compSpec";

    String param;
    String compSpec;

    /**
     * get type name
     */
    public String getTypeName() {
        return ModuleCore.resources.get("autogen.lisaint.CheckLisaIntCompContent.str.1");
    }

    /**
     * param gets
     */
    public String getParam() {
        return param;
    }

    /**
     * component gets
     */
    public String getComp() {
        return compSpec;
    }

    /**
     * build the param list
     */
    public ParameterList getCustomParameters() {
        //make params
        String[] expressions = new String[]{null, "*"};
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntCompContent.str.2"), COMPONENTS, compSpec, expressions));
        pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.utils.FileWatcherAssertion.str.6"), PARAM, param, expressions));
        return pl;
    }

    /**
     * run the current trans wrt build status etc
     * @param ts {@link TestExec }
     * @param oresult an Object
     * @return <code>true</code>/<code>false</code>
     */
    protected boolean evaluate(TestExec ts, Object oresult) {
        try {
            //get the integrator
            Integrator ig = PathfinderSupport.getLastAgentIntegrator(ts, ts.getCurrentNode());

            //now get the current transaction
            TransInfo page = ig.getCurTrans();
            if (page == null) {
                cat.debug("No current transaction, so we won't run.");
                setFailDetail(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntBuildStatus.str.23"));
                return false;
            }

            //now do our tests
            boolean hit = false;
            StringBuffer failDet = new StringBuffer();

            //check us
            hit = compare(ts, param, page);
            if (!hit) {
                // Each miss records the expected pattern and the actual content after property
                // substitution.
                failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntCompContent.str.3", new String[]{ts.parseInState(param), ts.parseInState(page.getCompContent())})).append("\r\n");
                
                /* now check any kids */
                Iterator i = page.getChildren().iterator();
                while (!hit && i.hasNext()) {
                    CompInfo comp = (CompInfo)i.next();
                    // Children whose names do not match compSpec are skipped without adding
                    // detail; an empty or null spec matches none.
                    if (compMatchesSpec(ts, compSpec, comp)) {
                        hit = compare(ts, param, comp);
                        if (!hit) failDet.append(ModuleCore.resources.get("autogen.lisaint.CheckLisaIntCompContent.str.3", new String[]{ts.parseInState(param), ts.parseInState(comp.getCompContent())})).append("\r\n");
                    }
                }//while-check all components
            }

            if (!hit) setFailDetail(failDet.toString());
            return hit;
        } catch (Throwable tw) {
            // Any failure, including a missing integrator, ends as a fail detail, not an
            // exception.
            setFailDetail(ModuleCore.resources.get("autogen.dynexec.CollectionContentsAssert.str.24", new String[] {tw.toString()}));
            return false;
        }
    }

    /**
     * run the actual comparison - could be overridden
     * @param ts the executing test script
     * @param param the parameter that was passed in
     * @param comp the component to compare against
     * @return <code>true</code>/<code>false</code>
     */
    protected boolean compare(TestExec ts, String param, CompInfo comp) {
        return CheckLisaIntBuildStatus.compTokensRegEx(ts, param, comp.getCompContent());
    }

    /**
     * does this component spec match this component
     * @param compSpec the spec
     * @param comp actual component
     * @return true if matches
     */
    private static boolean compMatchesSpec(TestExec ts, String compSpec, CompInfo comp) {
        return CheckLisaIntBuildStatus.compTokensRegEx(ts, compSpec, comp.getName());
    }

    /**
     * never dynamic
     * @return false
     */
    public boolean supportsDynamicResponseToAssertion() {
        return false;
    }

    /**
     * init these things from XML
     * @param rNode the node
     * @throws com.obvelor.lisa.test.TestDefException if logic wrong
     */
    public void initialize(Element rNode) throws TestDefException {

        //get
        param = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, PARAM));
        compSpec = XMLUtils.getChildText(XMLUtils.findChildElement(rNode, COMPONENTS));

        //checks
        if (param == null) {
            throw new TestDefException(rNode.getAttribute("name"), ModuleCore.resources.get("autogen.lisaint.CheckLisaIntCompContent.str.4"), null);
        }
    }
    
    /**
     * no amount of design will let this assert run
     */
    public boolean supportsDesignTimeExecution() {
        return false;
    }

}
