/*
 * A panel that hosts a VariablePayloadEditorPlugin: the plugin's outer control sits at NORTH and a
 * scrollable grid of the plugin's fields fills CENTER. The constructors either build the plugin
 * from a SpecVariablePayload restricted to type names, wrap an existing payload, or take a ready
 * plugin. Constructors given no AssetContext use the root context from DefaultAssetContextFactory.
 * setContent and getContent convert between plain objects and payloads through the current
 * context, and save pushes the editor state into the payload.
 */
package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PayloadClassEntryFilter;
import com.obvelor.lisa.asset.spec.SpecVariablePayload;
import com.obvelor.lisa.asset.ui.AssetContextChangeListener;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.test.LisaException;

import java.awt.BorderLayout;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PayloadEditor extends JPanel implements AssetContextChangeListener {

	private static final Log logger = LogFactory.getLog(PayloadEditor.class);

	private AssetContext assetContext;
	/**
	 * Assigned once in every constructor before init runs, so init and the other methods rely on
	 * it.
	 */
	private final VariablePayloadEditorPlugin<?> plugin;

	public PayloadEditor(@Nullable PayloadClassEntryFilter extraFilter, String... types) {
		this(DefaultAssetContextFactory.getInstance().getRootAssetContext(), extraFilter, types);
	}

	public PayloadEditor(AssetContext assetContext, @Nullable PayloadClassEntryFilter extraFilter, String... types) {
		super(new BorderLayout(), true);
		this.assetContext = assetContext;
		// Restricts the selectable payload classes to the given type names. The optional extra
		// filter narrows them further.
		SpecVariablePayload<Object> spec = new SpecVariablePayload<Object>(types);
		spec.setExtraFilter(extraFilter);
		plugin = spec.getEditorPlugin(assetContext);
		init();
	}

	public PayloadEditor(Payload<?> payload, boolean readOnly) {
		this(DefaultAssetContextFactory.getInstance().getRootAssetContext(), payload, readOnly);
	}

	public PayloadEditor(AssetContext assetContext, Payload<?> payload, boolean readOnly) {
		super(new BorderLayout(), true);
		this.assetContext = assetContext;
		// Wraps the given payload directly. The null argument passes no spec, and readOnly is
		// handed to the plugin.
		plugin = new VariablePayloadEditorPlugin<>(assetContext, payload, null, readOnly);
		init();
	}

	public PayloadEditor(AssetContext assetContext, VariablePayloadEditorPlugin<?> plugin) {
		super(new BorderLayout(), true);
		this.assetContext = assetContext;
		this.plugin = plugin;
		init();
	}

	/**
	 * Must run after plugin is set, which is why each constructor calls it last.
	 */
	private void init() {
		add(plugin.getOuterControl(false), BorderLayout.NORTH);
		add(buildMainPanel(), BorderLayout.CENTER);
	}
	
	@Override
	public void assetContextChanged(AssetContext newContext) {
		// Stored so that later toPayload and getContent calls resolve against the new context.
		assetContext = newContext;
		if (plugin != null)
			plugin.assetContextChanged(newContext);
	}

	protected JComponent buildMainPanel() {
		DefaultMutableGridManager manager = new DefaultMutableGridManager();
		plugin.addToGrid(manager);
		JScrollPane jScrollPane = new JScrollPane(manager.getPanel());
		// A null border lets the grid sit flush inside the panel.
		jScrollPane.setBorder(null);
		return jScrollPane;
	}

	public void setPayload(Payload<?> payload) {
		plugin.setPayload(payload);
	}

	PayloadEditorPlugin getPlugin() {
		return plugin;
	}

	public Payload<?> getPayload() {
		return plugin.getPayload();
	}

	public AssetContext getAssetContext() {
		return assetContext;
	}

	public void setContent(Object content) {
		setPayload(toPayload(content));
	}

	/**
	 * null maps to null and a Payload passes through unchanged. Any other object is converted by
	 * the context's payload class registry.
	 */
	Payload<?> toPayload(Object content) {
		if (content == null)
			return null;
		if (content instanceof Payload)
			return (Payload<?>) content;
		return assetContext.getPayloadClassRegistry().readPayloadFromObject(assetContext, content);
	}

	public Object getContent() {
		Payload<?> payload = getPayload();
		if (payload == null)
			return null;
		try {
			// Builds the plain value the payload represents. On LisaException the error is logged
			// and null is returned instead of rethrown.
			return payload.createInstance(assetContext, null);
		} catch (LisaException e) {
			logger.error("Error getting payload value: " + e.getMessage(), e);
			return null;
		}
	}

	public boolean hasChanged() {
		return plugin != null && plugin.hasChanged();
	}

	public String isEditorValid() {
		if (plugin != null)
			return plugin.isEditorValid();
		return null;
	}

	/**
	 * Same as save.
	 */
	public boolean commit() {
		return save();
	}

	public boolean save() {
		if (plugin != null) {
			// The payload is updated first and its cache reset afterwards, so a cached value
			// cannot hide the newly saved state. The method always returns true.
			plugin.doUpdatePayload();
			plugin.resetPayloadCache();
		}
		return true;
	}

}
