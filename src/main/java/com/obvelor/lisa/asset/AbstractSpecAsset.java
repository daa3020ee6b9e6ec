/*
 * Builds an asset from an ordered list of spec parameters and routes nearly all work through that
 * list: evaluation, visiting, conversion, copying, XML and JSON reading and writing, JSON schema
 * building, test-node and carrier transfer, and equality each loop over getSpecParameters(). The
 * list comes from the subclass's createSpecParameterList() on first access and is cached after
 * that, so later operations reuse the same parameter objects in the same order. Only parameters
 * that also implement SpecAsset take part in test-node, carrier and environment work; the rest are
 * skipped there. The editor and viewer plugins both wrap this object as the parameter container.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.service.AssetJsonUtils;
import com.obvelor.lisa.asset.service.IReadFromJson;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Base class for 'spec' based tests. SpecAssets are built by composing 1 or more SpecParameters.
 *
 */
public abstract class AbstractSpecAsset<C> extends AbstractAsset<C> implements SpecParameterContainer, Convertible<Asset<?>>, IReadFromJson {
	/**
	 * Holds the result of createSpecParameterList; it stays null until the first getSpecParameters
	 * call.
	 */
	private List<? extends SpecParameter<?,?>> specParameterList;
	
	protected abstract List<? extends SpecParameter<?,?>> createSpecParameterList();
	
	public final List<? extends SpecParameter<?,?>> getSpecParameters() {
		// Reads the field into a local once, so the null check and the returned value use the same
		// reference.
		List<? extends SpecParameter<?,?>> tmpList = specParameterList;
		if (tmpList == null) {
			tmpList = createSpecParameterList();
			specParameterList = tmpList;
		}
		return tmpList;
	}
	
	@Override
	public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException{
		List<? extends SpecParameter<?,?>> params = getSpecParameters();
		// Splits progress into one slot per parameter; with three parameters, each nextCounter
		// call below claims the next of three slots in order.
		progress =ProgressUtils.wrapCounter(progress, params.size());
		for (SpecParameter<?,?> param :  params) {
			param.evaluate(context, testExec, ProgressUtils.nextCounter(progress));
		}
	}
	
	@Override
	public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
		for (SpecParameter<?,?> param :  getSpecParameters()) {
			param.visit(context, visitor);
		}
	}
	
	@Override
	public String copyParametersTo(AssetContext context, Asset<?> newAsset, ConvertibleCallback callback) throws ConversionCanceledException {
		// Conversion needs the target to expose its own parameter list; any other asset type gets
		// CONVERSION_NOT_SUPPORTED rather than an exception.
		if (!(newAsset instanceof SpecParameterContainer)) {
			return Convertible.CONVERSION_NOT_SUPPORTED;
		}
		
		return AssetUtils.copyParameters(context, this, (SpecParameterContainer)newAsset, callback);
	}

	@Override
	public String copyParametersFrom(AssetContext context, Asset<?> originalAsset, ConvertibleCallback callback) throws ConversionCanceledException {
		if (!(originalAsset instanceof SpecParameterContainer)) {
			return Convertible.CONVERSION_NOT_SUPPORTED;
		}
		return AssetUtils.copyParameters(context, (SpecParameterContainer)originalAsset, this, callback);
	}
	
	/**
	 * Subclasses can call this function to handle setting their specific
	 * parameter values on the copy, but subclasses should -not- directly
	 * override this function.
	 * 
	 * Calls super.copyTo() before returning.
	 */
	protected AbstractAsset<C> copyTo(AbstractSpecAsset<C> a) {
		List<? extends SpecParameter<?,?>> originalParams = getSpecParameters();
		List<? extends SpecParameter<?,?>> copyParams = a.getSpecParameters();
		
		// Pairs parameters by index, so the copy's list must be at least as long and in the same
		// order, or get(i) throws.
		for (int i = 0; i < originalParams.size(); i++) {
			@SuppressWarnings("unchecked") //casting issue with generic wildcard of SpecParameter
			SpecParameter copyParam = copyParams.get(i);
			@SuppressWarnings("unchecked") //casting issue with generic wildcard of SpecParameter
			SpecParameter originalParam = originalParams.get(i);
			originalParam.copyValueTo(copyParam);
		}
		
		// Parameter values are set on the copy before the base class copies its own fields.
		return super.copyTo(a);
	}
	
	public void readFromXml(AssetContext context, Element element) throws LisaException {
		for (SpecParameter<?,?> param :  getSpecParameters()) {
			param.readFromXml(context, element);
		}
	}
	
	public void writeToXml(AssetContext context, PrintWriter pw) {
		for (SpecParameter<?,?> param :  getSpecParameters()) {
			param.writeToXml(context, pw);
		}
	}

	public JSONObject getJsonSchema() throws JSONException {
		// Starts from the minimal schema for this class and type, then adds the title and
		// description from AssetInfo and one property per parameter, keyed by its tag.
		JSONObject suite = AssetJsonUtils.buildMinimalAssetJsonSchema(getClass().getName(), this.getType());
		AssetInfo assetInfo = AssetUtils.getAssetInfo(this);
		suite.put("title", assetInfo.getName());
		suite.put("description", assetInfo.getDescription());
		JSONObject properties = suite.getJSONObject("properties");
		
		for (SpecParameter<?,?> specParameter : getSpecParameters()) {
			JSONObject parameterSchema = specParameter.getJsonSchema();
			properties.put(specParameter.getTag(), parameterSchema);
			if(specParameter.isRequiresValue()) {
				// With org.json, accumulate adds to an existing "required" array; if the key is
				// absent, the first tag is stored on its own and a second tag turns it into an
				// array.
				suite.accumulate("required", specParameter.getTag());
			}
		}
		return suite;
	}

	@Override
	public void readFromJson(JSONObject jsonObject) throws LisaException, JSONException {
		// Base asset fields are read first; then each parameter reads the entry named by its tag.
		AssetJsonUtils.readMinimalAssetJson(this, jsonObject);
		for (SpecParameter<?, ?> specParameter : getSpecParameters()) {

			if (jsonObject.has(specParameter.getTag())) {
				specParameter.readFromJsonObject(jsonObject.get(specParameter.getTag()));
			}else {
				// A missing optional tag leaves that parameter's current value; a missing required
				// tag throws, after the earlier parameters have already been updated.
				if(specParameter.isRequiresValue()) {
					throw new LisaException("Missing requred parameter: " + specParameter.getTag(), null);
				}
			}
		}
	}
	
	@Override
	public JSONObject writeToJson() throws JSONException, LisaException {
		JSONObject json = AssetJsonUtils.writeMinimalAssetJson(this);
		for (SpecParameter<?,?> param : getSpecParameters()) {
			Object obj = param.writeToJsonObject();
			// Parameters that return null are left out, so readFromJson later skips them, or
			// throws if they are required.
			if(obj!=null) {
				json.put(param.getTag(), obj);
			}
		}
		return json;
	}
	
	/////////////////////////////////////////////////////////////////////////
	//
	// SpecAsset intermediate support
	//
	/////////////////////////////////////////////////////////////////////////
	protected TestNode createTestNode(AssetContext ctx) {
		// Returns the first non-null node produced by a SpecAsset parameter, in list order, or
		// null if none produces one.
		for (SpecParameter<?,?> param : getSpecParameters()) {
			if (param instanceof SpecAsset<?>) {
				TestNode tn = ((SpecAsset<?>) param).createTestNode(ctx);
				if (tn != null) {
					return tn;
				}
			}
		}
		return null;
	}
	
	protected boolean readFromTestNode(AssetContext ctx, TestNode tn, TestExec exec) {
		boolean foundOne =false;
		for (SpecParameter<?,?> param : getSpecParameters()) {
			if (param instanceof SpecAsset<?>) {
				foundOne =true;
				SpecAsset<?> spec = (SpecAsset<?>) param;
				// Returns false as soon as an optional SpecAsset parameter fails to read; a
				// failing required one does not stop the loop. The result is true only if at least
				// one SpecAsset parameter exists and no such early return happened.
				if(!spec.readFromTestNode(ctx, tn, exec) && !spec.isRequiresValue()) {
					return false;
				}
			}
		}
		return foundOne;
	}
	
	protected void writeToTestNode(AssetContext ctx, TestNode tn, ParameterList cfg, ParameterList inputs) throws LisaException {
		for (SpecParameter<?,?> param : getSpecParameters()) {
			if (param instanceof SpecAsset<?>) {
				((SpecAsset<?>) param).writeToTestNode(ctx, tn, cfg, inputs);
			}
		}
	}
	
	protected boolean readFromVseCarrier(AssetContext ctx, IBodyCarrier tn, TestExec exec) {
		boolean foundOne =false;
		for (SpecParameter<?,?> param : getSpecParameters()) {
			if (param instanceof SpecAsset<?>) {
				foundOne =true;
				SpecAsset<?> spec = (SpecAsset<?>) param;
				// Same rule as readFromTestNode, applied to a carrier.
				if(!spec.readFromVseCarrier(ctx, tn, exec) && !spec.isRequiresValue()) {
					return false;
				}
			}
		}
		return foundOne;
	}
	
	protected void writeToVseCarrier(AssetContext ctx, IBodyCarrier tn, ParameterList inputs) throws LisaException {
		for (SpecParameter<?,?> param : getSpecParameters()) {
			if (param instanceof SpecAsset<?>) {
				((SpecAsset<?>) param).writeToVseCarrier(ctx, tn, inputs);
			}
		}
	}

	/////////////////////////////////////////////////////////////////////////
	//
	// Editor plugins
	//
	/////////////////////////////////////////////////////////////////////////
	@Override
	public final PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		// The editor and the viewer differ only in the viewerOnly flag.
		return getEditorPlugin(context, false);
	}

	@Override
	public final PayloadEditorPlugin getViewerPlugin(AssetContext context) {
		return getEditorPlugin(context, true);
	}
	
	public PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean viewerOnly) {
		// Because the one-argument editor and viewer methods are final, subclasses change both by
		// overriding this method.
		return getPayloadEditorPlugin(context, viewerOnly, this);
	}
	
	protected static PayloadEditorPlugin getPayloadEditorPlugin(AssetContext context, boolean viewerOnly, SpecParameterContainer param){
		return new SpecPayloadEditorPluginImpl(context, param, viewerOnly);
	}
	
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Requires the exact same class, so an instance of a subclass never equals an instance of
		// its parent.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		
		List<? extends SpecParameter<?,?>> params = getSpecParameters();
		SpecParameterContainer container = (SpecParameterContainer) obj;
		List<? extends SpecParameter<?,?>> containerParams = container.getSpecParameters();
		// Equality is order-sensitive, element-wise equality of the parameter lists; hashCode uses
		// the same list, which keeps the two consistent.
		return params.equals(containerParams);
	}
	
	public int hashCode() {
		return getSpecParameters().hashCode();
	}
}
