package com.obvelor.lisa.editor;

import com.obvelor.lisa.swing.ParameterCustomEditor;
import com.obvelor.util.Parameter;
import com.obvelor.util.swing.ParameterPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Customization of <code>ParameterPanel</code> that renders stream parameters with
 * <code>LisaParameterFileStream</code> editors bound to the project root.
 */
public class LisaParameterPanel extends ParameterPanel {
    private static Log log = LogFactory.getLog("com.obvelor.lisa.editor.LisaParameterPanel");

    private String projectRoot;

    public LisaParameterPanel() {
        super();
    }

	/**
	 * Constructor with ControllerBase. The project root is taken from the controller's test case.
     *
	 * @param ctr the controller
	 */
    public LisaParameterPanel(ControllerBase ctr) {
    	super(ctr);
        // The project root is read once here; the no-argument constructor leaves it null.
        projectRoot = ctr.getTestCaseInfo().getProjectRoot();
    }

    @Override
    protected ParameterCustomEditor renderStreamParameter(Parameter p) throws java.lang.InstantiationException, java.lang.IllegalAccessException {
        LisaParameterFileStream pce = null;
        try {
            // Instantiated reflectively with the project root; any failure is logged at debug
            // level and null is returned.
            pce = LisaParameterFileStream.class.getDeclaredConstructor(String.class).newInstance(projectRoot);
            render(pce, p);
        } catch (Exception e) {
            log.debug("Error instantiating LisaParameterFileStream", e);
        }
        return pce;
    }
}
