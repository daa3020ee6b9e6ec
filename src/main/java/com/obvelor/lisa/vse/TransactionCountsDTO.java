package com.obvelor.lisa.vse;

import java.io.Serializable;

/**
 * The number of transactions one virtual service (or one of its transactions) handled in one
 * period.
 */
public class TransactionCountsDTO implements Serializable {

	/**
	 * Keep this while the serialized form stays compatible; change it when the fields change
	 * incompatibly.
	 */
	private static final long serialVersionUID = 1L;
}
