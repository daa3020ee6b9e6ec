/*
 * Runs one Task at a time on a SwingWorker and shows its progress in a panel holding a read-only
 * log area, a 0 to 100 progress bar and a cancel button. The Worker doubles as the
 * ProgressCallback handed to the task, and each update is posted to the event thread with
 * invokeLater. The ProgressLog lock guards the worker field; done is the only place that holds
 * both locks, taking the ProgressLog lock before the Worker's. done clears the worker field, which
 * is what lets the next startTask run.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.swing.controls.LisaTextArea;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Displays a text area with log messages, with a progress bar and a cancel
 * button at the bottom.
 */
public class ProgressLog {

	private static final Log logger = LogFactory.getLog(ProgressLog.class);

	private static final Font FONT_MONOSPACE = new Font(Font.MONOSPACED, Font.PLAIN, 12);

	private JProgressBar progressBar;
	private JButton cancelButton;
	private LisaTextArea logArea;
	private JPanel panel;
	/**
	 * Non-null while a task is running; set in startTask and cleared in done, both under this
	 * object's lock.
	 */
	private Worker worker;

	public ProgressLog() {
		init();
	}

	private void init() {
		panel = new JPanel(new BorderLayout());

		logArea = new LisaTextArea(5, 25);
		logArea.setFont(FONT_MONOSPACE);
		logArea.setEditable(false);
		panel.add(logArea.getScrollPane(), BorderLayout.CENTER);

		Box bottomPanel = Box.createHorizontalBox();

		progressBar = new JProgressBar(0, 100);
		progressBar.setValue(0);
		progressBar.setStringPainted(true);
		bottomPanel.add(progressBar);

		cancelButton = new JButton(ModuleAsset.resources.get("autogen.asset.ui.ProgressLog.str.0"));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Worker worker;
				// Copied under the lock; it is null when no task runs, so a click then does
				// nothing.
				synchronized (ProgressLog.this) {
					worker = ProgressLog.this.worker;
				}
				if (worker != null) {
					// Posted before done, because done nulls the task and setStatus then drops
					// messages.
					worker.setStatus(ModuleAsset.resources.get("autogen.asset.ui.ProgressLog.str.1"));
					// cancel(true) interrupts the background thread; the direct done call resets
					// the UI and calls Task.finished right away, and when SwingWorker later calls
					// done itself the null task makes it return early.
					worker.cancel(true);
					worker.done();
				}
			}
		});
		cancelButton.setEnabled(false);
		bottomPanel.add(cancelButton);

		panel.add(bottomPanel, BorderLayout.SOUTH);
	}

	/**
	 * Start the specified operation. If another operation is running, this
	 * method will have no effect.
	 * 
	 * @param task
	 *            The operation.
	 */
	public void startTask(Task task) {
		synchronized (this) {
			// A call while a task runs is ignored, and that Task's finished is never called.
			if (worker != null)
				return;
			cancelButton.setEnabled(true);
			logArea.setText("");
			panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			worker = new Worker(task);
			// The button, log and cursor are reset before execute schedules doInBackground, so the
			// new run starts clean.
			worker.execute();
		}
	}

	public JPanel getComponent() {
		return panel;
	}

	/**
	 * run does the work off the event thread and reports through the callback; finished is called
	 * once when the run ends or is cancelled.
	 */
	public static interface Task {
		public void run(ProgressCallback progress) throws Exception;

		public void finished();
	}

	private class Worker extends SwingWorker<Void, Void> implements ProgressCallback {
		private Task task;
		/**
		 * indeterminate and determinate mirror what was last posted to the progress bar, so
		 * updates that change nothing can be skipped.
		 */
		private boolean indeterminate;
		private int determinate;

		private Worker(Task task) {
			this.task = task;
		}

		@Override
		public Void doInBackground() {
			Task task;
			synchronized (this) {
				task = this.task;
				// Setting -1 first makes setDeterminate(0) see a change and post 0, resetting a
				// bar left at another value by a previous run.
				determinate = -1;
				setDeterminate(0);
			}
			try {
				task.run(this);
			} catch (InterruptedException e) {
				if (logger.isDebugEnabled())
					logger.debug("Operation interrupted" + e.getMessage(), e);
			} catch (LisaException e) {
				logger.error("Error executing operation " + e.getMessage(), e);
				// Failures go to the log area with their stack trace, unless cancel already
				// finished the run, in which case setStatus drops them.
				setStatus(ModuleAsset.resources.get("autogen.asset.ui.ProgressLog.Worker.str.0", e.getMessage()) + "\n" + stackTraceToString(e));
			} catch (Throwable e) {
				logger.error("Unexpected Error executing operation: " + e.getMessage(), e);
				setStatus(ModuleAsset.resources.get("autogen.asset.ui.ProgressLog.Worker.str.1", e.getMessage()) + "\n" + stackTraceToString(e));
			}
			return null;
		}

		@Override
		public void done() {
			Task task;
			synchronized (ProgressLog.this) {
				synchronized (this) {
					// Returns when done already ran, so the cancel button's direct call and
					// SwingWorker's own call finish the task only once.
					if (this.task == null)
						return;
					task = this.task;
					this.task = null;
					// Leaves the bar showing the last determinate value instead of spinning after
					// the run ends.
					if (indeterminate) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								progressBar.setIndeterminate(false);
								progressBar.setValue(determinate);
							}
						});
					}
				}
				if (ProgressLog.this.worker == this)
					ProgressLog.this.worker = null;
			}
			cancelButton.setEnabled(false);
			panel.setCursor(null);
			task.finished();
		}

		@Override
		public synchronized void setIndeterminate() {
			// Updates after done are dropped because the task is nulled there.
			if (task == null)
				return;
			if (indeterminate)
				return;
			indeterminate = true;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					progressBar.setIndeterminate(true);
				}
			});
		}

		@Override
		public synchronized void setDeterminate(double fraction) {
			if (task == null)
				return;
			// Truncates to a whole percentage: 0.375 gives 37 and 1.0 gives 100; a call that gives
			// the same percentage while already determinate posts nothing.
			int determinateInt = (int) (100 * fraction);
			// Copied into locals because the Runnable runs later on the event thread, after these
			// fields may have changed.
			final boolean oldIndeterminate = indeterminate;
			int oldDeterminate = determinate;
			if (oldIndeterminate || determinateInt != oldDeterminate) {
				indeterminate = false;
				determinate = determinateInt;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (oldIndeterminate) {
							progressBar.setIndeterminate(false);
						}
						progressBar.setValue(determinateInt);
					}
				});
			}
		}

		@Override
		public synchronized void setStatus(final String status) {
			if (task == null)
				return;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					logArea.append(status + "\n");
				}
			});
		}

		@Override
		public void setFinished() {
			// Pins the bar at 100 percent.
			setDeterminate(1.0);
		}
	}

	/**
	 * Prints the throwable's stack trace into an in-memory writer; flush pushes the PrintWriter's
	 * buffered text through before it is read.
	 */
	private static String stackTraceToString(java.lang.Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	@NonNls
	public static void main(String args[]) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame frame = new JFrame("ProgressLog");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

				final JPanel panel = new JPanel(new BorderLayout());

				final JButton executeButton = new JButton("Start");
				panel.add(executeButton, BorderLayout.NORTH);

				final ProgressLog progressLog = new ProgressLog();
				panel.add(progressLog.getComponent(), BorderLayout.CENTER);

				frame.setContentPane(panel);

				executeButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						executeButton.setEnabled(false);
						progressLog.getComponent().setVisible(true);
						progressLog.startTask(new Task() {
							@Override
							public void run(ProgressCallback progress) throws Exception {
								try {
									for (int i = 0; i < 10; i++) {
										if ((i & 1) == 1) {
											progress.setIndeterminate();
										} else {
											progress.setDeterminate(i / 10.0);
										}
										progress.setStatus("Loop " + i);
										Thread.sleep(1000);
									}
									progress.setStatus("Done");
									progress.setFinished();
								} catch (InterruptedException e) {
									// Catching the interrupt inside the task means doInBackground
									// sees a normal return after a cancel.
									progress.setStatus("Interrupted");
								}
							}

							@Override
							public void finished() {
								executeButton.setEnabled(true);
							}
						});
					}
				});

				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
