/*
 * Receives progress: indeterminate mode, a completion fraction, status text and finish.
 */
package com.obvelor.lisa.asset;

public interface ProgressCallback {
	
	void setIndeterminate();
	void setDeterminate(double pFraction);
	void setStatus(String pStatus);
	void setFinished();
	

}
