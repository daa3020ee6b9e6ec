/*
 * Renders a showing Swing component into a fixed 195x195 RGB image on a white background and
 * returns it as JPEG bytes from a pluggable encoder. The static initializer picks the encoder once
 * by loading a named class reflectively. If the load, the instantiation or the cast fails, the
 * exception is logged and a fallback that returns an empty array is installed instead. So ENCODER
 * is set before getComponentImage can run.
 */
package com.obvelor.lisa.swing.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ClientUtils contains most of the client Utilities meant only for swing
 * clients.
 */
public class ClientUtils {
    private static final Log log = LogFactory.getLog(ClientUtils.class);

    private static final int THUMBNAIL_WIDTH  = 195;
    private static final int THUMBNAIL_HEIGHT = 195;
    private static final float JPEG_ENCODING_QUALITY  = 1F;
    private static final String DEFAULT_ENCODER = "com.obvelor.lisa.swing.client.SwingJPEGEncoder";
    private static IJPEGEncoder ENCODER;

    static {
        try {
            ClassLoader cl = ClientUtils.class.getClassLoader();
            Class<?> clazz = Class.forName(DEFAULT_ENCODER,true,cl);
            // newInstance needs a public no-argument constructor; a ClassCastException from a
            // class of the wrong type is also caught below.
            ENCODER = (IJPEGEncoder) clazz.newInstance();
        }
        catch (Exception e) {
            log.warn("Unable to create JPEG encoder", e);
        }
        if (ENCODER == null) {
            ENCODER = new IJPEGEncoder() {
                @Override
                public byte[] encode(BufferedImage image, float encodingQuality) {
                    // JPEG encoder could not be loaded, return empty byte[] 
                    return new byte[0];
                }
            };
        }
    }

    /**
     * Get component image in byte array format.
     */
    public static byte[] getComponentImage(Component component) throws IOException {
        if (component == null) {
            return null;
        }
        // Returns null here, which callers can tell apart from the empty array the fallback
        // encoder gives.
        if (!component.isShowing()) {
            return null;
        }

        BufferedImage offscreenImage = new BufferedImage(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics graphics = offscreenImage.getGraphics();
        graphics.setColor(Color.white);
        // A new TYPE_INT_RGB image starts all black, so any area the component does not paint
        // would otherwise come out black.
        graphics.fillRect(0, 0, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);

        // The component paints from the image's top-left corner; anything beyond 195x195 falls
        // outside the image and is lost.
        component.paintAll(graphics);

        return ENCODER.encode(offscreenImage, JPEG_ENCODING_QUALITY);
    }

    /**
     * Encodes an image as JPEG; the default implementation is loaded by class name.
     */
    public interface IJPEGEncoder {
    	
        public byte[] encode(BufferedImage image, float quality) throws IOException;
    
    }
}
