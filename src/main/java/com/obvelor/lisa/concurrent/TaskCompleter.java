package com.obvelor.lisa.concurrent;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>This object is used to post process the result of a {@link Task}.
 * Users of this class should implement {@link #complete(Object)} and
 * {@link #handleFailure(Throwable)}.  When the computation finishes on
 * the thread pool, one of these methods will be called depending on the
 * result of the computation.
 * </p>
 * <p>This ensures that exceptions won't get ignored unknowingly.
 * </p>
 *
 * @param <S> Subclass of {@link Task}
 * @param <T> The object type the task will compute.
 */
public abstract class TaskCompleter<S extends Task<T>, T> implements FutureCallback<T> {

  private static final Logger log = LoggerFactory.getLogger(TaskCompleter.class);

  /**
   * Held weakly so the completer does not keep the task alive; getTask can return null once the
   * task is collected.
   */
  private WeakReference<S> task;
  private TaskExecutorService executorService;

  public S getTask() {
    return task.get();
  }

  public TaskCompleter(final S task) {
    this.task = new WeakReference<S>(task);
  }

  /**
   * The failure is always logged, even when the manager has asked to ignore results.
   */
  public final void onFailure(final Throwable t) {
    log.warn(t.getMessage(), t);
    try {
      if (managerIsInterested()) {
        handleFailure(t);
      }
    } finally {
      // Runs whether or not the handler was called; skipping it would leave the task in the running
      // list and hold a pool slot forever.
      handleTaskCompletion();
    }
  }

  public final void onSuccess(final T result) {
    log.trace("Task finished successfully.  Completing.");
    // A null result never reaches complete, so subclasses may assume a non-null argument.
    try {
      if (managerIsInterested() && result != null) {
        complete(result);
      }
    } finally {
      handleTaskCompletion();
    }
  }

  private void handleTaskCompletion() {
    S theTask = getTask();
    log.trace("Marking task {} as done.", theTask);
    // This also starts the next queued task, so with the same-thread executor it runs on the
    // worker thread that just finished.
    getExecutorService().markTaskAsDone(theTask);
  }

  private TaskExecutorService getExecutorService() {
    return executorService;
  }

  final void setExecutorService(final TaskExecutorService executorService) {
    this.executorService = executorService;
  }

  private boolean managerIsInterested() {
    boolean managerInterested = !(getTask().shouldIgnoreResult());
    log.trace("Is manager interested in the result? {}", managerInterested);
    return managerInterested;
  }

  /**
   * Returns the {@link Executor} this completer should execute on.  The default
   * here is the same thread.  The pool threads are daemon threads, which means the
   * JVM won't wait for them to exit, so running the completion on the same thread
   * keeps the cleanup work tied to the task's execution.
   *
   * @return The executor.
   */
  protected Executor getExecutorForCompleter() {
    return MoreExecutors.sameThreadExecutor();
  }

  /**
   * Called when the computation completed as expected.  This will be run on the
   * back-end thread so it will not interfere with other users of the {@link TaskExecutorService}
   * for each manager.
   * </p>
   * @param result Object the computation returned.
   */
  protected abstract void complete(T result);

  /**
   * Called when the computation threw an exception.  This will be run on the
   * back-end thread so it will not interfere with other users of the {@link TaskExecutorService}
   * for each manager.
   * </p>
   *
   * @param t Exception thrown by the computation, passed back.
   */
  protected abstract void handleFailure(Throwable t);
}
