/*
 * Static helpers for progress reporting. A callback is stored in a TestExec's state under
 * PROP_PROGRESSCALLBACK, and wrappers adapt it for sub-tasks. DeterminateWrapper maps a sub-task's
 * fraction into a slice of the parent's range, CountingWrapper divides the range into equal steps
 * advanced by nextCounter, and IndeterminateWrapper switches the parent to indeterminate and drops
 * fraction updates. Every wrap method returns null for a null callback, so callers can pass
 * through an absent callback. A timer thread can advance progress by elapsed time.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.TestExec;

public class ProgressUtils {
	
	public static final String PROP_PROGRESSCALLBACK = "lisa.hidden.progress.callback";
	
	private ProgressUtils() {
		// Non-instantiable
	}

	public static ProgressCallback getProgressCallback(TestExec pTestExec) {
		// The stored state value is cast directly; it is null when no callback was set.
		return (ProgressCallback)pTestExec.getStateValue(PROP_PROGRESSCALLBACK);
	}

	public static void setProgressCallback(TestExec pTestExec, ProgressCallback pProgress) {
		pTestExec.setStateValue(PROP_PROGRESSCALLBACK, pProgress, false);
	}

	public static void removeProgressCallback(TestExec pTestExec) {
		pTestExec.removeState(PROP_PROGRESSCALLBACK);
	}
	
	public static ProgressCallback wrap(ProgressCallback pProgress, double pStart, double pEnd) {
		
		if (pProgress == null) {
			return null;
		}
		return new DeterminateWrapper(pProgress, pStart, pEnd);
	}

	public static ProgressCallback wrap(ProgressCallback pProgress, int pStep, int pTotalSteps) {
		
		if (pProgress == null) {
			return null;
		}
		// Gives step pStep its share of the range; for example step 2 of 4 covers 0.5 to 0.75.
		return new DeterminateWrapper(pProgress, (double)pStep / (double)pTotalSteps, (pStep + 1d) / (double)pTotalSteps);
	}

	public static ProgressCallback wrapIndeterminate(ProgressCallback pProgress) {
		
		if (pProgress == null) {
			return null;
		}
		return new IndeterminateWrapper(pProgress);
	}

	public static Thread createProgressTimerThread(final ProgressCallback pProgress, 
			final double pStart, final double pEnd, final long pDurationInMS) {
		// The thread is created but not started; the caller must start it and may interrupt it to
		// stop early.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				final long startTime = System.currentTimeMillis();
				final long endTime = startTime + pDurationInMS;
				for (long currentTime = startTime; currentTime < endTime; currentTime = System.currentTimeMillis()) {
					// Linear interpolation by elapsed time; with start 0, end 1 and a 10000 ms
					// duration, 3000 ms in it reports 0.3.
					pProgress.setDeterminate(pStart + (pEnd - pStart) * ((double)(currentTime - startTime) / (endTime - startTime)));
					try {
						// Updates come roughly once a second; an interrupt ends the loop early.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// don't care...
						break;
					}
				}
				// pEnd is always reported last, even after an interrupt or with a duration of zero
				// or less, when the loop never runs.
				pProgress.setDeterminate(pEnd);
			}
		}, "Progress timer thread");
		return thread;
	}

	public static ProgressCallback wrapCounter(ProgressCallback pProgress, int pSteps) {
		if (pProgress == null) {
			return null;
		}
		return new CountingWrapper(pProgress, pSteps);
	}

	public static ProgressCallback nextCounter(ProgressCallback pProgress) {
		// Callbacks that are not counting wrappers are returned unchanged, with no step advance.
		if (pProgress instanceof CountingWrapper) {
			((CountingWrapper)pProgress).next();
		}
		return pProgress;
	}

	private static class CountingWrapper implements ProgressCallback {
		
		private final ProgressCallback delegate;
		private final int steps;
		/**
		 * Starts at -1, so next() must be called before the first step reports; its first call
		 * moves to step 0.
		 */
		private int currentStep = -1;
		public ProgressCallback next() {
			++currentStep;
			return this;
		}

		public CountingWrapper(ProgressCallback pDelegate, int pSteps) {
			delegate = pDelegate;
			steps = pSteps;
		}
		
		@Override
		public void setIndeterminate() {
			delegate.setIndeterminate();
		}

		@Override
		public void setDeterminate(double pFraction) {
			// Maps the step's own fraction into its slot; with 4 steps at step 1, fraction 0.5
			// gives 1.5 / 4 = 0.375.
			delegate.setDeterminate((currentStep + pFraction) / (double) steps);
		}

		@Override
		public void setStatus(String pStatus) {
			delegate.setStatus(pStatus);
		}

		@Override
		public void setFinished() {
			// Only the last step forwards setFinished; earlier steps just report their slot as
			// complete.
			if (currentStep == steps - 1) {
				delegate.setFinished();
			} else {
				setDeterminate(1d);
			}
		}
	}
	
	private static class DeterminateWrapper implements ProgressCallback {

		private final ProgressCallback delegate;
		private final double start;
		private final double end;

		public DeterminateWrapper(ProgressCallback pDelegate, double pStart,
				double pEnd) {
			super();
			delegate = pDelegate;
			start = pStart;
			end = pEnd;
			// Reports the slice start to the delegate at once.
			setDeterminate(0);
		}

		@Override
		public void setIndeterminate() {
			delegate.setIndeterminate();
		}

		@Override
		public void setDeterminate(double pFraction) {
			delegate.setDeterminate(start + pFraction * (end - start));
		}

		@Override
		public void setStatus(String pStatus) {
			delegate.setStatus(pStatus);
		}

		@Override
		public void setFinished() {
			// Finishing a slice reports its end fraction instead of forwarding setFinished, so the
			// parent is not marked finished.
			delegate.setDeterminate(end);
		}
	}
	
	private static class IndeterminateWrapper implements ProgressCallback {
		
		private final ProgressCallback delegate;
		
		public IndeterminateWrapper(ProgressCallback pDelegate) {
			delegate = pDelegate;
			// The delegate is switched to indeterminate once, at construction; later fraction
			// updates through this wrapper are ignored.
			delegate.setIndeterminate();
		}

		@Override
		public void setIndeterminate() {
		}

		@Override
		public void setDeterminate(double pFraction) {
		}

		@Override
		public void setStatus(String pStatus) {
			delegate.setStatus(pStatus);
		}

		@Override
		public void setFinished() {
			delegate.setFinished();
		}
	}
}
