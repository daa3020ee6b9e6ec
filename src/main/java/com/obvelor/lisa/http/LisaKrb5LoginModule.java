/*
 * JAAS login module that forwards every call to a Kerberos login module from the running JRE. The
 * constructor loads the first class in its list that exists and uses that instance as the
 * delegate. initialize wraps the caller's callback handler in NoCredentialPromptCallbackHandler so
 * the principal and password come from properties. The principal value is read once, when the
 * class is initialized.
 */
package com.obvelor.lisa.http;

import com.obvelor.lisa.test.Environment;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LisaKrb5LoginModule implements LoginModule {
   private static Log LOGGER = LogFactory.getLog(LisaKrb5LoginModule.class.getName());
   /**
    * Tried in this order; the first class that loads is used.
    */
   private static String[] loginModuleClasses = new String[]{"com.sun.security.auth.module.Krb5LoginModule", "com.ibm.security.auth.module.Krb5LoginModule"};
   public static final String KERBEROS_PRINCIPAL = "lisa.http.kerberos.principal";
   public static final String KERBEROS_PRINCIPAL_ENCRYPT = "lisa.http.kerberos.principal.encrypted";
   public static final String KERBEROS_PASS = "lisa.http.kerberos.pass";
   public static final String KERBEROS_PASS_ENCRYPT = "lisa.http.kerberos.pass.encrypted";
   private LoginModule delegateLoginModule;
   /**
    * Looked up under the plain and encrypted principal property keys, once, when the class is
    * initialized, so later changes to those properties are not seen here.
    */
   private static final String KERBEROS_PRINCIPAL_VALUE = Environment.loadEncryptedProp("lisa.http.kerberos.principal", "lisa.http.kerberos.principal.encrypted");

   public LisaKrb5LoginModule() {
      // A missing class moves on to the next name; a class that loads but cannot be instantiated
      // stops the search with no delegate set.
      for (String loginModuleClass : loginModuleClasses) {
         try {
            Class<?> moduleClass = Class.forName(loginModuleClass);
            this.delegateLoginModule = (LoginModule)moduleClass.newInstance();
            LOGGER.info("Using " + loginModuleClass + " for Kerberos support");
            return;
         } catch (ClassNotFoundException e) {
            // not available in this JRE, try the next one
         } catch (InstantiationException | IllegalAccessException e) {
            LOGGER.error("Unable to create a new instance of " + loginModuleClass);
            return;
         }
      }

      // Reached only when no listed class could be loaded, leaving the delegate null.
      LOGGER.error("Unable to find a supported version of Krb5LoginModule in JRE");
   }

   @Override
   public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
      // The delegate gets a wrapped handler that answers name and password callbacks itself and
      // forwards only the rest.
      this.delegateLoginModule.initialize(subject, new NoCredentialPromptCallbackHandler(callbackHandler), sharedState, options);
   }

   @Override
   public boolean login() throws LoginException {
      return this.delegateLoginModule.login();
   }

   @Override
   public boolean commit() throws LoginException {
      return this.delegateLoginModule.commit();
   }

   @Override
   public boolean abort() throws LoginException {
      return this.delegateLoginModule.abort();
   }

   @Override
   public boolean logout() throws LoginException {
      return this.delegateLoginModule.logout();
   }

   public static String getKerberosPrincipal() {
      return KERBEROS_PRINCIPAL_VALUE;
   }
}
