/*
 * Tells size-check warnings whether a message was being sent or received.
 */
package com.obvelor.lisa.net;

enum MessageDirection {

	INBOUND,
	
	OUTBOUND
}
