package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.StepWithErrorHandler;

import java.util.Collection;

/**
 * Connections through test steps.  TestSteps may link to one of more subsequent TestSteps only when a certain event
 * occurs.<br>
 * <br>
 * For example, if a test step fails you may wish to record an error message.  To support this scenario, a TestStep
 * could have two connections with one 'OnFailure' connection going to the step that records the error message and the
 * 'Success' connection going to the next regular step in the testcase.
 *
 */

//The intent of StepConnections is to collect information about what items in a test flow arcs from one TestStep to
//another.  This information will then be presented in a meaningful way in the UI.  Examples of interesting information
//are intermediate data sets from companions, alternate steps based on failure, different test steps based on the
//results of different data sets or assertions and arcs going through each step.
//
//Arcs have these attributes:
//    1. A movement source  (one or more TestSteps)
//    2. A movement target  (a single TestStep)
//    3. Arc type  (Details what created the arc and whether it is a visual arc)
//    4. Text to display for the arc  (Details what test step result is associated with the arc)
//    5. Description of the arc
public class StepConnection implements StepNameChangeListener {

    public static final String WILDCARD = "*";

    public static final String DEFAULT_ON_ERROR_NAME = ModuleCore.resources.get("autogen.test.StepConnection.str.0");

    //TestStep the arc starts from
    private String             sourceStep;

    //Reason that the arcs begins at this TestStep
    private StepConnectionType type;

    //TestStep, data set or assertion that, if false, cause an arc to be added between sourceStep and target step
    private String             sourceElement;

    //TestStep where the arc ends
    private String             targetStep;

    //Arc type related information
    private String             displayName;
    private String             description;

    //Used to notify another object of a name change - this will be updated if it is called so the UI will remain
    //consistent.
    private StepNameChangeListener stepNameChangeListener;

    /**
     * Builds a throwaway connection only to read its type, so the same id format rules apply.
     */
    public static final StepConnectionType getTypeFromId(String id) {
        StepConnection connection = getConnectionFromId(id);
        return connection.getType();
    }

    /**
     * Parses the format written by getId, "TYPE:source/element-->target!name". Each separator is
     * searched after the previous one, so '/' or "-->" inside the step names breaks parsing, and a
     * missing separator throws an index exception. The listener is null and the result is not
     * collected.
     */
    public static final StepConnection getConnectionFromId(final String id) {
        final int p1 = id.indexOf(':');
        final int p2 = id.indexOf('/', p1); // source element separator
        final int p3 = id.indexOf("-->", p2); // target separator
        final int p4 = id.indexOf('!', p3); // name start
        StepConnectionType type = StepConnectionType.valueOf(id.substring(0, p1));
        String sourceStep = id.substring(p1 + 1, p2);
        String sourceElement = id.substring(p2 + 1, p3);
        String targetStep = id.substring(p3 + 3, p4);
        String displayName = id.substring(p4 + 1);
        return new StepConnection(sourceStep, type, sourceElement, targetStep, displayName, null, null, null);
    }

    /**
     * A NEXT arc uses the source step as its own source element.
     */
    public static  StepConnection next(String source, String target, StepNameChangeListener listener, Collection<StepConnection> result) {
        return addConnection(source, StepConnectionType.NEXT, source, target, ModuleCore.resources.get("autogen.test.StepConnection.str.1"), ModuleCore.resources.get("autogen.test.StepConnection.str.2"), listener, result);
    }

    /**
     * An invisible arc has empty display text and description, so getId ends with "!".
     */
    public static  StepConnection invisible(String source, String target, StepNameChangeListener listener, Collection<StepConnection> result) {
        return addConnection(source, StepConnectionType.INVISIBLE, source, target, "", "", listener, result);
    }

    public static  StepConnection alternate(String sourceElement, String targetStep, String displayName, StepNameChangeListener listener, Collection<StepConnection> result) {
        return alternate(sourceElement, targetStep, displayName, null, listener, result);
    }

    public static  StepConnection alternate(String sourceElement, String targetStep, String displayName, String description, StepNameChangeListener listener, Collection<StepConnection> result) {
        return addConnection(sourceElement, StepConnectionType.ALTERNATE, sourceElement, targetStep, displayName, description, listener, result);
    }


    public static  StepConnection onError(String sourceElement, String targetStep, StepNameChangeListener listener, Collection<StepConnection> result) {
        return StepConnection.onError(sourceElement, targetStep, DEFAULT_ON_ERROR_NAME, listener, result);
    }
    
    /**
     * A null handler step gives a null target, and getId then renders it as "null".
     */
    public static StepConnection onError(String sourceElement, StepWithErrorHandler targetStep, StepNameChangeListener listener, Collection<StepConnection> result){
    	String target = targetStep == null ? null : targetStep.getOnError();
    	return StepConnection.onError(sourceElement, target, DEFAULT_ON_ERROR_NAME, listener, result);
    }

    public static  StepConnection onError(String sourceElement, String targetStep, String displayName, StepNameChangeListener listener, Collection<StepConnection> result) {
        return addConnection(sourceElement, StepConnectionType.ON_ERROR, sourceElement, targetStep, displayName, null, listener, result);
    }

    /**
     * The data set name serves as both the element and the display text.
     */
    public static  StepConnection dataSet(String sourceStep, String sourceElement, String targetStep, StepNameChangeListener listener, Collection<StepConnection> result) {
        String description = ModuleCore.resources.get("autogen.test.StepConnection.str.3", sourceElement);
        return addConnection(sourceStep, StepConnectionType.DATA_SET, sourceElement, targetStep, sourceElement, description, listener, result);
    }

    public static  StepConnection assertion(String sourceStep, String sourceElement, String targetStep, String description, StepNameChangeListener listener, Collection<StepConnection> result) {
        return addConnection(sourceStep, StepConnectionType.ASSERTION, sourceElement, targetStep, sourceElement, description, listener, result);
    }

    /**
     * When result is non-null, the constructor adds the new connection to it, so callers get back
     * the same object that was collected.
     */
    public static StepConnection addConnection(String source, StepConnectionType type, String sourceElement, String target, String displayName, String description, StepNameChangeListener listener, Collection<StepConnection> result) {
        return new StepConnection(source, type, sourceElement, target, displayName, description, listener, result);
    }

    /**
     * Creates an outbound arc from one step
     *
     * @param sourceStep the first step
     * @param type       the type of arc
     * @param sourceElement One of:  Step Name, Dataset, Assertion, Error
     * @param targetStep the name of the target step
     * @param displayName display text to represent the arc
     * @param description details of the arc
     * @param listener       name change listener
     * @param result        The collection of stepconnections collected
     */
    public StepConnection(String sourceStep, StepConnectionType type, String sourceElement, String targetStep, String displayName, String description, StepNameChangeListener listener, Collection<StepConnection> result) {
        this.sourceStep = sourceStep;
        this.type = type;
        this.sourceElement = sourceElement;
        this.targetStep = targetStep;
        this.displayName = displayName;
        this.description = description;
        this.stepNameChangeListener = listener;
        // A null collection is allowed; the connection is then simply not recorded.
        if (result != null) {
            result.add(this);
        }
    }

    /**
     * Round-trips through getConnectionFromId, for example an ALTERNATE arc from A, element A, to
     * B named x gives "ALTERNATE:A/A-->B!x". Keep the two formats in step.
     */
    public String getId() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(type.name()).append(':');
        buffer.append(sourceStep).append('/');
        buffer.append(sourceElement).append("-->");
        buffer.append(targetStep).append('!');
        buffer.append(displayName);
        return buffer.toString();
    }

    /**
     * Gets the conceptual type of the connection.
     * 
     * @return the connection type
     */
    public StepConnectionType getType() {
        return type;
    }

    /**
     * Gets the source step name.
     * 
     * @return step name
     */
    public String getSourceStep() {
        return sourceStep;
    }

    /**
     * Gets the source object (e.g. step, companion) name
     *
     * @return The source object name
     */
    public String getSourceObject() {
        return sourceElement;
    }

    /**
     * Gets the destination step name.
     * 
     * @return the destination step name
     */
    public String getTargetStep() {
        return targetStep;
    }

    // Called for a TestStep being renamed and updates the target if required.
    public void stepNameChanged(String oldName, String newName) {
        //If the old name is the same as the target step name then update it.
        if (oldName.equals(targetStep) || WILDCARD.equals(targetStep)) {
            if (!WILDCARD.equals(targetStep)) {
                targetStep = newName;
            }
            // The listener is told only when this connection is affected.
            if (stepNameChangeListener != null) {
                stepNameChangeListener.stepNameChanged(oldName, newName);
            }
        }
    }

    /**
     * The UI shows the display name, which may be null for connections parsed from ids.
     */
    public String toString() {
        return displayName;
    }
}
