/*
 * Progress callback whose every method does nothing, for callers that need a callback but want no
 * reporting; use the shared instance.
 */
package com.obvelor.lisa.asset;

public class NoopProgressCallback implements ProgressCallback {
	
	public static final NoopProgressCallback instance = new NoopProgressCallback();

	@Override
	public void setIndeterminate() {
	}

	@Override
	public void setDeterminate(double pFraction) {
	}

	@Override
	public void setStatus(String pStatus) {
	}

	@Override
	public void setFinished() {
	}

}
