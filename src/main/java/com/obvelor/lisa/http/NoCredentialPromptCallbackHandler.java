/*
 * Callback handler that fills name and password callbacks from the Kerberos properties instead of
 * asking a user, and forwards every other callback to the handler it wraps. Properties are read on
 * each call, so changes take effect on the next login.
 */
package com.obvelor.lisa.http;

import com.obvelor.lisa.test.Environment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.lang.StringUtils;

class NoCredentialPromptCallbackHandler implements CallbackHandler {
   private CallbackHandler defaultCallbackHandler;

   public NoCredentialPromptCallbackHandler(CallbackHandler defaultCallbackHandler) {
      this.defaultCallbackHandler = defaultCallbackHandler;
   }

   @Override
   public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
      List<Callback> notHandled = new ArrayList<>();

      for(int i = 0; i < callbacks.length; ++i) {
         if (callbacks[i] instanceof PasswordCallback) {
            PasswordCallback pc = (PasswordCallback)callbacks[i];
            // Looked up under the plain and encrypted password keys; trimToEmpty turns a missing
            // value into an empty password.
            String kerberosPassword = Environment.loadEncryptedProp("lisa.http.kerberos.pass", "lisa.http.kerberos.pass.encrypted");
            pc.setPassword(StringUtils.trimToEmpty(kerberosPassword).toCharArray());
         } else if (callbacks[i] instanceof NameCallback) {
            NameCallback nc = (NameCallback)callbacks[i];
            // Unlike the password, the name is not trimmed and is passed on as loaded.
            String kerberosPrincipal = Environment.loadEncryptedProp("lisa.http.kerberos.principal", "lisa.http.kerberos.principal.encrypted");
            nc.setName(kerberosPrincipal);
         } else {
            notHandled.add(callbacks[i]);
         }
      }

      // Forwarded in their original order, and called even when the array is empty.
      this.defaultCallbackHandler.handle(notHandled.toArray(new Callback[0]));
   }
}
