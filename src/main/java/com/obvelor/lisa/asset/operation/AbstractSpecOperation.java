/*
 * Holds an operation as a list of spec parameters, built on first use by the subclass's
 * createSpecParameterList, plus a name and a description. Evaluation, visiting, XML reading and
 * writing, copying, conversion, equality and hashing all walk that one list in its order, so the
 * list's order is part of the contract: copyTo pairs parameters by position. Subclasses only have
 * to supply the list; the name and description travel in an optional info block ahead of the
 * parameters in XML.
 */
package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * AbstractSpecOperation.
 *
 * @param <M> return type of the operation execute method
 */
public abstract class AbstractSpecOperation<M> implements Operation<M>, SpecParameterContainer, Convertible<Operation<?>> {

    /**
     * List of spec parameters for this operation.
     */
    private List<? extends SpecParameter<?, ?>> specParameterList;

    /**
     * Tag constant for information on operation.
     */
    @NonNls
    protected static final String TAG_INFO = "OperationInfo";

    /**
     * Tag constant for info on name.
     */
    @NonNls
    protected static final String TAG_NAME = "Name";

    /**
     * Tag constant for info on description.
     */
    @NonNls
    protected static final String TAG_DESCRIPTION = "Description";

    /**
     * Name of the operation.
     */
    @NonNls
    private String name = "msg";

    /**
     * Description of the operation.
     */
    private String description;

    /**
     * Create a list of parameters for this operation.
     *
     * @return list of parameters
     */
    protected abstract List<? extends SpecParameter<?, ?>> createSpecParameterList();

    /**
     * Builds the list on the first call and caches it in the field, so every later call, and every
     * loop in this class, sees the same parameter objects. The field is read once into a local so
     * the null check and the return use the same value.
     */
    @Override
    public List<? extends SpecParameter<?, ?>> getSpecParameters() {
        List<? extends SpecParameter<?, ?>> specParameterList = this.specParameterList;
        if (specParameterList == null) {
            specParameterList = createSpecParameterList();
            this.specParameterList = specParameterList;
        }
        return specParameterList;
    }

    @Override
    public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
        for (SpecParameter<?, ?> specParameter : getSpecParameters()) {
            specParameter.visit(context, visitor);
        }
    }

    /**
     * The counter wrapper splits the caller's progress evenly by parameter count, and each
     * parameter gets the next slice in list order; with 4 parameters, each one reports over a
     * quarter of the range. An empty list evaluates nothing.
     */
    @Override
    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        List<? extends SpecParameter<?, ?>> specParameters = getSpecParameters();
        progress = ProgressUtils.wrapCounter(progress, specParameters.size());
        for (SpecParameter<?, ?> specParameter : specParameters) {
            specParameter.evaluate(context, testExec, ProgressUtils.nextCounter(progress));
        }
    }

    /**
     * Conversion is possible only when the target also exposes spec parameters; otherwise the
     * CONVERSION_NOT_SUPPORTED marker is returned instead of throwing. Here values flow from this
     * operation into the new one.
     */
    @Override
    public String copyParametersTo(AssetContext context, Operation<?> newOperation, ConvertibleCallback callback) throws ConversionCanceledException {
        if (!(newOperation instanceof SpecParameterContainer)) {
            return CONVERSION_NOT_SUPPORTED;
        }
        return AssetUtils.copyParameters(context, this, (SpecParameterContainer) newOperation, callback);
    }

    /**
     * Same check as copyParametersTo, with the direction reversed: the original operation's values
     * flow into this one.
     */
    @Override
    public String copyParametersFrom(AssetContext context, Operation<?> originalOperation, ConvertibleCallback callback) throws ConversionCanceledException {
        if (!(originalOperation instanceof SpecParameterContainer)) {
            return CONVERSION_NOT_SUPPORTED;
        }
        return AssetUtils.copyParameters(context, (SpecParameterContainer) originalOperation, this, callback);
    }

    /**
     * copy the settings from this operation to the input operation.
     *
     * @param copy
     *            the operation where the settings will be copied to
     * @return copy
     */
    protected AbstractSpecOperation<M> copyTo(AbstractSpecOperation<M> copy) {
        // Calling copy.getSpecParameters() builds the copy's list if it has none yet, so a freshly
        // created copy is filled correctly.
        List<? extends SpecParameter<?, ?>> thisParams = getSpecParameters();
        List<? extends SpecParameter<?, ?>> copyParams = copy.getSpecParameters();

        // Parameters are matched by index, so the copy's list must be at least as long as this
        // one's and in the same order, as it is when both are the same subclass.
        for (int i = 0; i < thisParams.size(); i++) {
            @SuppressWarnings("rawtypes")
            SpecParameter copyParam = copyParams.get(i);
            @SuppressWarnings("rawtypes")
            SpecParameter thisParam = thisParams.get(i);
            thisParam.copyValueTo(copyParam);
        }

        // The fields are assigned directly rather than through setName, so the copy gets exactly
        // this operation's name.
        copy.name = name;
        copy.description = description;
        return copy;
    }

    @Override
    public void readFromXml(AssetContext context, Element element) throws LisaException {
        // The info block is optional; when it is absent, name and description keep their current
        // values.
        Element infoElement = XMLUtils.findChildElement(element, TAG_INFO);
        if (infoElement != null) {
            name = XMLUtils.findChildGetItsText(infoElement, TAG_NAME);
            description = XMLUtils.findChildGetItsText(infoElement, TAG_DESCRIPTION);
        }

        // Each parameter reads from the step element itself, not from the info block, and finds
        // its own child there.
        for (SpecParameter<?, ?> specParameter : getSpecParameters()) {
            specParameter.readFromXml(context, element);
        }
    }

    @Override
    public void writeToXml(AssetContext context, PrintWriter ps) {
        // The info block is written only when there is something to put in it. Because setName
        // never stores null, an operation named only through setName always writes one.
        if (name != null || description != null) {
            XMLUtils.streamOpenTag(ps, TAG_INFO);
            if (name != null) {
                XMLUtils.streamTagAndChild(ps, TAG_NAME, name);
            }
            if (description != null) {
                XMLUtils.streamTagAndChild(ps, TAG_DESCRIPTION, description);
            }
            XMLUtils.streamCloseTag(ps, TAG_INFO);
        }

        for (SpecParameter<?, ?> specParameter : getSpecParameters()) {
            specParameter.writeToXml(context, ps);
        }
    }

    /**
     * The editor and the viewer come from the same factory method; only the read-only flag
     * differs.
     */
    @Override
    public final PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        return getEditorPlugin(context, false);
    }

    @Override
    public final PayloadViewerPlugin getViewerPlugin(AssetContext context) {
        return getEditorPlugin(context, true);
    }

    /**
     * Create an editor plugin for properties panel.
     *
     * @param assetContext
     *            asset context
     * @param readOnly
     *            read only
     * @return PayloadEditorPlugin
     */
    protected PayloadEditorPlugin getEditorPlugin(AssetContext assetContext, boolean readOnly) {
        return new SpecPayloadEditorPluginImpl(assetContext, this, readOnly);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // Null is replaced by the same "msg" default the field starts with.
        this.name = name == null ? "msg" : name;
    }
    
    @Override
    public String toString() {
        return AssetUtils.operationToXml(DefaultAssetContextFactory.getInstance().getRootAssetContext(), this);
    }

    /**
     * Two operations are equal when they are of the same concrete class and their parameter lists
     * are equal; name and description are ignored. This matches hashCode, which also uses only the
     * list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        List<? extends SpecParameter<?,?>> thisParameters = getSpecParameters();
        List<? extends SpecParameter<?,?>> thatParameters = ((AbstractSpecOperation)o).getSpecParameters();
        return thisParameters.equals(thatParameters);
    }

    @Override
    public int hashCode() {
        return getSpecParameters().hashCode();
    }

}
