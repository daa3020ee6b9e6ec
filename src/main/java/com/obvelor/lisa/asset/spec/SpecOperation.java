/*
 * Holds one Operation as the value of an asset field, limited to a set of allowed type strings and
 * an operation class. The operation is created on first use by getOperation: a concrete class is
 * built with its no-arg constructor, while an interface is resolved to the first
 * operation-registry entry that passes accept. The disabled flag is set for interface-backed specs
 * and whenever XML says so. While it is set, getValue returns null and evaluate does nothing.
 * setValue clears the flag for any non-null operation, so callers that want to keep it must
 * restore it afterwards. XML and copy routines follow that same rule.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.OperationClassEntry;
import com.obvelor.lisa.asset.operation.OperationClassEntryFilter;
import com.obvelor.lisa.asset.operation.editor.VariableOperationEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Stores configuration for an Operation field in an asset.  Asset authors can
 * use this to add Operations to their asset editors.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "UG", justification = "getValue() is clearly synchronized.  Something is wrong with Findbugs.")
public class SpecOperation<M, O extends Operation<M>> extends AbstractSpecParameterImpl<SpecOperation<M, O>, O> implements OperationClassEntryFilter {

    /**
     * Used only to report a registry entry that fails to instantiate in createNewInstance.
     */
    private static final Log logger = LogFactory.getLog(SpecOperation.class);

    @NonNls
    private static final String TAG_DISABLED = "Disabled";
    @NonNls
    private static final String TAG_TYPE = "Type";

    /**
     * Allowed operation type strings; containing "java.lang.Object" accepts any type, and more
     * than one entry makes XML for interface-backed specs carry a Type child.
     */
    private Set<String> types;
    /**
     * Either a concrete class instantiated directly or an interface resolved through the operation
     * registry; also the key for accept.
     */
    private Class<O> operationClass;
    /**
     * Cached operation, null until getOperation, setValue or readFromXml fills it.
     */
    private O operation;
    /**
     * When true, getValue returns null, evaluate skips the operation and the editor falls back to
     * the generic plugin.
     */
    protected boolean disabled;

    /**
     * Wraps the single type in an immutable singleton set.
     */
    public SpecOperation(@NonNls String tag, String type, String name, String description, String category, Class<?> operationClass) {
        this(tag, Collections.singleton(type), name, description, category, operationClass);
    }

    public SpecOperation(@NonNls String tag, Set<String> types, String name, String description, String category, Class<?> operationClass) {
        super(tag, name, description, category);
        this.types = types;
        // Unchecked cast; the class of an actual operation is only verified later in setValue.
        this.operationClass = (Class<O>) operationClass;

        // An interface has no concrete operation chosen yet, so the spec starts disabled.
        if (operationClass.isInterface()) {
            disabled = true;
        }
    }

    public SpecOperation(SpecOperation<M, O> copy) {
        super(copy);
        // Shares the same types set reference as the source rather than copying it.
        this.types = copy.getTypes();
        this.operationClass = copy.operationClass;
        this.disabled = copy.disabled;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Class<?> getOperationClass() {
        return operationClass;
    }

    public void setOperationClass(Class<?> operationClass) {
        checkCommitted();
        this.operationClass = (Class<O>) operationClass;
    }

    public Set<String> getTypes() {
        return types;
    }

    /**
     * Requiring a value forces the spec enabled; passing false leaves the flag as it was.
     */
    public void setRequiresValue(boolean requiresValue) {
        super.setRequiresValue(requiresValue);
        if (requiresValue) {
            disabled = false;
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "UG", justification = "getValue() is clearly synchronized.  Something is wrong with Findbugs.")
    public synchronized O getValue() {
        // Returns null even when an operation is cached; getOperation still hands it out.
        if (isDisabled()) {
            return null;
        }

        return getOperation();
    }

    /**
     * The operation getter creates the operation on demand.  This allows for the operation
     * and value to be different as well as support dynamic operations via interfaces.
     *
     * Must not be called from the constructor - difficult to do correctly with the way the
     * base class's constructor is called
     *
     * @return O the operation
     */
    public synchronized O getOperation() {
        O operation = this.operation;
        if (operation == null) {
            // May be null for an interface with no matching registry entry; then nothing is cached
            // and the next call tries again.
            operation = createNewInstance();

            // setValue stores the operation but clears the disabled flag, so keep the current flag
            boolean disabled = this.disabled;
            setValue(operation);
            // Without this restore, an interface-backed spec would become enabled just by being
            // read, e.g. getEditorPlugin calls getOperation and then checks isDisabled.
            this.disabled = disabled;
        }

        return operation;
    }

    /**
     * A concrete class needs a usable no-arg constructor, and any failure is rethrown as
     * RuntimeException. An interface uses the root context's registry, filtered by this spec's
     * accept.
     */
    protected O createNewInstance() {
        if (!operationClass.isInterface()) {
            try {
                return operationClass.newInstance();
            }
            catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        else {
            // We're an interface, try to figure out the default
            // operation.

            AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();

            // Passing this as the filter keeps only entries whose plugin types contain
            // operationClass.
            List<OperationClassEntry> list = context.getOperationClassRegistry().listOperations(context, this);
            if (!list.isEmpty()) {
                try {
                    // The first entry the registry lists is used; no other candidate is tried.
                    return (O)list.get(0).newInstance();
                }
                catch (LisaException e) {
                    SpecOperation.logger.error("Unable to create operation " + list.get(0).getClassName() + ": " + e.getMessage(), e);
                    // Logs and returns null instead of throwing, so callers must handle a missing
                    // operation.
                    return null;
                }
            }

            return null;
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "UG", justification = "getValue() is clearly synchronized.  Something is wrong with Findbugs.")
    public synchronized void setValue(O operation) {
        // A null operation passes the checks, clears the stored operation and leaves disabled
        // unchanged.
        checkOperationTypeAndClass(operation);
        this.operation = operation;
        if (operation != null) {
            disabled = false;
        }
    }

    /**
     * For example, with types {"java.lang.String"} an operation whose type is "java.lang.Integer"
     * is rejected. The class check uses isAssignableFrom, so subclasses and implementations pass.
     */
    private void checkOperationTypeAndClass(Operation<M> operation) throws IllegalArgumentException {
        if (operation != null) {
            if (!types.contains("java.lang.Object") && !types.contains(operation.getType())) {
                throw new IllegalArgumentException("Operation is the wrong type: " + operation.getType() + ", expected one of: " + getTypes());
            }

            if (!operationClass.isAssignableFrom(operation.getClass())) {
                throw new IllegalArgumentException("Operation is the wrong class: " + operation.getClass() + ", expected: " + operationClass);
            }
        }
    }

    @Override
    public String copyParametersTo(AssetContext context, SpecOperation<M, O> newOperation, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        return copyParameters(context, this, newOperation, callback);
    }

    @Override
    public String copyParametersFrom(AssetContext context, SpecOperation<M, O> originalObject, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        return copyParameters(context, originalObject, this, callback);
    }

    /**
     * Returns null when the copy succeeded or nothing was done, otherwise a message. Matching
     * types and class copy by deep clone; otherwise parameters are converted between the two
     * operations.
     */
    private static String copyParameters(AssetContext context, SpecOperation<?, ?> from, SpecOperation<?, ?> to, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        if (to == null || from == null) {
            return null;
        }

        if (from.getTypes().equals(to.getTypes()) && from.getOperationClass().equals(to.getOperationClass())) {
            ((SpecOperation) from).copyValueTo(to);
            return null;
        }
        else {
            // getOperation may build the operation here, so null means none could be created; the
            // target is then cleared and takes the source's disabled flag.
            if (from.getOperation() == null) {
                to.setValue(null);
                to.setDisabled(from.isDisabled());
                return null;
            }

            Operation<?> fromOperation = from.getOperation();
            // The target's operation is also created on demand, and parameters are copied into
            // that instance.
            Operation<?> toOperation = to.getOperation();

            if (fromOperation instanceof Convertible && toOperation instanceof Convertible) {
                return AssetUtils.copyParameters(context, fromOperation, toOperation, callback);
            }
            else {
                // Neither side can convert, so a localized message naming both specs is returned
                // instead of copying.
                return ModuleAsset.resources.get("autogen.asset.spec.SpecOperation.str.0", new String[]{from.getName(), to.getName()});
            }
        }
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "Doesn't matter, operationclass is basically final")
    public void copyMetaDataTo(SpecOperation<M, O> other) {
        super.copyMetaDataTo(other);
        other.operationClass = operationClass;
        other.disabled = disabled;
    }

    @SuppressWarnings({"UG_SYNC_SET_UNSYNC_GET"})
    public synchronized <O2 extends SpecOperation<M, O>> void copyValueTo(O2 other) {
        synchronized (other) {
            other.setValue(operation == null ? null : (O) operation.deepClone());
            // Set after setValue, because setValue clears the flag for any non-null operation.
            other.disabled = disabled;
        }
    }

    public synchronized void evaluate(AssetContext context, TestExec texec, ProgressCallback pcb) throws LisaException {
        // Reads the field directly, so evaluating never creates an operation; one that was never
        // created is not run.
        if (operation != null) {
            if (!isDisabled()) {
                operation.evaluate(context, texec, pcb);
            }
        }
    }

    public synchronized void writeToXml(AssetContext context, PrintWriter out) {
        // Nothing is written while no operation exists, so a spec whose operation was never
        // created leaves no element.
        if (operation != null) {
            String tag = getTag();
            // With a null tag the content goes straight into the enclosing element.
            if (tag != null) {
                XMLUtils.streamOpenTag(out, tag);
            }

            if (disabled) {
                XMLUtils.streamTagAndChild(out, TAG_DISABLED, "true");
            }

            if (!operationClass.isInterface()) {
                operation.writeToXml(context, out);
            }
            else {
                // The type is only written when readOperation cannot infer it from a single
                // allowed type.
                if (getTypes().size() > 1) {
                    XMLUtils.streamTagAndChild(out, TAG_TYPE, operation.getType());
                }

                // We're an interface, try to figure out the registered
                // operation.
                context.getOperationClassRegistry().writeOperationToXml(context, out, operation);
            }

            if (tag != null) {
                XMLUtils.streamCloseTag(out, tag);
            }
        }
    }

    public synchronized void readFromXml(AssetContext context, Element spec) throws LisaException {
        Element opElement;

        // Mirrors writeToXml: a null tag reads from spec itself, and a missing element leaves the
        // current state unchanged.
        String tag = getTag();
        if (tag != null) {
            opElement = XMLUtils.findChildElement(spec, tag);
        }
        else {
            opElement = spec;
        }

        if (opElement != null) {
            readOperation(context, opElement);

            // Read after readOperation, because the setValue inside it clears the flag; a missing
            // child counts as "false".
            String text = XMLUtils.findChildGetItsText(opElement, TAG_DISABLED, "false");
            // Any text other than "true" in any case yields false.
            disabled = Boolean.valueOf(text);
        }
    }

    protected void readOperation(AssetContext context, Element element) throws LisaException {
        O operation;
        if (operationClass.isInterface()) {
            String type;
            // With one allowed type it is implied; otherwise it comes from the Type child that
            // writeToXml adds.
            if (types.size() == 1) {
                type = types.iterator().next();
            }
            else {
                type = XMLUtils.findChildGetItsText(element, TAG_TYPE);
            }
            operation = (O) context.getOperationClassRegistry().readOperationFromXml(context, element, type);
        }
        else {
            try {
                // For a concrete class this returns a new instance or throws, so the result is not
                // null.
                operation = createNewInstance();
            }
            catch (RuntimeException e) {
                throw new LisaException("Error creating operation: " + e.getMessage(), e);
            }
            operation.readFromXml(context, element);
        }
        // Also type- and class-checks the operation that was read.
        setValue(operation);
    }

    /**
     * Filter applied by the registry listing in createNewInstance.
     */
    public boolean accept(OperationClassEntry operationClassEntry) {
        return operationClassEntry.getPluginTypes().contains(operationClass);
    }

    public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        // Interface-backed, missing, disabled or not-required specs get the generic editor;
        // otherwise the operation supplies its own. getOperation may create the operation here.
        if (operationClass.isInterface() || getOperation() == null || isDisabled() || !isRequiresValue()) {
            return getEditorPlugin(context, false);
        }

        return getOperation().getEditorPlugin(context);
    }

    public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
        // Same choice as getEditorPlugin, with the generic plugin made read-only.
        if (operationClass.isInterface() || getOperation() == null || isDisabled() || !isRequiresValue()) {
            return getEditorPlugin(context, true);
        }
        return getOperation().getViewerPlugin(context);
    }

    public VariableOperationEditorPlugin<M, O> getEditorPlugin(AssetContext context, boolean readOnly) {
        // This spec is passed as the filter argument only when operationClass is an interface,
        // otherwise null.
        return new VariableOperationEditorPlugin<M, O>(context, this, operationClass.isInterface() ? this : null, readOnly);
    }

    @Override
    public void visit(AssetContext context, TypeModelVisitor visitor) throws LisaException {
        // Goes through getValue, so disabled specs are not visited.
        O value = getValue();
        if (value != null) {
            @SuppressWarnings({"UG_SYNC_SET_UNSYNC_GET"})
            O newValue = visitor.visit(context, value);
            // Identity comparison: only a different object returned by the visitor is stored, and
            // it passes setValue's checks.
            if (newValue != value) {
                setValue(newValue);
            }

        }
    }

    /**
     * Equality depends only on the class and the operation field, so tag, name and disabled are
     * ignored; two specs with no operation are equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpecOperation that = (SpecOperation) o;

        if (operation != null ? !operation.equals(that.operation) : that.operation != null) return false;

        return true;
    }

    public int hashCode() {
        return operation != null ? operation.hashCode() : 0;
    }
}
