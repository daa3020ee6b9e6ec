/*
 * Wrapper that produces NTLM authorization header values through a JDK-internal class reached by
 * reflection. The constructor looks up that class, its getAuthHeader method and constructor, and
 * builds an instance; when any step fails the instance stays null. isNativeOk reports whether the
 * instance exists, and getAuthHeader returns null rather than calling it when it does not.
 * IOExceptions thrown by the internal code are unwrapped and rethrown to the caller.
 */
package com.obvelor.lisa.http;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LisaNTLMAuthSequence {
   private static final Log log = LogFactory.getLog("com.obvelor.lisa.http.LisaNTLMAuthSequence");
   /**
    * Null when the internal class could not be loaded or built; isNativeOk and getAuthHeader rely
    * on this.
    */
   private Object ntlmAuthSequence;
   private Method getAuthHeader;

   public LisaNTLMAuthSequence(String username, String password, String ntdomain) throws IOException {
      log.debug("LisaNTLMAuthSequence: creating auth sequence for " + ntdomain + "\\" + username);

      try {
         Class<?> clazz = Class.forName("sun.net.www.protocol.http.NTLMAuthSequence");
         Constructor<?> constructor = clazz.getDeclaredConstructor(String.class, String.class, String.class);
         // The constructor is not public, so access has to be forced before newInstance can call
         // it.
         constructor.setAccessible(true);
         this.getAuthHeader = clazz.getDeclaredMethod("getAuthHeader", String.class);
         this.ntlmAuthSequence = constructor.newInstance(username, password, ntdomain);
      } catch (ClassNotFoundException e) {
         log.warn("LisaNTLMAuthSequence: ClassNotFoundException - this is expected on non-windows, non-solaris, non-mac platforms", e);
      } catch (NoSuchMethodException e) {
         log.error("LisaNTLMAuthSequence: NoSuchMethodException", e);
      } catch (InstantiationException e) {
         log.error("LisaNTLMAuthSequence: InstantiationException", e);
      } catch (IllegalAccessException e) {
         log.error("LisaNTLMAuthSequence: IllegalAccessException", e);
      } catch (InvocationTargetException e) {
         // An IOException from the internal constructor is rethrown as is; any other cause is only
         // logged and leaves the wrapper unusable.
         Throwable throwable = e.getCause();
         if (throwable instanceof IOException) {
            throw (IOException)throwable;
         }

         log.error("LisaNTLMAuthSequence: An unexpected exception occurred invoking NTLMAuthSequence constructor.", e);
      }

   }

   /**
    * Returns the header value for the given token, or null when the wrapper is unusable or the
    * reflective call fails for a reason other than an IOException.
    */
   public String getAuthHeader(String token) throws IOException {
      if (this.isNativeOk()) {
         try {
            return (String)this.getAuthHeader.invoke(this.ntlmAuthSequence, token);
         } catch (IllegalAccessException e) {
            log.error("LisaNTLMAuthSequence: IllegalAccessException", e);
            return null;
         } catch (InvocationTargetException e) {
            Throwable throwable = e.getCause();
            if (throwable instanceof IOException) {
               throw (IOException)throwable;
            } else {
               log.error("LisaNTLMAuthSequence: InvocationTargetException", e);
               return null;
            }
         }
      } else {
         log.debug("LisaNTLMAuthSequence: Native library not properly initialized");
         return null;
      }
   }

   public boolean isNativeOk() {
      return this.ntlmAuthSequence != null;
   }
}
