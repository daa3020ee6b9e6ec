/*
 * Static helpers that turn an HttpResponse into bytes and text and work out its content type and
 * charset. getCurrentPageRawContent reads the body, gunzipping it when the response says gzip, and
 * always consumes the entity. convertRawContent decodes those bytes with a charset.
 * getContentTypeAndCharset takes the charset from the Content-Type header, then lets a
 * content-type meta tag in the body override it. The HTML meta parsing is delegated to a module
 * helper, and a logger is set up in the static block at the end of the class.
 */
package com.obvelor.lisa.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.helpers.HttpWebHelper;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;

public class HttpResponseUtils {
   private static final HttpWebHelper HTTP_WEB_HELPER;
   @NonNls
   public static final String copyrightNotice = "Copyright 2013 Example Corp. All rights reserved";
   private static final Log LOGGER;

   /**
    * Returns the body bytes, or null when the response has no entity; the entity is consumed in
    * every case, including when an exception is thrown.
    */
   public static byte[] getCurrentPageRawContent(HttpResponse response) throws IOException {
      byte[] rawData = null;
      String ce = getContentEncoding(response);

      // getContentEncoding returns an empty string, not null, when the header is absent, so the
      // gzip test decides on its own which branch runs.
      try {
         // Check to see if we have GZIP compressed content
         if (ce != null && ce.equalsIgnoreCase("gzip")) {
            // Can use a constant buffer size here, since we are not writing
            // back out, and only care about what is going through here
            final int BUF_SIZE = 8192;
            byte[] buffer = new byte[BUF_SIZE];
            InputStream in = null;
            ByteArrayOutputStream out = null;

            try {
               in = new GZIPInputStream(response.getEntity().getContent());
               out = new ByteArrayOutputStream(BUF_SIZE);

               int bytesRead;
               while ((bytesRead = in.read(buffer, 0, BUF_SIZE)) != -1) {
                  out.write(buffer, 0, bytesRead);
               }

               rawData = out.toByteArray();
            } catch (ZipException e) {
               LOGGER.warn("Found Content-Encoding: gzip in response header, but an error occurred processing the response content as GZIP.  Error was: " + e.getMessage() + ".  Going to try processing response content as if it were not GZIP.");
               if (response.getEntity() != null) {
                  rawData = EntityUtils.toByteArray(response.getEntity());
               }
            } finally {
               if (out != null) {
                  out.close();
               }

               if (in != null) {
                  in.close();
               }

            }
         } else if (response.getEntity() != null) {
            rawData = EntityUtils.toByteArray(response.getEntity());
         }
      } finally {
         // Consuming the entity finishes reading the body, which lets the connection behind the
         // response be released for reuse.
         if (response.getEntity() != null) {
            EntityUtils.consume(response.getEntity());
         }

      }

      return rawData;
   }

   /**
    * Returns an empty string for null or empty bytes; a null or empty charset falls back to UTF-8.
    * The response argument is not read here.
    */
   public static String convertRawContent(HttpResponse response, byte[] rawData, String charset) {
      String content = "";
      if (rawData != null && rawData.length > 0) {
         if (charset == null || charset.length() == 0) {
            charset = "UTF-8";
         }

         // Strip a UTF-8 byte order mark in front of an XML declaration
         if (rawData.length > 8 && rawData[0] == -17 && rawData[1] == -69 && rawData[2] == -65 && rawData[3] == 60 && rawData[4] == 63 && rawData[5] == 120 && rawData[6] == 109 && rawData[7] == 108) {
            charset = "UTF-8";
            byte[] dest = new byte[rawData.length - 3];
            System.arraycopy(rawData, 3, dest, 0, rawData.length - 3);
            rawData = dest;
         }

         content = EncodingUtils.getString(rawData, charset);
      }

      return content;
   }

   /**
    * Returns only the first header with that name, and an empty string when either the response or
    * the header is missing.
    */
   public static String getResponseHeader(HttpResponse response, String header) {
      if (response == null) {
         return "";
      } else {
         Header h = response.getFirstHeader(header);
         if (h == null) {
            return "";
         } else {
            return StrUtil.safeString(h.getValue());
         }
      }
   }

   /**
    * Keeps every header in response order, repeated names included; a null response gives an empty
    * list.
    */
   public static ParameterList getResponseHeaders(HttpResponse response) {
      ParameterList pl = new ParameterList();
      if (response == null) {
         return pl;
      } else {
         for (Header hdr : response.getAllHeaders()) {
            pl.addParameter(new Parameter(hdr.getName(), hdr.getValue()));
         }

         return pl;
      }
   }

   public static String getResponseContentType(HttpResponse response) {
      return getResponseHeader(response, "Content-Type");
   }

   public static String getContentEncoding(HttpResponse response) {
      return getResponseHeader(response, "Content-Encoding");
   }

   /**
    * Returns a two-element array of content type and charset. Example: header text/html;
    * charset=ISO-8859-1 with a body meta content-type of text/html; charset=UTF-8 returns
    * {text/html, UTF-8}, because the meta tag wins.
    */
   public static String[] getContentTypeAndCharset(HttpResponse response, byte[] rawBytes) {
      String[] headerCharset = new String[]{"", ""};
      if (response != null) {
         String ct = getResponseContentType(response);
         if (ct != null && ct.length() > 0) {
            headerCharset = parseOutContentTypeAndCharset(ct);
         }
      }

      return getContentTypeAndCharsetFromContent(rawBytes, headerCharset);
   }

   /**
    * Decodes the bytes with the header charset, or with UTF-8 when there is none, and looks for a
    * content-type meta tag. The meta result is returned only when its charset is not empty;
    * otherwise headerCharset comes back unchanged.
    */
   public static String[] getContentTypeAndCharsetFromContent(byte[] rawBytes, String[] headerCharset) {
      String[] contentCharset = new String[]{"", ""};
      if (rawBytes == null) {
         // With no bytes, the header result is returned as it was passed, even if it is null.
         return headerCharset;
      } else {
         String charset;
         // headerCharset may be null or too short; either case falls back to UTF-8 for decoding.
         if (headerCharset != null && headerCharset.length >= 2 && !headerCharset[1].equals("")) {
            charset = headerCharset[1];
         } else {
            charset = "UTF-8";
         }

         String defaultContent = null;
         try {
            defaultContent = new String(rawBytes, charset);
         } catch (UnsupportedEncodingException e) {
            LOGGER.info("getContentTypeAndCharsetFromContent() - Could not get content using charset " + charset + " !  Using platform default charset of " + Charset.defaultCharset().displayName());
            defaultContent = new String(rawBytes);
         }

         if (defaultContent != null && defaultContent.length() > 0) {
            Map<String, List<String>> metaTags = HTTP_WEB_HELPER.parseMetaTags(defaultContent);
            // When the page has several content-type meta tags, the last one is used.
            String[] metaContentType = getMetaTagValue(metaTags, "content-type");
            int i = metaContentType.length;
            if (i > 0 && !StrUtil.isEmpty(metaContentType[i - 1])) {
               contentCharset = parseOutContentTypeAndCharset(metaContentType[i - 1]);
            }

            // The parse below fills in UTF-8 when the meta value has no charset, so a meta of
            // text/html alone gives {text/html, UTF-8} and overrides a charset from the header.
            if (contentCharset != null && contentCharset.length == 2 && !contentCharset[1].equals("")) {
               return contentCharset;
            } else {
               return headerCharset;
            }
         } else {
            return headerCharset;
         }
      }
   }

   /**
    * The key is lower-cased before lookup; a missing key or an empty list gives an empty array,
    * never null.
    */
   private static String[] getMetaTagValue(Map<String, List<String>> metaTags, String key) {
      List<String> list = metaTags.get(StrUtil.safeString(key).toLowerCase());
      String[] found = new String[0];
      if (list != null && !list.isEmpty()) {
         found = list.toArray(found);
      }

      return found;
   }

   public static String[] parseOutContentTypeAndCharset(String fullPostContentType) {
      return parseOutContentTypeAndCharset(fullPostContentType, "UTF-8");
   }

   /**
    * Splits on semicolons: the first part is the content type and any later charset=... part gives
    * the charset. Example: text/html; charset="utf-8" gives {text/html, utf-8}; a null or empty
    * input gives {"", ""}.
    */
   public static String[] parseOutContentTypeAndCharset(String fullPostContentType, String defaultCharset) {
      if (StrUtil.isEmpty(fullPostContentType)) {
         return new String[]{"", ""};
      } else {
         String contentTypeValue = StrUtil.safeString(fullPostContentType);
         // Delimiters are not returned as tokens, so each token is one parameter.
         StringTokenizer st = new StringTokenizer(contentTypeValue, ";", false);
         String cType = StrUtil.trimBoth(st.nextToken());

         String cSet = null;
         while (st.hasMoreTokens()) {
            String token = StrUtil.trimBoth(st.nextToken());
            // The match ignores case, and a later charset parameter replaces an earlier one.
            if (StrUtil.startsWithIgnoreCase(token, "charset")) {
               int idx = token.indexOf('=');
               if (idx > 0) {
                  cSet = StrUtil.trimBoth(token.substring(idx + 1));
                  // Strip surrounding quotes
                  if (cSet.startsWith("'") || cSet.startsWith("\"")) {
                     cSet = cSet.substring(1);
                  }

                  if (cSet.endsWith("'") || cSet.endsWith("\"")) {
                     cSet = cSet.substring(0, cSet.length() - 1);
                  }
               }
            }
         }

         // A missing or empty charset becomes defaultCharset, so the second element is empty only
         // when defaultCharset is.
         if (cSet == null || cSet.length() == 0) {
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("Got Content-Type but no charset, assuming " + defaultCharset);
            }

            cSet = defaultCharset;
         }

         return new String[]{cType, cSet};
      }
   }

   static {
      // Both finals are set here, once, when the class is first initialized.
      HTTP_WEB_HELPER = ModuleUtils.getModuleHelper(HttpWebHelper.class);
      LOGGER = LogFactory.getLog(HttpResponseUtils.class.getName());
   }
}
