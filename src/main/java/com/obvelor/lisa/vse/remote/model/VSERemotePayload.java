package com.obvelor.lisa.vse.remote.model;

import java.io.Serializable;

/**
 * Payload of a remote message. Extends Serializable so that payloads can be
 * transferred as serialized objects.
 */
public interface VSERemotePayload extends Serializable
{

  /**
   * The message id is carried by the payload so the receiver can match a reply to its request.
   */
  void setMessageId(String messageId);

  String getMessageId();

  void setThinkTime(long thinkTime);

  long getThinkTime();

  boolean isRequest();

}
