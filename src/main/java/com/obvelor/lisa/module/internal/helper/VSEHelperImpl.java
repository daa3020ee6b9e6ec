package com.obvelor.lisa.module.internal.helper;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.IVSLiveInvocationNode;
import com.obvelor.lisa.test.IVSNode;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.db.LisaSessionCustomizer;
import com.obvelor.util.ParameterList;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.awt.Component;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The core module's answers to the virtual service questions of the other modules. The virtual
 * service environment is the program with app id 8; every other program (workstation, test runner,
 * coordinator, simulator) runs outside it. The service image editor, its images and the recorded
 * request types belong to the VSE module, which is not part of this build: the methods on them
 * find no such editor, image or request.
 */
public class VSEHelperImpl implements VSEHelper {

    /** the logger of the virtual service environment */
    @NonNls private static final String VSE_LOGGER_NAME = "VSE";

    private static final Log log = LogFactory.getLog(VSEHelperImpl.class);

    public boolean isInVSEServer(TestExec exec) {
        // The exec is not consulted; the answer is the same for every test in this process.
        return Environment.isVse();
    }

    /** @return whether the VSE logger writes info messages */
    public boolean isInfoEnabled() {
        return LogFactory.getLog(getVSELoggerName()).isInfoEnabled();
    }

    /**
     * No argument type of the VSE module is in this build, so no parameter type is of the class
     * returned: the converters that delegate here claim no value.
     */
    public Class<?> getArgumentTypeClass() {
        return Void.class;
    }

    public void marshal(Object param, HierarchicalStreamWriter writer, MarshallingContext context) {
        // A null param is written as the text "null". unmarshal gives back the text as a String,
        // so a value does not come back as its own type.
        writer.setValue(String.valueOf(param));
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return reader.getValue();
    }

    /**
     * A live invocation step is a virtual service step that calls the live system; the tracking
     * steps are virtual service steps too.
     */
    public boolean isVSTrackingStepOrBaseLiveInvocationStep(TestNode step) {
        // Any live invocation node counts, whether or not it is an IVSNode.
        return step instanceof IVSLiveInvocationNode;
    }

    public boolean isVSListenStep(TestNode step) {
        // A live invocation node is never a listen step, even when it is also an IVSNode, so this
        // check and the tracking check never both hold.
        return step instanceof IVSNode && !(step instanceof IVSLiveInvocationNode);
    }

    /**
     * Looks for service images still kept as XML in the project (outside its data folder): each
     * one is an issue, as only the VSE module converts them.
     *
     * @param issues the migration's issues: the file, then what is wrong with it
     * @return true when there is no such image to convert
     */
    public boolean migrateXMLsToVSIs(Project project, List<String> issues) {
        boolean isOK = true;
        for (String xml : ProjectManager.findFiles(project, ".xml", true)) {
            String siName = getServiceImageName(xml);
            // Here getServiceImageName is always null, so no issue is added and the method returns
            // true. An image would add two entries: the file, then the message.
            if (siName != null) {
                issues.add(xml);
                issues.add(ModuleCore.resources.get("autogen.module.internal.helper.VSEHelperImpl.str.0", siName));
                isOK = false;
            }
        }
        return isOK;
    }

    /** @return null: without the VSE module no file is read as a service image */
    public String getServiceImageName(String name) {
        return null;
    }

    public void exportServiceImage(String serviceImageName, String name, boolean visible) {
        log.warn("Service image " + serviceImageName + " cannot be exported to " + name + ": the VSE module is not installed");
    }

    public void viewTrackedItrData(TestCaseInfo tci) {
        log.warn("Tracked interaction data cannot be shown: the VSE module is not installed");
    }

    /** @return the state variables of a service image editor: none, as there is no such editor */
    public ParameterList getAllStateVariables(Component c) {
        // A new empty list on each call.
        return new ParameterList();
    }

    public boolean isServiceImageEditor(Component editor) {
        return false;
    }

    @NonNls
    public String getServiceImageEditorTitle() {
        return "Service Image";
    }

    /** @return the first date of the virtual service request: none outside a VSE */
    public Date findFirstDateInRequest(TestExec exec) {
        return null;
    }

    /**
     * @param database the JDBC URL of the database
     * @return the EclipseLink database platform class for it; the first vendor name found in the
     *         URL wins, Derby when none is known
     */
    @NonNls
    public String getEclipselinkPlatform(String database) {
        String url = database == null ? "" : database.toUpperCase();
        if (url.contains("DERBY"))
            return "org.eclipse.persistence.platform.database.DerbyPlatform";
        if (url.contains("ORACLE"))
            return "org.eclipse.persistence.platform.database.OraclePlatform";
        if (url.contains("DB2"))
            return "org.eclipse.persistence.platform.database.DB2Platform";
        if (url.contains("SQLSERVER"))
            return "org.eclipse.persistence.platform.database.SQLServerPlatform";
        if (url.contains("SYBASE"))
            return "org.eclipse.persistence.platform.database.SybasePlatform";
        if (url.contains("MYSQL"))
            return "org.eclipse.persistence.platform.database.MySQLPlatform";
        return "org.eclipse.persistence.platform.database.DerbyPlatform";
    }

    public Map<String, Long> getSQLStats() {
        return LisaSessionCustomizer.sqlStats();
    }

    public String getVSELoggerName() {
        return VSE_LOGGER_NAME;
    }

    public void viewProperties(Component comp) {
        log.warn("Service image properties cannot be shown: the VSE module is not installed");
    }

    /**
     * The virtual service state (request, session) is made by the VSE module's steps, which are not
     * in this build, so there is none to add to the script's variables.
     */
    public void addVsePropsForScripting(TestExec exec, Map<String, Object> props) {
        // The props are left untouched whether or not this is the VSE; only the debug line
        // differs.
        if (isInVSEServer(exec)) {
            log.debug("No virtual service state to add for scripting: the VSE module is not installed");
        }
    }
}
