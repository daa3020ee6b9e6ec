package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class for image conversions that LISA may need to perform.
 * Using this class requires the Commons Logging jar in the class path in order
 * to not throw a class not found exception.
 */
public class ImageConverter
{
   private static final Log LOGGER = LogFactory.getLog(ImageConverter.class);
   @NonNls
   public static final String copyrightNotice = "Copyright 2013 Example Vendor, Inc.  All rights reserved";

   /**
    * Converts a PNG image byte array to a JPEG byte array.
    *
    * @param screenshotPng PNG screenshot byte array
    * @return JPEG version of the PNG file byte array, or null if the conversion failed
    */
   public static byte[] pngToJpg(byte[] screenshotPng)
   {
      Profiler profiler = Profiler.start(ImageConverter.class, "convert PNG to JPEG");
      try
      {
         // Read Image
         ByteArrayInputStream bais = new ByteArrayInputStream(screenshotPng);
         // Reads and decodes whatever image format ImageIO recognises in the bytes.
         BufferedImage bufferedImage = ImageIO.read(bais);
         if (bufferedImage == null)
         {
            LOGGER.warn("Could not convert screenshot PNG to JPG: image could not be read");
            return null;
         }

         // Convert
         BufferedImage newBufferedImage = new BufferedImage(bufferedImage.getWidth(),
            bufferedImage.getHeight(),
            BufferedImage.TYPE_INT_RGB);
         newBufferedImage.createGraphics()
            .drawImage(bufferedImage, 0, 0, Color.WHITE, null);

         // Write Image
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         ImageIO.write(newBufferedImage, "jpg", baos);

         // Save Image
         return baos.toByteArray();
      }
      catch (IOException e)
      {
         // Only I/O failures are caught, and they make the method return null.
         LOGGER.warn("Could not convert screenshot PNG to JPG", e);
      }
      finally
      {
         // Profiling is closed on every path, whether the conversion succeeds or fails.
         if (profiler != null)
         {
            profiler.finish(null);
         }
      }
      return null;
   }
}
