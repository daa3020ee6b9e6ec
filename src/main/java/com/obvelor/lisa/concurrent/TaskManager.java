/*
 * Lifecycle a caller drives: start, submit tasks, then stop or cancel.
 */
package com.obvelor.lisa.concurrent;

public interface TaskManager<T extends Task<?>> {

  void startProcessing();

  void stopProcessing();

  void stopAndCancelAllTasks();

  void submitTask(T task);
}
