package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetClassEntry;
import com.obvelor.lisa.asset.AssetClassRegistry;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetSearch;
import com.obvelor.lisa.asset.AssetSearchCallback;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AssetVisitor;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RefAsset;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.AbstractEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.AbstractEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.service.AssetClassRegistryService;
import com.obvelor.lisa.asset.service.AssetJsonUtils;
import com.obvelor.lisa.asset.service.IWriteToJson;
import com.obvelor.lisa.asset.ui.AssetDisplay;
import com.obvelor.lisa.asset.ui.AssetSelector;
import com.obvelor.lisa.asset.util.AbstractSpecParameterImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A spec parameter whose value is an asset of a given type.
 */
public class SpecAsset<T> extends AbstractSpecParameterImpl<SpecAsset<T>, Asset<? extends T>> {
	private static final Log logger = LogFactory.getLog(SpecAsset.class);
	/**
	 * Tag name of the XML element that stores whether the value is automatically populated.
	 */
	public static final @NonNls
	String TAG_AUTOMATIC = "Automatic";

	private String type;
	private List<String> selectableTypes;
	private boolean automaticSkipsExistingSameType;
	private SpecAsset<?> autopopulateSource;
	private List<SpecOperation<?, ?>> autopopulateSourceParents;
	private Asset<? extends T> asset;
	private boolean automatic;
	private boolean valueSet;
	private boolean evaluated;


    /**
     * Create SpecAsset so it can be used later
	 */
    public SpecAsset() {
    }

	/**
	 * Creates a SpecAsset with the metadata of the given one.
	 * @param orig to copy from
	 */
	public SpecAsset(SpecAsset<T> orig){
		orig.copyMetaDataTo(this);
	}
	/**
	 * Base constructor.
	 *
	 * @param tag                 tag used when reading/writing to XML
	 * @param name                name
	 * @param description         description
	 * @param category            category
	 * @param requiresValue       whether or not value is required
	 * @param type                the asset type
	 * @param selectableTypes     further asset types that may be selected
	 */
	public SpecAsset(String tag, String name, String description, String category, boolean requiresValue, String type, String... selectableTypes) {
		super(tag, name, description, category);
		this.type = type;

		setRequiresValue(requiresValue);

		// The primary type is always first, followed by any extra selectable types. For example,
		// type "A" with extras "B" and "C" gives [A, B, C].
		this.selectableTypes = new ArrayList<String>(1 + selectableTypes.length);
		this.selectableTypes.add(type);
		Collections.addAll(this.selectableTypes, selectableTypes);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SpecAsset<T> cloneMetaData() {
		SpecAsset<T> copy = super.cloneMetaData();
		// A metadata clone starts with no value, and valueSet false lets the editor initialise it
		// later.
		copy.asset = null;
		copy.valueSet = false;
		return copy;
	}

	/**
	 * Get whether to use automatic population (based on underlying parameters).
	 *
	 * @return the automatic
	 */
	public boolean isAutomatic() {
		return automatic;
	}

	/**
	 * Sets whether to use automatic population (based on underlying parameters).
	 *
	 * @param automatic the automatic to set
	 */
	public void setAutomatic(boolean automatic) {
		this.automatic = automatic;
		// Any explicit choice of mode counts as a set value, so getEditorPlugin will not
		// reinitialise it.
		this.valueSet = true;
	}

	/**
	 * Gets autopopulate source.
	 *
	 * @return the autopopulate source
	 */
	public SpecAsset<?> getAutopopulateSource() {
		return autopopulateSource;
	}

	/**
	 * Sets autopopulate source.
	 *
	 * @param autopopulateSource the autopopulate source
	 */
	public void setAutopopulateSource(SpecAsset<?> autopopulateSource, SpecOperation<?, ?>... autopopulateSourceParents) {
		this.autopopulateSource = autopopulateSource;
		// An empty or absent parent array is stored as null, which isAutoPopulateSourceEnabled
		// treats as "always enabled".
		this.autopopulateSourceParents = autopopulateSourceParents != null && autopopulateSourceParents.length > 0 ? Arrays.asList(autopopulateSourceParents) : null;

		// Defaults the mode only when no explicit asset is held and a value is required. An
		// existing asset is never overridden by attaching a source.
		if (this.asset == null && isRequiresValue()) {
			setAutomatic(autopopulateSource != null);
		}
	}

	private boolean isAutoPopulateSourceEnabled() {
		// A single disabled parent operation is enough to disable the source.
		if (autopopulateSourceParents != null) {
			for (SpecOperation<?, ?> parent : autopopulateSourceParents) {
				if (parent.isDisabled()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Sets whether the search done by "automatic" mode skips existing assets of the same type.
	 *
	 * @param automaticSkipsExistingSameType the value to set
	 */
	public void setAutomaticSkipsExistingSameType(boolean automaticSkipsExistingSameType) {
		this.automaticSkipsExistingSameType = automaticSkipsExistingSameType;
	}


	/**
	 * Gets the asset type id.
	 *
	 * @return the asset type id
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		checkCommitted();
		this.type = type;
	}

	public List<String> getSelectableTypes() {
		return selectableTypes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void commit() {
		super.commit();
		if (selectableTypes != null) {
			// After commit, the list is read-only, including for copies that share it.
			selectableTypes = Collections.unmodifiableList(selectableTypes);
		}
	}

	/**
	 * Copies metadata to new asset.  Metadata includes everything except the asset value itself.
	 *
	 * @param newAsset asset on which meta data will be set
	 */
	@Override
	public void copyMetaDataTo(SpecAsset<T> newAsset) {
		super.copyMetaDataTo(newAsset);
		// The list reference is shared with the copy, not duplicated.
		newAsset.selectableTypes = selectableTypes;
		newAsset.setType(getType());
	}

	/** {@inheritDoc} */
	@Override
	public <O extends SpecAsset<T>> void copyValueTo(O other) {
		// The value is deep-cloned before assigning, and setAutomatic follows, so the copy ends up
		// with exactly this parameter's mode rather than the one setValue would compute.
		other.setValue(this.asset == null ? null : this.asset.deepClone());
		other.setAutomatic(isAutomatic());
	}

	/**
	 * The stack is per thread, so concurrent evaluations on different threads do not mix their
	 * paths.
	 */
	private static final ThreadLocal<List<String>> evaluateStackThreadLocal = new ThreadLocal<List<String>>() {
		@Override
		protected List<String> initialValue() {
			return new LinkedList<String>();
		}
	};

	/** {@inheritDoc} */
	@Override
	public void evaluate(final AssetContext context, final TestExec tr, ProgressCallback progress) throws LisaException {
		// Once evaluation has completed, later calls return immediately without autopopulating or
		// evaluating the asset again.
		if (evaluated) {
			return;
		}

		// The per-thread stack records the names of nested parameters being evaluated, so status
		// messages can show the full path.
		List<String> evaluateStack = evaluateStackThreadLocal.get();
		evaluateStack.add(getName());
		try {
			// The first half of the progress range goes to autopopulation and the second half to
			// evaluating the asset.
			Asset<? extends T> autoPopulatedValue = getAutoPopulateValue(context, tr, ProgressUtils.wrap(progress, 0.0, 0.5));

			// Check if target of value is already set properly
			if (autoPopulatedValue != null) {
				if (autoPopulatedValue != asset) {
					// Asset is changing, so log that
					StringBuilder buffer = new StringBuilder();
					for (String name : evaluateStack) {
						buffer.append(name).append(".");
					}
					// Drops the trailing dot. The stack always holds at least this parameter's
					// name here, so the buffer is never empty. For example, "outer.inner." becomes
					// "outer.inner".
					buffer.setLength(buffer.length() - 1);

					if (progress != null) {
						progress.setStatus("Autopopulated " + buffer.toString() + " with " + AssetUtils.getAssetName(context, autoPopulatedValue) + " (" + AssetUtils.getAssetTypeName(context, autoPopulatedValue) + ")");
					}
					if (logger.isTraceEnabled()) {
						logger.trace("Automatically setting " + getType() + " asset to " + AssetUtils.getAssetName(autoPopulatedValue));
					}
				}

				setValue(autoPopulatedValue);
			}

			// Initial evaluation of ref assets (replace RefAsset with asset version)
			if (asset instanceof RefAsset) {
				// A reference is replaced by the asset it points to before evaluation, so evaluate
				// runs on the real asset.
				setValue(((RefAsset) getValue()).getAsset(context));
			}

			// Fully evaluate the asset
			if (asset != null) {
				asset.evaluate(context, tr, ProgressUtils.wrap(progress, 0.5, 1.0));
			}

			// Indicate evaluation has been completed so if evaluate is called again asset is not re-evaluated
			evaluated = true;
		} finally {
			// Popping in finally keeps the thread's stack balanced even when evaluation throws.
			evaluateStack.remove(evaluateStack.size() - 1);
		}
	}

	/**
	 * Given the current state of the SpecAsset, get the asset used to initialize it.
	 *
	 * @param context     The AssetContext
	 * @param tr          The TestExec
	 * @param progress    The ProgressCallback
	 * @return            The asset
	 * @throws LisaException
	 */
	public Asset<? extends T> getAutoPopulateValue(AssetContext context, @Nullable TestExec tr, @Nullable ProgressCallback progress) throws LisaException {
		if (automatic) {
			// Automatic mode without a source cannot produce a value, so this fails rather than
			// returning null.
			if (autopopulateSource == null) {
				throw new LisaException("Automatic not supported for " + getName(), null);
			}

			if (autopopulateSource == this) {
				// Source is actually this parameter...
				return doAutoPopulate(context, tr, null, ProgressUtils.wrap(progress, 0.0, 0.5));
			}

			// If autopopulate source is another operation object, just load value from it
			if (isAutoPopulateSourceEnabled()) {
				// If it's another spec asset of the same type, evaluate it to force it to be auto populated
				if (autopopulateSource.getType().equals(getType())) {
					// For a same-type source, evaluating the source fills its own value, and
					// getValue reads through to it. Null here therefore means "nothing to store
					// locally", not "not found".
					autopopulateSource.evaluate(context, tr, progress);
					return null;
				}
				else {
					// Autopopulate from value of autopopulate source
					Asset<?> autopopulateValue = autopopulateSource.getValue();
					if (autopopulateValue != null) {
						return doAutoPopulate(context, tr, autopopulateValue, ProgressUtils.wrap(progress, 0.0, 0.5));
					}
				}
			}

			// A blank or disabled source is an error only for required parameters. Otherwise null
			// is returned and the value is left alone.
			if (isRequiresValue()) {
				throw new LisaException("Unable to automatically populate " + getName() + ", source " + autopopulateSource.getName() + " is blank", null);
			}

		} else if (getValue() != null) {
			// A non-automatic value of another type is kept only when the registry lists this type
			// among its subtypes. Otherwise it is converted through doAutoPopulate.
			if (!getType().equals(getValue().getType())) {
				AssetClassEntry acr = context.getAssetClassRegistry().getRegisteredEntryForAsset(getValue());

				if (acr == null || !acr.getSubTypes().contains(getType())) {
					// Asset type is wrong, so autopopulate value
					return doAutoPopulate(context, tr, getValue(), ProgressUtils.wrap(progress, 0.0, 0.5));
				}
			}
		}

		return null;
	}

	private Asset<? extends T> doAutoPopulate(final AssetContext context, @Nullable TestExec tr, Asset<?> autopopulateValue, final ProgressCallback progress) throws LisaException {
		// Depending on the autopopulateValue, we might need to search for a new asset or we might
		// be able to use the value directly

		if (autopopulateValue == null) {
			// Always requires a search if there is no autopopulate value
			//noinspection ConstantConditions
			if (progress != null) {
				progress.setIndeterminate();
			}
			Asset<? extends T> searchValue = searchForValue(tr, context, null, progress);
			//noinspection ConstantConditions
			if (progress != null) {
				progress.setDeterminate(1.0);
			}
			return searchValue;
		}

		// Candidates are tried in order: the value itself if its type matches exactly, then a
		// registered subtype, then a compatible asset or reference nested inside it, and finally a
		// search starting from a nested reference. If none applies, it throws.
		if (getType().equals(autopopulateValue.getType())) {
			// Autopopulate value is directly compatible
			//noinspection unchecked
			return (Asset<? extends T>) autopopulateValue;
		}

		// If autopopulate value implements this asset type, then use that value
		AssetClassEntry acr = context.getAssetClassRegistry().getRegisteredEntryForAsset(autopopulateValue);
		if (acr != null) {
			if (acr.getSubTypes().contains(getType())) {
				//noinspection unchecked
				return (Asset<? extends T>) autopopulateValue;
			}
		}

		// See if value contains sub value which is compatible
		FindAssetInfoVisitor findAssetInfoVisitor = new FindAssetInfoVisitor();
		findAssetInfoVisitor.visit(context, autopopulateValue);

		if (findAssetInfoVisitor.foundAsset != null) {
			// Found found the asset which is compatible!
			//noinspection unchecked
			return (Asset<? extends T>) findAssetInfoVisitor.foundAsset;

		} else if (findAssetInfoVisitor.foundInfo != null) {
			// Found found the asset information which points to a compatible asset
			return (Asset<? extends T>) context.getAssetDatabase().loadAsset(context, findAssetInfoVisitor.foundInfo.getUrl());

		} else if (findAssetInfoVisitor.searchStartInfo != null) {
			// Need to search for the compatible asset

			if (logger.isDebugEnabled()) {
				logger.debug("Automatically finding " + getType() + " asset associated with " + AssetUtils.getAssetName(autopopulateValue));
			}

			//noinspection ConstantConditions
			if (progress != null) {
				progress.setIndeterminate();
			}
			Asset<? extends T> searchValue = searchForValue(tr, context, findAssetInfoVisitor.searchStartInfo, progress);
			//noinspection ConstantConditions
			if (progress != null) {
				progress.setDeterminate(1.0);
			}
			return searchValue;

		} else {
			// Unable to find
			throw new LisaException("Unable to automatically populate " + getName() + " from " + AssetUtils.getAssetName(context, autopopulateValue), null);
		}
	}

	/**
	 * Walks an asset's parameters depth-first. It records the first asset of the required type, or
	 * the first complete reference of that type, and also the first complete reference of any
	 * other type as a starting point for a search.
	 */
	private class FindAssetInfoVisitor extends AssetVisitor {
		private AssetInfo searchStartInfo;
		private AssetInfo foundInfo;
		private Asset<?> foundAsset;

		@Override
		public <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException {
			// If already found information, no need to do more work
			if (foundInfo != null || foundAsset != null) {
				return asset;
			}

			if (asset.getType().equals(SpecAsset.this.getType())) {
				// The asset itself already has the required type
				foundAsset = asset;
				return asset;
			}

			// Check if it is a RefAsset.  We want the information from the RefAsset rather than whatever the asset found based on
			// said reference
			AssetInfo assetInfo = AssetUtils.getAssetInfo(asset);
			// Only references with both URL and source count. Their children are not visited, so
			// the reference's own info is used rather than whatever it resolves to.
			if (assetInfo != null && assetInfo.getUrl() != null && assetInfo.getSource() != null) {
				if (assetInfo.getType().equals(SpecAsset.this.getType())) {
					foundInfo = assetInfo;
				} else if (searchStartInfo == null) {
					searchStartInfo = assetInfo;
				}
			}
			else {
				asset.visitParameters(context, this);

				if (foundAsset != null || foundInfo != null) {
					assetInfo = foundAsset != null ? AssetUtils.getAssetInfo(foundAsset) : foundInfo;
					// A match found below this asset has its runtime scope raised to at least this
					// asset's scope. As results bubble up, the scope ends up no narrower than any
					// ancestor on the path.
					RuntimeScope thisScope = AssetUtils.getAssetInfo(asset).getRuntimeScope();
					if (assetInfo.getRuntimeScope().compareTo(thisScope) < 0) {
						assetInfo.setRuntimeScope(thisScope);
					}
				}
			}

			return asset;
		}
	}

	/**
	 * During execution ({@link TestNode#process(com.obvelor.lisa.test.TestExec)}) the asset parameter will be asked to verify its environment.  This
	 * method implements what the parameter is responsible for checking.
	 *
	 * @param context  context within which verifying will take place
	 * @param progress
	 * @throws LisaException if an problem is found with the environment
	 */
	public void verifyEnvironment(AssetContext context, ProgressCallback progress) throws LisaException {
		if (getValue() instanceof RuntimeAsset) {
			((RuntimeAsset) getValue()).verifyEnvironment(context, progress);
		}
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.asset.spec.SpecParameter#getEditorPlugin(com.obvelor.lisa.asset.AssetContext)
	 */
	@Override
	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		// On first edit, a parameter that has a source starts in automatic mode. Otherwise
		// setValue(null) marks it set and lets the automatic rule apply.
		if (!valueSet) {
			// Value has never been set, so initialize value
			if (autopopulateSource != null) {
				setAutomatic(true);
			} else {
				setValue(null);
			}
		}

		return new AbstractEditorPluginState(context) {

			private AssetSelector<T> assetSelector;

			@Override
			public void assetContextChanged(AssetContext context) {
				super.assetContextChanged(context);
				assetSelector.assetContextChanged(context);
			}

			@Override
			protected void registerFireChange() {
				assetSelector.addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent evt) {
						if ("lisa.asset".equals(evt.getPropertyName())) {
							fireChange();
						}
					}
				});
			}

			@Override
			public Object getValue() {
				return assetSelector.getAssetInfo();
			}

			@Override
			protected JComponent getComponent() {
				if (assetSelector == null) {
					assetSelector = new AssetSelector<T>(assetContext, SpecAsset.this, SpecAsset.this.getValue());
				}

				return assetSelector;
			}

			@Override
			public boolean hasChanged() {
				// In automatic selection, the editor counts as changed only when the parameter is
				// not already automatic.
				if (assetSelector.isAutomaticSelected()) {
					// Automatic selection; switched to automatic?
					return !SpecAsset.this.isAutomatic();
				}

				// Either not automatic selection, or it is but get the correct asset
				Asset<? extends T> asset = SpecAsset.this.getValue();

				// With no reference selected, the editor counts as changed only if a value
				// currently exists. With both present, the URLs are compared.
				if (assetSelector.getRefAsset() == null) {
					return asset != null;
				} else if (asset == null) {
					return true;
				} else {
					// Make sure URL is the same
					String refUrl = assetSelector.getRefAsset().getInfo().getUrl();
					return !refUrl.equals(AssetUtils.getAssetInfo(asset).getUrl());
				}
			}

			@Override
			public String isEditorValid() {
				if (assetSelector.getAssetInfo() == null) {
					// An empty selection is invalid in automatic mode without a source, and in
					// manual mode when a value is required.
					if (assetSelector.isAutomaticSelected() && SpecAsset.this.getAutopopulateSource() == null) {
						return ModuleAsset.resources.get("autogen.asset.spec.SpecAsset.str.1", new String[0]);
					} else if (!assetSelector.isAutomaticSelected() && SpecAsset.this.isRequiresValue()) {
						return ModuleAsset.resources.get("autogen.asset.spec.SpecAsset.str.2", new String[0]);
					}
				}

				return super.isEditorValid();
			}

			@Override
			public void updatePayload() {
				if (assetSelector.isAutomaticSelected()) {
					// setValue comes first because it recomputes the automatic flag. The explicit
					// setAutomatic after it fixes the final mode.
					SpecAsset.this.setValue(null);
					SpecAsset.this.setAutomatic(true);
				} else {
					SpecAsset.this.setValue(assetSelector.getRefAsset());
					SpecAsset.this.setAutomatic(false);
				}
			}
		};
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.asset.spec.SpecParameter#getViewerPlugin(com.obvelor.lisa.asset.AssetContext)
	 */
	@Override
	public PayloadViewerPlugin getViewerPlugin(final AssetContext context) {
		return new AbstractEditorPlugin(context, true) {

			private AssetDisplay<? extends T> assetDisplay;

			@Override
			protected JComponent getComponent() {
				if (assetDisplay == null) {
					assetDisplay = new AssetDisplay<>(assetContext, SpecAsset.this.getValue());
				}

				return assetDisplay;
			}

			@Override
			public boolean hasChanged() {
				return false;
			}

			@Override
			public void updatePayload() {
			}
		};
	}

	/**
	 * Creates a test node representing this parameter. Only used internally for reading/writing to runtime test nodes
	 * (see {@link com.obvelor.lisa.test.TestNode#process(com.obvelor.lisa.test.TestExec)}). May return null if underlying asset is
	 * not portable.
	 *
	 * @param context the context
	 * @return the test node
	 */
	public TestNode createTestNode(AssetContext context) {
		// Returns null when the value is absent or not a PortableAsset.
		return getValue() instanceof PortableAsset ? ((PortableAsset)getValue()).createTestNode(context) : null;
	}

	/**
	 * Reads value from a TestNode if possible. Only used for reading/writing to
	 * runtime test nodes (see
	 * {@link com.obvelor.lisa.test.TestNode#process(com.obvelor.lisa.test.TestExec)}).
	 *
	 * @param context
	 *            the context
	 * @param testNode
	 *            the test node
	 * @param tr
	 *            the test run
	 * @return true if value read, false otherwise
	 */
	@SuppressWarnings("unchecked")
	public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec tr) {
		Asset<? extends T> asset = (Asset<? extends T>) context
				.getAssetClassRegistry().readAssetFromNode(context, testNode, tr, getType());

		if (asset != null) {
			setValue(asset);
			return true;
		}

		return false;
	}

	/**
	 * Writes value to a TestNode if possible. Only used for reading/writing to
	 * runtime test nodes (see
	 * {@link com.obvelor.lisa.test.TestNode#process(com.obvelor.lisa.test.TestExec)}).
	 *
	 * @param context
	 *            the context
	 * @param testNode
	 *            the test node
	 * @param properties
	 *            the properties
	 * @param dataset 
	 */
	public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList properties, ParameterList dataset) throws LisaException {
		// Non-portable values, and a null value, are silently not written.
		if (getValue() instanceof PortableAsset) {
			((PortableAsset) getValue()).writeToTestNode(context, testNode, properties, dataset);
		}
	}

	/**
	 * Reads value from VSE carrier if possible. Only used internally when
	 * executing VSE tests. See
	 * {@link com.obvelor.lisa.test.TestNode#process(com.obvelor.lisa.test.TestExec)}.
	 *
	 * @param context
	 *            the context
	 * @param carrier
	 *            the carrier
	 * @param tr
	 *            the test run
	 * @return true if value read, false otherwise
	 */
	@SuppressWarnings("unchecked")
	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec tr) {
		Asset<? extends T> asset = (Asset<? extends T>) context.getAssetClassRegistry().readAssetFromVseCarrier(context, carrier, tr, getType());

		if (asset != null) {
			setValue(asset);
			return true;
		}

		return false;
	}

	/**
	 * Writes value to VSE carrier if possible. Only used internally when
	 * executing VSE tests. See
	 * {@link com.obvelor.lisa.test.TestNode#process(com.obvelor.lisa.test.TestExec)}.
	 *
	 * @param context
	 *            the context
	 * @param carrier
	 *            the carrier
	 * @param properties
	 *            the properties
	 */
	public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList properties) throws LisaException {
		if (getValue() instanceof PortableAsset) {
			((PortableAsset)getValue()).writeToVseCarrier(context, carrier, properties);
		}
	}

	/**
	 * Reads the parameter from XML. Format is determined by the asset instance (see {@link #getValue()}).
	 *
	 * @param context
	 *            the context
	 * @param root
	 *            the element to read from
	 */
	@Override
	public void readFromXml(AssetContext context, Element root) {
		String tag = getTag();
		if (tag != null) {
			root = XMLUtils.findChildElement(root, tag);
		}

		if (root != null) {
			// The flag is read first, but the setValue that follows clears it again whenever the
			// XML also holds an asset.
			setAutomatic(Boolean.valueOf(XMLUtils.findChildGetItsText(root, TAG_AUTOMATIC, "false")));
			setValue(context.getAssetClassRegistry().readAssetFromXml(context, root, getType()));
		}

		// The value counts as set even when the tag element is absent, so the editor does not
		// reinitialise it.
		valueSet = true;
	}

	/**
	 * Writes the parameter value to XML. Format is determined by the asset instance (see {@link #getValue()}).
	 *
	 * @param context
	 *            the context
	 * @param ps
	 *            the ps
	 */
	@Override
	public void writeToXml(AssetContext context, PrintWriter ps) {
		// Writes nothing when there is neither a value nor automatic mode.
		if (getValue() == null && !automatic) {
			return;
		}

		String tag = getTag();
		if (tag != null) {
			XMLUtils.streamOpenTag(ps, tag);
		}

		// Automatic mode stores only the flag. The current value is not written, because it is
		// rebuilt on evaluation.
		if (automatic) {
			XMLUtils.streamTagAndChild(ps, TAG_AUTOMATIC, "true");
		} else {
			context.getAssetClassRegistry().writeAssetToXml(context, ps, getValue());
		}

		if (tag != null) {
			XMLUtils.streamCloseTag(ps, tag);
		}
	}


	@Override
	public void setValue(Asset<? extends T> value) {
		asset = value;
		valueSet = true;
		// Recomputes the automatic flag on every assignment. It stays set only while the value is
		// null and either automatic was already on or a source exists for a required parameter. A
		// non-null value always turns automatic off, so callers that want a specific flag must
		// call setAutomatic after setValue.
		setAutomatic(asset == null && (automatic || (autopopulateSource != null && isRequiresValue())));
	}

	/** {@inheritDoc} */
	@Override
	public String copyParametersTo(AssetContext context, SpecAsset<T> newAsset, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
		return copyParameters(context, this, newAsset);
	}

	/** {@inheritDoc} */
	@Override
	public String copyParametersFrom(AssetContext context, SpecAsset<T> originalObject, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
		return copyParameters(context, originalObject, this);
	}

	/**
	 * Returns an error message on conversion failure, or null otherwise. If either side is null,
	 * nothing is copied.
	 */
	private static String copyParameters(AssetContext context, SpecAsset<?> from, SpecAsset<?> to) {
		if (from != null && to != null) {

			if (from.getType().equals(to.getType())) {
				// Types are the same
				((SpecAsset) from).copyValueTo(to);
			} else if (from.isAutomatic()) {
				// From is auto so copy that state
				to.setAutomatic(true);
			} else if (from.getValue() == null) {
				// No value so just copy the null
				to.setValue(null);
			} else {
				// Auto populate to type
				try {
					((SpecAsset) to).setValue(to.doAutoPopulate(context, null, from.getValue(), null));
				} catch (LisaException e) {
					return e.getMessage();
				}
			}
		}

		return null;
	}

	/**
	 * @param tr
	 * @param context
	 * @param assetInfo info on the starting asset (searching will begin at its children)
	 * @param progress
	 * @return
	 * @throws LisaException
	 */
	public Asset<? extends T> searchForValue(@Nullable TestExec tr, AssetContext context, @Nullable AssetInfo assetInfo, ProgressCallback progress) throws LisaException {
		// Both existing references and new assets are collected, but only the first collected
		// entry is returned.
		final List<Asset<?>> list = new LinkedList<Asset<?>>();
		AssetSearchCallback callback = new AssetSearchCallback() {

			@Override
			public boolean foundExistingAsset(AssetContext context,
					AssetInfo startingAsset, AssetInfo assetInfo) {
				list.add(new RefAsset(assetInfo));
				return true;
			}

			@Override
			public boolean noMoreExistingAssets(AssetContext context,
					AssetInfo startingAsset) {
				return false;
			}

			@Override
			public boolean foundNewAsset(AssetContext context,
					AssetInfo startingAsset, Asset<?> asset, boolean discovered, boolean autoConfigured) {
				list.add(asset);
				return true;
			}

			@Override
			public boolean noMoreNewAssets(AssetContext context,
					AssetInfo startingAsset) {
				return false;
			}
		};

		// The flag set by setAutomaticSkipsExistingSameType is passed on to the search here.
		AssetSearch as = new AssetSearch(context, tr, assetInfo, automaticSkipsExistingSameType, callback, progress, getType());
		as.run();

		if (!list.isEmpty()) {
			Asset<? extends T> value = (Asset<? extends T>) list.get(0);
			// The starting asset's runtime scope is copied only to a newly created asset, one
			// without a URL, and only when the search had a starting asset.
			if (assetInfo != null && AssetUtils.getAssetInfo(value).getUrl() == null) {
				// Set the runtime scope of this asset to the previous runtime scope, but only if asset isn't reusing some old instance
				value.getInfo().setRuntimeScope(assetInfo.getRuntimeScope());
			}

			return value;
		}

		// Search errors are reported only when nothing was found. If nothing is thrown, the
		// generic not-found message follows.
		as.checkErrors();

		throw new LisaException(ModuleAsset.resources.get("autogen.asset.spec.SpecAsset.str.0", new String[]{AssetUtils.getAssetName(context, assetInfo), AssetUtils.getAssetClassName(context, assetInfo)}), null);
	}

	/**
	 * Gets the actual asset which might come from user specified field or an automatically populated value
	 *
	 * @return the final asset which should be used
	 */
	@Override
	public Asset<? extends T> getValue() {
		// In automatic mode with an enabled source of the same type, the value is read through
		// from the source. The asset field can then differ from what getValue returns, and equals
		// and hashCode use only the field.
		if (automatic && autopopulateSource != null && autopopulateSource.getType().equals(getType()) && isAutoPopulateSourceEnabled()) {
			return (Asset<? extends T>) autopopulateSource.getValue();
		}
		return asset;
	}


	/**
	 * Per-thread stack of specs being visited. New entries go at the head, so the head is always
	 * the innermost spec.
	 */
	private static final ThreadLocal<List<SpecAsset<?>>> currentSpec = new ThreadLocal<List<SpecAsset<?>>>() {
		@Override
		protected List<SpecAsset<?>> initialValue() {
			return new LinkedList<SpecAsset<?>>();
		}
	};

	/**
	 * Gets the spec which is currently being visited if applicable
	 *
	 * @return
	 */
	public static SpecAsset<?> getCurrentSpec() {
		List<SpecAsset<?>> list = currentSpec.get();
		// Returns the innermost spec being visited, or null outside any visit on this thread.
		return list.isEmpty() ? null : list.get(0);
	}

	/** {@inheritDoc} */
	@Override
	public void visit(AssetContext context, TypeModelVisitor visitor) throws LisaException {
		Asset<? extends T> visiblValue = getValue();
		if (visiblValue != null) {
			// Track this spec as the one currently being visited
			currentSpec.get().add(0, this);
			try {
				Asset<? extends T> newAsset = visitor.visit(context, visiblValue);
				// Values are reassigned only when the visitor returns a different instance,
				// because setValue also recomputes the automatic flag.
				if (newAsset != visiblValue) {
					setValue(newAsset);
				}
			} finally {
				currentSpec.get().remove(0);
			}
		}
	}

	@Override
	public String toString() {
		// Shows the value, or the automatic tag, or a placeholder text when there is no value.
		return getName() + ": " + (getValue() != null ? getValue().toString() : isAutomatic() ? TAG_AUTOMATIC : ModuleAsset.resources.get("autogen.asset.AssetUtils.str.1", new String[0]));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// The classes must match exactly, and only the stored asset field is compared. Metadata
		// and automatic mode are ignored.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		SpecAsset<?> that = (SpecAsset<?>) o;

		if (asset != null ? !asset.equals(that.asset) : that.asset != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Consistent with equals, the hash uses only the asset field, and 0 when it is null.
		return asset != null ? asset.hashCode() : 0;
	}

	/** {@inheritDoc} */
	@Override
	protected void fillJsonSchema(JSONObject schema) throws JSONException {
		JSONArray oneOfJa = new JSONArray();

		// AssetInfoJo
		oneOfJa.put(getRefSchema(getSelectableTypes()));

		// Loop over each of the main types.  Then loop over each actual type registered to that type and if valid do a similar operation
		AssetClassRegistry acr = DefaultAssetContextFactory.getInstance().getRootAssetContext().getAssetClassRegistry();
		for (String type : getSelectableTypes()) {
			List<AssetClassEntry> entries = acr.getRegisteredEntriesForType(type);
			for (AssetClassEntry entry : entries) {
				if (entry.isJsonSupported()) {

					JSONObject entryJo = new JSONObject();

					String assetSchemaUrl = AssetClassRegistryService.getInstance().getUrlBaseForAssetSchema() + "/"
							+ entry.getTypeModelClass().getName() + "#";

					entryJo.put("$ref", assetSchemaUrl);
					oneOfJa.put(entryJo);
				}
			}
		}

		schema.put("oneOf", oneOfJa);
	}

	private static JSONObject getRefSchema(List<String> selectableTypes) throws JSONException {
		JSONObject schema = new JSONObject();
		schema.put("$ref", "config://AssetInfoSchema");

		JSONArray requiredJa = new JSONArray();
		// A reference must carry a URL, and its class type must be one of the selectable types.
		requiredJa.put("url");
		schema.put("required", requiredJa);

		JSONObject propertiesJo = new JSONObject();
		JSONObject classJo = new JSONObject();
		JSONObject classPropertiesJo = new JSONObject();
		JSONObject typeJo = new JSONObject();
		JSONArray typeEnumJo = new JSONArray();
		for (String selectableType : selectableTypes) {
			typeEnumJo.put(selectableType);
		}
		typeJo.put("enum", typeEnumJo);
		classPropertiesJo.put("type", typeJo);
		classJo.put("properties", classPropertiesJo);
		propertiesJo.put("class", classJo);
		schema.put("properties", propertiesJo);

		return schema;
	}

	/** {@inheritDoc} */
	@Override
	@SuppressWarnings("unchecked")
	public void readFromJsonObject(Object input) throws LisaException, JSONException {
		if (!(input instanceof JSONObject)) {
			throw new LisaException("Expected JSON object, was: \"" + input + "\"", null);
		}

		JSONObject jo = (JSONObject) input;

		// An "info" key marks a full serialised asset. Anything else is read as the info of a
		// reference asset.
		if (jo.has("info")) {
			// Must be the content of the asset that was put into JSON
			Asset<T> asset = (Asset<T>) AssetJsonUtils.readAssetFromJson(jo);
			// Both forms are rejected unless their type is one of the selectable types.
			if (!getSelectableTypes().contains(asset.getType())) {
				throw new LisaException("Invalid type for asset: " + asset.getType(), null);
			}

			setValue(asset);
		}
		else {
			// Asset content must be a reference asset
			AssetInfo assetInfo = new AssetInfo();
			assetInfo.readFromJson(jo);
			if (!getSelectableTypes().contains(assetInfo.getType())) {
				throw new LisaException("Invalid type for asset: " + assetInfo.getType(), null);
			}

			setValue(new RefAsset(assetInfo));
		}
	}

	/** {@inheritDoc} */
	@Override
	public Object writeToJsonObject() throws JSONException, LisaException {
		Asset<? extends T> asset = getValue();

		// No value serialises to null. A reference is written as its info only, and a full asset
		// only if it implements IWriteToJson.
		if (asset == null) {
			return null;
		}
		else if (asset instanceof RefAsset) {
			AssetInfo assetInfo = asset.getInfo();
			return assetInfo.writeToJson();
		}
		else if (asset instanceof IWriteToJson) {
			return ((IWriteToJson) asset).writeToJson();
		}
		else {
			throw new LisaException("Asset value does not support JSON: " + asset, null);
		}
	}
}
