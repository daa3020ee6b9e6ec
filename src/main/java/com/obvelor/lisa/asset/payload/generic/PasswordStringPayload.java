/*
 * Keeps a string value like its parent string payload but hides it outside memory. On write, the
 * value goes to an encrypted Content child. On read, that child's text is decrypted, and the
 * viewer only ever shows a fixed mask. Object input is limited to strings or another password
 * payload.
 */
package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PasswordPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A payload for an obscured string
 */
@PayloadClass(
					 tag = "Password",
					 type = "java.lang.String",
					 searchThisAfter = "com.obvelor.lisa.asset.payload.generic.StringPayload",
					 usages = PayloadClassUsage.SELECT_SPECIFIC,
					 categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
					 typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string",
					 classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.string.password",
					 descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.string.password"
)
public class PasswordStringPayload extends StringPayload {

	private static final Log logger = LogFactory.getLog(PasswordStringPayload.class);

	// XML tags
	private static final String TAG_CONTENT = "Content";

	/**
	 * Constructor (needed for copy)
	 */
	public PasswordStringPayload() {
	}

	/**
	 * Constructor
	 *
	 * @param string string value
	 */
	public PasswordStringPayload(final String string) {
		super(string);
	}

	/** {@inheritDoc} */
	@Override
	public Payload<String> deepClone() {
		// Cloning into a new PasswordStringPayload keeps the subclass, so the copy still encrypts
		// on write and masks in the viewer.
		return copyTo(new PasswordStringPayload());
	}

	/** {@inheritDoc} */
	@Override
	public String readFromObject(final AssetContext context, Object object) {
		// Only another password payload is unwrapped; a plain StringPayload or a null object falls
		// through to the error message.
		if (object instanceof PasswordStringPayload)
			object = ((PasswordStringPayload)object).getString();

		if (object instanceof String) {
			setString((String)object);
			return null;
		}
		else {
			return ModuleAsset.resources.get("payload.err.string.password");  // NON-NLS
		}
	}

	/** {@inheritDoc} */
	@Override
	public void writeToXml(final AssetContext context, final PrintWriter ps) {
		final String string = getString();
		if (string == null)
			return;
		// AssetUtils writes the value encrypted inside a Content element; readFromXml reverses
		// this with AssetUtils.decrypt.
		AssetUtils.streamTagAndEncryptedChild(ps, TAG_CONTENT, string);
	}

	/** {@inheritDoc} */
	@Override
	public void readFromXml(final AssetContext context, final Element element) throws LisaException {
		final Element content = XMLUtils.findChildElement(element, TAG_CONTENT);
		String string = content == null ? null : XMLUtils.getChildText(content);
		// A missing Content element or a failed decrypt leaves the current string unchanged rather
		// than clearing it.
		if (string != null)
			try {
				string = AssetUtils.decrypt(string);
				setString(string);
			} catch (Exception e) {
				// Decryption errors are logged, not thrown, so loading the asset continues with
				// the previous value.
				logger.error("Unable to decrypt password value: " + e.getMessage(), e);
			}

	}

	/** {@inheritDoc} */
	@Override
	public PayloadEditorPlugin getEditorPlugin(final AssetContext assetContext) {
		return new PasswordPlugin(assetContext, this);
	}

	/** {@inheritDoc} */
	@Override
	public PayloadViewerPlugin getViewerPlugin(final AssetContext assetContext) {
		// The viewer shows a fixed mask and never reads the stored string.
		return new SimpleViewerPlugin("********");
	}
}
