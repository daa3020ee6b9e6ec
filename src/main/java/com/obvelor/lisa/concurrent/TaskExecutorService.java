/*
 * Operations a shared pool offers managers: submit, wait on or cancel their tasks, and record
 * completion.
 */
package com.obvelor.lisa.concurrent;

interface TaskExecutorService {

  void submitTask(Task<?> task);

  void waitOnTasksForManager(TaskManager<?> manager) throws InterruptedException;

  void cancelTasksForManager(TaskManager<?> manager);

  void markTaskAsDone(Task<?> task);

}
