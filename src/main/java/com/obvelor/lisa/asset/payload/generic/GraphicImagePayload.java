/*
 * Narrows the byte payload to data that Swing's ImageIcon can decode as an image. readFromObject
 * unwraps another GraphicImagePayload and lets BytesPayload store the array, then checks the
 * decoded icon's size. On any error it puts the earlier bytes back. XML, charset and carrier
 * handling are inherited, and the carrier read also runs this check because it calls
 * readFromObject.
 */
package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.GraphicImagePlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;

import javax.swing.Icon;
import javax.swing.ImageIcon;

@PayloadClass(
        tag = GraphicImagePayload.TAG,
        type = BytesPayload.TYPE,
        searchThisBefore = BytesPayload.CLASSNAME,
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.graphic.image",
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.graphic.image",
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.graphic.image"
)
public class GraphicImagePayload extends BytesPayload {

    @NonNls public static final String TAG = "GraphicImage";

    public GraphicImagePayload() {
        // noop
    }

    public GraphicImagePayload(byte[] bytes) {
        super(bytes);
    }

    public Payload<byte[]> deepClone() {
        // Passing a GraphicImagePayload to copyTo keeps the clone's type, which equals needs
        // because it compares classes.
        return copyTo(new GraphicImagePayload());
    }

    @Override
    public String readFromObject(AssetContext context, Object object) {
        // Saved so the payload can be rolled back when the parent rejects the input or the image
        // check fails.
        byte[] original = getBytes();
        if (object instanceof GraphicImagePayload) {
            // Another image payload is reduced to its byte array, because the parent accepts only
            // byte[].
            object = ((GraphicImagePayload) object).getBytes();
        }

        // let BytesPayload do its work
        String message = super.readFromObject(context, object);

        if (message == null) {
            // check that the bytes can be loaded as an image; ImageIcon decodes headless as well
            Icon icon = new ImageIcon(getBytes());
            // ImageIcon reports a width or height of -1 when the bytes could not be loaded as an
            // image.
            if (icon.getIconWidth() < 0 || icon.getIconHeight() < 0) {
                message = ModuleAsset.resources.get("payload.err.graphic.image");
            }
        }

        if (message != null) {
            // This rollback matters for the image check, because by then the parent has already
            // stored the rejected bytes.
            setBytes(original);
        }

        return message;
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext) {
        // The editor and the viewer both use GraphicImagePlugin, with no read-only flag passed.
        return new GraphicImagePlugin(assetContext, this);
    }

    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext assetContext) {
        return new GraphicImagePlugin(assetContext, this);
    }
    
}
