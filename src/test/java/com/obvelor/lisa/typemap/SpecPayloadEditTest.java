package com.obvelor.lisa.typemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obvelor.lisa.asset.payload.editor.StringPlugin;
import com.obvelor.lisa.asset.payload.generic.GraphicImagePayload;
import com.obvelor.lisa.asset.payload.generic.StringPayload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Payload editing outside an open editor screen keeps the values it is given.
 */
public class SpecPayloadEditTest {

    @Test
    public void savingAStringEditorThatWasNeverOpenedKeepsTheValue() {
        StringPayload payload = new StringPayload("kept");
        new StringPlugin(null, payload).updatePayload();
        assertEquals("kept", payload.getString());
    }

    @Test
    public void imageBytesAreAcceptedOutsideTheWorkstation() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        GraphicImagePayload payload = new GraphicImagePayload();
        assertNull(payload.readFromObject(null, png.toByteArray()));
        assertEquals(png.size(), payload.getBytes().length);
    }
}
