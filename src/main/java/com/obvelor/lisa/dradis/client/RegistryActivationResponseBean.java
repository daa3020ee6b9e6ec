package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * The Enterprise Dashboard's answer to a registry activation request.
 */
public class RegistryActivationResponseBean implements Serializable {

	/**
	 * Serialized forms stay compatible only while this value is unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
