/*
 * Gates task submission on a started flag and forwards accepted tasks, stamped with this manager,
 * to a shared executor service obtained from the factory. Every state change and submission holds
 * stateLock. Because stopProcessing waits for this manager's tasks while holding that lock, other
 * submitters block until the wait ends.
 */
package com.obvelor.lisa.concurrent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class TaskManagerImpl<T extends Task<?>> implements TaskManager<T> {
	  private volatile boolean started = false;
	  private TaskExecutorService executorService;

	  private final Lock stateLock = new ReentrantLock();

	  public TaskManagerImpl() {
	    executorService = TaskExecutorServiceFactory.getInstance();
	  }

	  public TaskManagerImpl(final String configPoolName) {
	    executorService = TaskExecutorServiceFactory.getInstance(configPoolName);
	  }

	  public TaskManagerImpl(final int poolSize) {
	    executorService = TaskExecutorServiceFactory.getInstance(poolSize);
	  }

	  public TaskManagerImpl(final int poolSize, final int poolIdle) {
	    executorService = TaskExecutorServiceFactory.getInstance(poolSize, poolIdle);
	  }

	  public void startProcessing() {
	    stateLock.lock();
	    try {
	      started = true;
	    } finally {
	      stateLock.unlock();
	    }
	  }

	  public void stopProcessing() {
	    stateLock.lock();
	    try {
	      started = false;
	      waitForSubmittedJobsToFinish();
	    } finally {
	      stateLock.unlock();
	    }
	  }

	  public void stopAndCancelAllTasks() {
	    stateLock.lock();
	    try {
	      started = false;
	      emptyTaskList();
	    } finally {
	      stateLock.unlock();
	    }
	  }

	  private void emptyTaskList() {
	    executorService.cancelTasksForManager(this);
	  }

	  private void submitTaskToEngine(final T task) {
	    // The executor uses the manager to find the task's queue and rejects a task that has none.
	    task.setManager(this);
	    executorService.submitTask(task);
	  }

	  private void waitForSubmittedJobsToFinish() {
	    try {
	      executorService.waitOnTasksForManager(this);
	    } catch (InterruptedException e) {
	      // An interrupted wait falls back to cancelling the pending tasks and ignoring the
	      // results of running ones.
	      emptyTaskList();
	    }
	  }

	  public void submitTask(final T task) {
	    stateLock.lock();
	    try {
	      // Tasks submitted before startProcessing, or after a stop, are dropped without notice.
	      if (started) {
	        submitTaskToEngine(task);
	      }
	    } finally {
	      stateLock.unlock();
	    }
	  }

	}
