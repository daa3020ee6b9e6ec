package com.obvelor.lisa.vse;

import java.io.Serializable;

/**
 * The state of one recording session running in a virtual service environment.
 */
public class VSRecordingStatus implements Serializable {

	/**
	 * Keep this while the serialized form stays compatible; change it when the fields change
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;
}
