package com.obvelor.lisa.vse.remote.engine;

import com.obvelor.lisa.vse.remote.model.VSERemotePayload;

/**
 * Callback to handle messages received by the VSE server.
 *
 * @param <T> the payload type handled by this callback
 */
public interface VSEMessageHandlerCallback<T extends VSERemotePayload>
{

  /**
   * This method is called if the incoming message is not a no response flag
   * meaning it is assumed that the message payload needs to be acted on and
   * responded to.
   * 
   * @param payload incoming message payload
   */
  void receiveMessage(T payload);

  /**
   * Check if the payload is a no response flag meaning a response will
   * not be sent for this message.
   * 
   * @param payload The payload to check for the no response flag
   * @return true if there is a no response flag and false if not.
   */
  boolean isNoResponseFlag(T payload);
}
