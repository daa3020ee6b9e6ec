package com.obvelor.lisa.concurrent;

import com.google.common.base.Preconditions;

import java.util.concurrent.Callable;

/**
 * <p>This class represents a piece of work that can be scheduled to be run.
 * There are obviously many ways to do this and this is a way that allows you
 * to get a little more control over how things are executed.
 * </p>
 * <p>You can write code in the body that will be run on the worker thread.
 * There is an optional second piece that can be executed after the main body
 * finishes successfully or fails with an exception.  This can be returned by
 * {@link #getCompleter} and it will get passed the result of this call or the
 * failure exception.
 * </p>
 * <p>By seperating the work to be done in this class from the actions after completion
 * we can ensure that no exceptions are silently ignored and all exceptions can be bubbled
 * to the TaskManager that started this task.</p>
 *
 * @param <T> Type of object returned
 */
public abstract class Task<T> implements Callable<T> {

  /**
   * Set by TaskManagerImpl.submitTask just before submission; the executor service rejects a task
   * whose manager is still null.
   */
  private TaskManager<?> manager;
  private boolean ignoreResult = false;

  final void setManager(final TaskManager<?> manager) {
    Preconditions.checkNotNull(manager);
    this.manager = manager;
  }

  final TaskManager<?> getManager() {
    return manager;
  }

  /**
   * Once set this is never cleared, so a cancelled task that is still running has its completer's
   * complete or handleFailure skipped.
   */
  final void ignoreResult() {
    this.ignoreResult = true;
  }

  final boolean shouldIgnoreResult() {
    return ignoreResult;
  }

  /**
   * Provide a post-Task handler that will execute on completion.
   *
   * @return the post execution handler.
   */
  public abstract TaskCompleter<? extends Task<T>, T> getCompleter();

  final TaskCompleter<? extends Task<T>, T> getCompleterObject(final TaskExecutorService executorService) {
    TaskCompleter<? extends Task<T>, T> comp = getCompleter();
    // A null completer is replaced with a no-op one, so markTaskAsDone is still reached through
    // the callback and capacity is released.
    comp = comp == null ? new DefaultCompleter<T>(this) : comp;
    // Must be set before the callback fires, because handleTaskCompletion calls markTaskAsDone on
    // this service.
    comp.setExecutorService(executorService);
    return comp;
  }

  /**
   * This default support class will be used if no completer is registered.
   * It does nothing but perform a no-op for success or failure.
   *
   * @param <T> Type of object returned
   */
  private static final class DefaultCompleter<T> extends TaskCompleter<Task<T>, T> {

    private DefaultCompleter(final Task<T> task) {
      super(task);
    }

    @Override
    protected void complete(final T result) {
    }

    @Override
    protected void handleFailure(final Throwable t) {
    }
  }
}
