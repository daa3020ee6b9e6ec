/*
 * Checks payload handling with no open editor screen, in three cases. Saving a string editor that
 * was never shown keeps the payload's value. PNG bytes read into an image payload are kept at
 * their full length. A payload list given a null element returns null in that position.
 */
package com.obvelor.lisa.typemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.payload.editor.StringPlugin;
import com.obvelor.lisa.asset.payload.generic.GraphicImagePayload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.spec.SpecPayloadList;
import com.obvelor.lisa.asset.spec.SpecStringPayload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Payload editing outside an open editor screen keeps the values it is given.
 */
public class SpecPayloadEditTest {

    @Test
    public void savingAStringEditorThatWasNeverOpenedKeepsTheValue() {
        StringPayload payload = new StringPayload("kept");
        // The plugin is built with a null first argument and never displayed; updatePayload must
        // not replace "kept" with an empty editor value.
        new StringPlugin(null, payload).updatePayload();
        assertEquals("kept", payload.getString());
    }

    @Test
    public void imageBytesAreAcceptedOutsideTheWorkstation() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2x2 RGB image is encoded as PNG in memory; only the byte count is compared later.
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        GraphicImagePayload payload = new GraphicImagePayload();
        // A null result with a null first argument means the bytes were accepted; the stored array
        // must then have the same length as the PNG.
        assertNull(payload.readFromObject(null, png.toByteArray()));
        assertEquals(png.size(), payload.getBytes().length);
    }

    @Test
    public void aNullElementOfAPayloadListComesBackAsNull() throws Exception {
        SpecPayloadList<String> list = new SpecPayloadList<String>("list", "List", null, null);
        list.addTemplate(new SpecStringPayload("s", "S", null, null, false, StringPayload.class, null, null));
        // The list [StringPayload("a"), null] is set through the root asset context and is
        // expected back as ["a", null].
        list.setValueInstance(DefaultAssetContextFactory.getInstance().getRootAssetContext(),
                Arrays.asList(new StringPayload("a"), null));
        assertEquals(Arrays.asList("a", null), list.getValueInstance());
    }
}
