/*
 * Resolves a state expression such as "{{my.ref}}" into a value and, when a target class name is
 * set, tries to convert that value to the class. Conversion first asks AssetUtils for a payload
 * that matches the spec type, then falls back to reflection: a static valueOf(String) or a String
 * constructor. evaluate must run before createInstance, which only returns the cached value. The
 * nested RefEditorPlugin lets a user pick a property from a combo and gives the payload its
 * EditorContext. writeToObject needs that context to resolve the expression at edit time, using
 * the test case's TestExec or one built from configuration properties.
 */
package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.editor.AbstractPrefillComboPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.EditorContext;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPlugin;
import com.obvelor.lisa.editor.CEProperty;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.Dependencies;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.Component;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Payload that evaluates and holds a reference to some LISA state object.
 */
@PayloadClass(
    tag = "RefPayload",
    type = "Ref",
    usages = {PayloadClassUsage.SELECT_INLINE, PayloadClassUsage.SELECT_TOP},
    categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
    typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.object",
    classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.ref",
    descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.ref"
)
public class RefPayload<C> extends AbstractPayload<C> implements ConvertiblePayload<C> {

    /** Expression referencing state, like "{{my.ref}}" */
    private String expr;
    /** Class name the referenced value should have */
    private String type;
    /** Value resolved by evaluate */
    private transient C value;
    /** Has the expression been evaluated? */
    private transient boolean isEvaluated = false;
    /** Save the editor context inside the payload when writing to object.
     The convert function is normally called from the editor.  This should be used cautiously and
     probably cleared. */
    private transient EditorContext editorContext;

    /** XML child element holding the expression */
    public static final String TAG_EXPR = "Expr",
    /** XML child element holding the type */
                               TAG_TYPE = "Type";

    /** No-arg CTOR */
    public RefPayload() {
    }

    /**
     * CTOR with type */
    public RefPayload(String type) {
        // Leaves expr null, so evaluate returns early and createInstance throws until an
        // expression is set.
        this.type = type;
    }

    /**
     * CTOR with expression and type */
    public RefPayload(String expr, String type) {
        this.type = type;
        // Goes through setExpr so that a bare key passed here is wrapped in braces like any other
        // expression.
        setExpr(expr);
    }

    /**
     * Return the expression */
    public String getExpr() {
        return expr;
    }

    /**
     * Set the editor context */
    public void setEditorContext(EditorContext editorContext) {
        this.editorContext = editorContext;
    }

    /**
     * Set the expression, wrapping it in {{}} if it holds no state reference */
    public void setExpr(String expr) {
        // TODO:this may or may not be a good idea
        if (!TestExec.hasState(expr))
            expr = "{{" + expr + "}}";
        // Example: "my.ref" is stored as "{{my.ref}}", while an expression that TestExec.hasState
        // accepts is kept as given.
        this.expr = expr;
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * Set the type */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Get the value */
    public Object getValue() {
        return value;
    }

    @Override
    public void evaluate(AssetContext assetContext, TestExec testExec, ProgressCallback progressCallback) throws LisaException {
        // isEvaluated stays false here, so a later createInstance still throws "Not evaluated".
        if (expr == null)
            return;
        // The cast to C is unchecked because of erasure, so it never fails here even if the value
        // does not match the requested type.
        value = (C) doEvaluate(assetContext, testExec, progressCallback);
        isEvaluated = true;
    }

    /** Evaluate the expression against the given TestExec, converting to the type if needed */
    private Object doEvaluate(AssetContext assetContext, TestExec testExec, ProgressCallback progressCallback) {
        Object retval;
        // Collects every key referenced in expr; the check below only treats the expression as a
        // single reference when one key exists and the braces cover the whole string.
        LinkedList<String> keyList = new LinkedList<>();
        TestExec.getKeysFromString(keyList, expr);
        // "{{a}}" takes this branch and keeps the state object's own type, such as a list or a
        // number. "x{{a}}" and "{{a}}{{b}}" go to the else branch and are parsed as a whole.
        if (keyList.size() == 1 && expr.equals("{{" + keyList.get(0) + "}}")) {
            // If there is only a single reference, then get its type correctly.
            retval = testExec.getStateObject(keyList.get(0));

            // If it's a string, parse correctly.
            if (retval instanceof String) {
                String v = (String) retval;
                // A String held in state is passed through parseInState again rather than returned
                // as stored.
                retval = testExec.parseInState(v);
            }
        } else {
            // Parse and keep the result, in case it is a primitive or null.
            retval = testExec.parseInState(expr);
        }

        if (retval != null) {
            try {
                // A missing type is sent into the ClassNotFoundException handler, so it is logged
                // like an unknown class and the value is returned unconverted.
                if (type == null)
                    throw new ClassNotFoundException();
                // Loads the class through the Dependencies class loader and initializes it.
                Class<?> expectedType = Class.forName(type, true, Dependencies.getClassLoader());
                // No conversion when the value is already an instance of the expected class or of
                // a subclass.
                if (!expectedType.isAssignableFrom(retval.getClass())) {
                    Object result = null;
                    // Actual type doesn't match desired type
                    // Try to use a payload to perform the conversion
                    try {
                        // First attempt: a payload built for the spec type from the raw value; any
                        // LisaException it throws is swallowed so the reflective fallback still
                        // runs.
                        Payload<?> payload = AssetUtils.createPayloadToSpec(assetContext, retval, getType());
                        if (payload != null)
                            result = payload.createInstance(assetContext, progressCallback);
                    } catch(LisaException e) {
                        // doesn't matter.
                    }
                    // Reflection is only tried when the payload route produced nothing.
                    if (result == null) {
                        // Conversion from payload failed
                        result = convertTo(retval, expectedType);
                    }
                    if (result != null) {
                        // Conversion from any method worked.
                        retval = result;
                    } else {
                        // On failure the original, unconverted value is still returned; only a
                        // warning is logged.
                        logger.warn("Payload referenced by " + expr + " is a " + retval.getClass() + ", it cannot be converted into a " + type);
                    }
                }
            } catch(ClassNotFoundException e2) {
                logger.warn("Cannot check type of object referenced by " + expr + ", class " + type + " is not found.");
            }
        }
        return retval;
    }

    /** Try to find a conversion method between two incompatible class types */
    private static Object convertTo(Object retval, Class<?> expectedType) {
        // Only String sources can be converted here; any other source type returns null.
        if (retval instanceof String) {
            // convert from a String.
            String stringVal = (String) retval;

            // First see if there is a static "public static T valueOf(String val);"
            try {
                // Example: type "java.lang.Integer" with value "42" finds Integer.valueOf(String)
                // and returns the Integer 42.
                Method method = expectedType.getMethod("valueOf", String.class);
                if ((method != null) && (method.getReturnType() != Void.class))
                    return method.invoke(expectedType, retval);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // fall through - no types match.
            }

            // Now see if there is a String constructor: "public T(String val);"
            try {
                // Second attempt, e.g. BigDecimal with "1.5" uses new BigDecimal("1.5"); any
                // exception from either attempt ends in null.
                Constructor<?> ctor = expectedType.getConstructor(String.class);
                if (ctor == null)
                    return null;
                return ctor.newInstance(stringVal);
            } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ignored) {
            }

            // fall through - no conversison found.
        }
        return null;
    }

    @Override
    public Payload<C> deepClone() {
        // The clone shares the resolved value reference but not isEvaluated or editorContext, so
        // its createInstance throws until it is evaluated itself.
        RefPayload<C> payload = new RefPayload<>();
        payload.setExpr(expr);
        payload.setType(type);
        payload.value = value;
        return payload;
    }

    @Override
    public C createInstance(AssetContext assetContext, ProgressCallback progressCallback) throws LisaException {
        // Never evaluates on demand; callers must have called evaluate with a TestExec first.
        if (!isEvaluated) {
            throw new LisaException("Not evaluated", null);
        } else {
            return value;
        }
    }

    @Override
    public void readFromXml(AssetContext assetContext, Element payloadEl) throws LisaException {
        // Type is read as stored, while Expr goes through setExpr so that a bare key loaded from
        // XML is wrapped too.
        type = XMLUtils.findChildGetItsText(payloadEl, TAG_TYPE);
		setExpr(XMLUtils.findChildGetItsText(payloadEl, TAG_EXPR));
    }

    @Override
    public void writeToXml(AssetContext assetContext, PrintWriter writer) {
        XMLUtils.streamTagAndChild(writer, TAG_TYPE, type);
        XMLUtils.streamTagAndChild(writer, TAG_EXPR, expr);
    }

    @Override
    public Object writeToObject(AssetContext assetContext, String type, Convertible.ConvertibleCallback convertibleCallback) throws ConversionCanceledException {
        // At this point, there can arguably be 1 special conversion for the editor
        if (editorContext == null || !type.equals(this.type)) {
            return null;
        }

        TestExec testExecToUse = null;
        TestCaseInfo tci = editorContext.getTestCaseInfo();
        // Prefers the live TestExec of the edited test case.
        if (tci != null && tci.getTestExec() != null) {
            testExecToUse = tci.getTestExec();
        } else {
            // Use the Configurations rather than the TestExec
            List<Configuration> configList = editorContext.getConfigurationList();
            if (configList != null) {
                ParameterList configProps = getConfigProps(configList);
                // Without a test case, a throwaway TestExec is seeded with the merged properties
                // of every configuration in the list.
                testExecToUse = TestExec.makeSimpleTestExec();
                testExecToUse.setStateValues(configProps, false); // no linked variables!
            }
        }

        // Returns null when there is neither a test case nor a configuration list. No progress
        // callback is passed to doEvaluate.
        if (testExecToUse != null)
            return doEvaluate(assetContext, testExecToUse, null);
        return null;
    }

    @Override
    public String readFromObject(AssetContext assetContext, Object object, Convertible.ConvertibleCallback convertibleCallback) throws ConversionCanceledException {
        // Reading back from an object is not supported; both overloads return the not-supported
        // message instead of null.
        return ModuleAsset.resources.get("payload.err.not.supported", new String[] {});
    }

    @Override
    public String readFromObject(AssetContext assetContext, Object object) {
        return ModuleAsset.resources.get("payload.err.not.supported", new String[] {});
    }

    @Override
    public String copyParametersTo(AssetContext assetContext, Payload<?> newObject, Convertible.ConvertibleCallback convertibleCallback) throws ConversionCanceledException {
        return copyParameters(this, newObject);
    }

    @Override
    public String copyParametersFrom(AssetContext assetContext, Payload<?> originalObject, Convertible.ConvertibleCallback convertibleCallback) throws ConversionCanceledException {
        return copyParameters(originalObject, this);
    }

    private static String copyParameters(Payload<?> from, Payload<?> to) {
        // Copying succeeds, returning null, only between two RefPayloads of equal type. Only expr
        // is copied; type and any resolved value on the target stay as they were.
        if (from instanceof RefPayload && to instanceof RefPayload) {
            // should only be able to copy from the same type?
            RefPayload<?> fromRef = (RefPayload<?>) from;
            RefPayload<?> toRef = (RefPayload<?>) to;
            String fromType = from.getType();
            String toType = to.getType();
            if (fromType.equals(toType)) {
                toRef.setExpr(fromRef.getExpr());
                return null; // success
            }
        }

        return ModuleAsset.resources.get("payload.err.not.supported", new String[] {});
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RefPayload<?> that = (RefPayload<?>) o;

        // Equality ignores value and evaluation state, so an evaluated and an unevaluated payload
        // with the same expr and type are equal.
        if (expr != null ? !expr.equals(that.expr) : that.expr != null)
            return false;
        return type != null ? type.equals(that.type) : that.type == null;
    }

    @Override
    public int hashCode() {
        int result = expr != null ? expr.hashCode() : 0;
        // Combines the expr and type hashes with the usual factor of 31, matching the two fields
        // that equals compares.
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    public static JSONObject getRefSchema() throws JSONException {
        JSONObject itemJson = new JSONObject();
        itemJson.put("title", "LISA Property");
        itemJson.put("description", "Specifies a LISA property which provides the value at run time.");
        itemJson.put("type", "string");
        // The pattern requires the whole string to be braces around at least one character:
        // "{{a}}" matches, "{{}}" and "x{{a}}" do not.
        itemJson.put("pattern", "^\\{\\{.+\\}\\}$");
        return itemJson;
    }

    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext assetContext) {
        // Before evaluation value is null, so the viewer shows the raw expression.
        String display = null;
        try {
            // shows the contents of the resolved property.
            if (value instanceof String) {
                display = (String) value;
            } else {
                // use toString if it is implemented else use expr
                if (value != null && value.getClass().getMethod("toString").getDeclaringClass() != Object.class)
                    display = value.toString();
                else
                    display = expr;
            }
        } catch(Exception ex) {
            // any problem, use expr
            display = expr;
        }
        return new SimpleViewerPlugin(display);
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext) {
        return new RefEditorPlugin<>(assetContext, this);
    }

    // Edits the payload through a property combo that shows the key without its braces and stores
    // it back wrapped.
    public static class RefEditorPlugin<C> extends AbstractPrefillComboPlugin implements SpecPayloadEditorPlugin {
        private final RefPayload<C> refPayload;

        private RefEditorPlugin(AssetContext assetContext, RefPayload<C> refPayload) {
            super(assetContext);
            this.refPayload = refPayload;

            // Fills the combo and passes the editor context to the payload as soon as the plugin
            // is built.
            setTestCaseInfo(assetContext);
        }

        @Override
        protected PrefillCombo createPrefillCombo() {
            return CEProperty.makePropertyCombo(new String[] {}, true, true);
        }

        @Override
        protected String getPayloadValue() {
            String expr = refPayload.getExpr();
            // Example: "{{my.ref}}" is shown as "my.ref"; any other expression is shown unchanged.
            if (expr != null && expr.startsWith("{{") && expr.endsWith("}}")) {
                // initialize as the contents of the {{}}
                return expr.substring(2, expr.length() - 2);
            }
            return expr;
        }

        @Override
        protected void setPayloadValue(String value) {
            // Always wraps the typed key, so "my.ref" is stored as "{{my.ref}}".
            refPayload.setExpr("{{" + value + "}}");
        }

        @Override
        public void assetContextChanged(AssetContext newContext) {
            super.assetContextChanged(newContext);

            // Refills the list and rebinds the payload's editor context for the new asset context.
            setTestCaseInfo(newContext);
        }

        public void setTestCaseInfo(AssetContext assetContext) {
            EditorContext editorContext = assetContext.getEditorContext();
            // Without an editor context nothing is refreshed, and the payload keeps whatever
            // context it had before.
            if (editorContext != null) {
                TestCaseInfo tci = editorContext.getTestCaseInfo();
                if (tci != null) {
                    // Test-case properties take priority; configuration keys are only used as a
                    // static list when no test case exists.
                    CEProperty.refreshList(getEditor(), tci);
                } else {
                    List<Configuration> configList = editorContext.getConfigurationList();
                    if (configList != null) {
                        getEditor().setStaticList(getConfigKeys(configList));
                    }
                }

                // This is what enables writeToObject, which returns null while the context is
                // unset.
                refPayload.setEditorContext(editorContext);
            }
        }

        private static String[] getConfigKeys(List<Configuration> configList) {
            ParameterList state = getConfigProps(configList);
            String[] keys = state.getKeyArray();
            // Sorts the keys so the combo lists them alphabetically.
            Arrays.sort(keys);
            return keys;
        }

        @Override
        public void addToGrid(MutableGridManager mutableGridManager) {
            // The first grid slot is left null and the combo component goes in the second.
            mutableGridManager.getGrid().add(ModuleAsset.resources.get("autogen.asset.payload.RefPayload.RefEditorPlugin.str.0", new String[] {}), new Component[] {null, getComponent()});
        }

        @Override
        public JComponent getOuterControl(boolean darkBackground) {
            // Supplies no outer control and no pro mode; setPro accordingly does nothing.
            return null;
        }

        @Override
        public boolean isProSupported() {
            return false;
        }

        @Override
        public void setPro(boolean pro) {
        }

        @Override
        public String isEditorValid() {
            // Empty combo text yields an error message; null signals a valid editor.
            if (StrUtil.isEmpty(getText()))
                return ModuleAsset.resources.get("autogen.asset.payload.RefPayload.RefEditorPlugin.str.1", new String[] {});
            return null;
        }
    }

    /** Logger */
    private final static Log logger = LogFactory.getLog(RefPayload.class);

    // Payload class entry that fixes the target type for each payload it creates.
    public static class RefPayloadClassEntry extends PayloadClassEntry {
        private final String type;

        public RefPayloadClassEntry(PayloadClassEntry original, String type) {
            super(original);
            this.type = type;
        }

        @Override
        public Payload<?> newInstance() throws LisaException {
            // New instances carry the type but no expression, so they cannot be evaluated until
            // one is set.
            return new RefPayload<>(type);
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public boolean equals(Object o) {
            // Delegates to the base entry, so entries differing only in type compare equal.
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }

    private static ParameterList getConfigProps(List<Configuration> configList) {
        // Merges the properties of each configuration in list order. A configuration whose props
        // throw TestDefException is skipped, and the error is only logged at debug level.
        ParameterList state = new ParameterList(false);
        for (Configuration config : configList) {
            try {
                state.addAll(config.getProps(null));
            } catch(TestDefException e) {
                if (logger.isDebugEnabled())
                    logger.debug(e.getMessage(), e);
            }
        }
        return state;
    }
}
