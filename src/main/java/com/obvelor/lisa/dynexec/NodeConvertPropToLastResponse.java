/*
 * A test step that copies the value of a named test-state property into the test's last response.
 * initialize reads the property name from the Property child element, writeSubXML writes it back,
 * and the getter and setter let an editor change it. execute looks the name up in state, unwraps a
 * DynObject to its value, and replaces null with an empty string, so the last response it sets is
 * never null.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Step(
        nameKey = "com.obvelor.lisa.dynexec.NodeConvertPropToLastResponse.name",
        descriptionKey = "com.obvelor.lisa.dynexec.NodeConvertPropToLastResponse.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "utilNodes",
        controller = "com.obvelor.lisa.editor.ConvertProp2LPNodeController",
        editor = "com.obvelor.lisa.editor.ConvertProp2LPNodeEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.savepropasrsp",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.savepropasrsp.lg"
)
public class NodeConvertPropToLastResponse extends TestNode 
{
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.NodeConvertPropToLastResponse");
    
    public static final String PROP_KEY = "Property";
    public static final String PARAM_DESC = ModuleLegacy.resources.get("dynexec.nodecvtprop2lastrsp.paramdesk");

    /**
     * Empty until initialize or setPropKey supplies a name.
     */
    private String prop = "";

    public String getTypeName() 
    {
        return ModuleLegacy.resources.get("dynexec.nodecvtprop2lastrsp.typeNameMsg");
    }

    public boolean isQuietTheDefault()
    {
        return true;
    }

    public String getPropKey()
    {
        return prop;
    }

    public void setPropKey(String prop) 
    {
        this.prop = prop;
    }   
    
	public void execute(TestExec ts) throws TestRunException 
	{
        try {
            Object o = ts.getStateObject(prop);
            // Only DynObjects are unwrapped; any other stored object, such as a plain String, is
            // passed through unchanged.
            if(o instanceof DynObject) { // might be, might not be ...
                DynObject d = (DynObject) o;
                o = d.getValue();
            }
            // A missing property and a DynObject whose value is null both end here; an
            // InterfaceObj always lands here because its getValue returns null.
            if(o == null) {
                if(cat.isDebugEnabled()) { 
                    cat.debug("The value for property " + prop  
                        + " is null, so the last response will be an empty string.");
                }
                o = "";
            }
            ts.setLastResponse(o);
        } catch(Exception e) {
            // Any failure, including one thrown by getValue, is rethrown as a TestRunException
            // with the original cause attached.
            throw new TestRunException(ModuleLegacy.resources.get("dynexec.nodecvtprop2lastrsp.badexec"), e);	
        }
	}
	
	public void initialize(TestCase test, Element node) throws TestDefException 
    {
        prop = XMLUtils.findChildGetItsText(node, PROP_KEY);
        // Without a Property element the step definition is rejected, naming the missing key.
        if(prop == null) {
            throw new TestDefException(name, ModuleLegacy.resources.get("dynexec.nodecvtprop2lastrsp.musthaveprop") + " " + PROP_KEY, null);
        }
	}

	public void writeSubXML(java.io.PrintWriter pw)
    {
        XMLUtils.streamTagAndChild(pw, PROP_KEY, prop);
    }
}
