package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * The Enterprise Dashboard's answer to a registry activation request: whether the registry is
 * activated, until when, and the signature of the activation.
 */
public class RegistryActivationResponseBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean activated = false;
	private String expireTime = null;
	private String signature = null;
	private String message = null;

	public boolean isActivated() {
		return activated;
	}

	public void setActivated(boolean activated) {
		this.activated = activated;
	}

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
