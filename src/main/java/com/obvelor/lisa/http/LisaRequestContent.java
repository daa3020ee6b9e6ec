package com.obvelor.lisa.http;

import org.apache.http.protocol.RequestContent;

/**
 * Request interceptor that sets the Content-Length or Transfer-Encoding header from the request
 * entity, replacing any such header the test step already put on the request rather than
 * rejecting the request (see {@link LisaHttpClient}).
 */
public class LisaRequestContent extends RequestContent {

   /**
    * Without the overwrite flag, RequestContent throws a ProtocolException when the request
    * already has either header.
    */
   public LisaRequestContent() {
      // overwrite the content headers given by the step
      super(true);
   }
}
