/*
 * Runs tasks from many managers on one fixed-size thread pool, with at most poolSize of them in
 * flight. A submitted task is first recorded in its manager's TaskManagerQueue, then put on the
 * shared pending queue, and started only if a slot is free. When a task's completer calls
 * markTaskAsDone, the slot is handed straight to the next pending task, or released if nothing is
 * waiting. Per-manager queues live in a weak-keyed cache, and the thread pool lives in a cache
 * that shuts it down after the idle period.
 */
package com.obvelor.lisa.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TaskExecutorServiceImpl implements TaskExecutorService {

  private static final Logger log = LoggerFactory.getLogger(TaskExecutorServiceImpl.class);

  /**
   * Shared pending queue for all managers. Offers and polls take taskLock's read lock and may run
   * together, since the queue is itself thread-safe; bulk removals take the write lock so nothing
   * is polled mid-removal.
   */
  private final BlockingQueue<Task<?>> tasks;

  /**
   * Only ever loaded with the key poolSize, so it holds at most one executor; once that executor
   * is unused for poolIdle seconds it is evicted, shut down by the removal listener and rebuilt on
   * the next getExecutorService call.
   */
  private LoadingCache<Integer, ListeningExecutorService> executorPoolCache;

  private static ListeningExecutorService buildListenableService(int poolSize) {
    // Core and maximum both equal poolSize, so a fixed set of threads serves an unbounded work
    // queue; Guava's exiting wrapper makes the threads daemon so they don't hold the JVM open.
    ThreadPoolExecutor tpe = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    ExecutorService es = MoreExecutors.getExitingExecutorService(tpe, 0L, TimeUnit.SECONDS);
    return MoreExecutors.listeningDecorator(es);
  }

  // Cache that maps managers to their individual task queue.
  private LoadingCache<TaskManager<?>, TaskManagerQueue> managerQueues;
  private ReadWriteLock taskLock = new ReentrantReadWriteLock();
  /**
   * Guards the running count; it is taken on its own or nested inside taskLock's read lock, never
   * the other way round.
   */
  private Lock capacityLock = new ReentrantLock();
  // How big is the pool?
  private int poolSize;
  // How many are running right now?
  private int running = 0;

  TaskExecutorServiceImpl(final int poolSize, final int poolIdle) {
    this.poolSize = poolSize;
    tasks = new LinkedBlockingQueue<Task<?>>();

    executorPoolCache = CacheBuilder.newBuilder()
        .expireAfterAccess(poolIdle, TimeUnit.SECONDS)
        .removalListener(new RemovalListener<Integer, ListeningExecutorService>() {
          @Override
          public void onRemoval(final RemovalNotification<Integer, ListeningExecutorService> notification) {
            ListeningExecutorService service = notification.getValue();
            if (service != null) {
              service.shutdown();
            }
          }
        })
        .build(new CacheLoader<Integer, ListeningExecutorService>() {
          @Override
          public ListeningExecutorService load(final Integer key) {
            return buildListenableService(key);
          }
        });
    // Weak keys compare managers by identity and let a collected manager's entry be dropped; the
    // removal listener then pulls that manager's pending tasks out of the shared queue under the
    // write lock.
    managerQueues = CacheBuilder.newBuilder()
        .weakKeys()
        .removalListener(new RemovalListener<TaskManager<?>, TaskManagerQueue>() {
          @Override
          public void onRemoval(final RemovalNotification<TaskManager<?>, TaskManagerQueue> notification) {
            TaskManagerQueue managerQueue = (notification == null) ? null : notification.getValue();
            BlockingQueue<Task<?>> values = (managerQueue == null) ? null : managerQueue.getAllTasks();
            taskLock.writeLock().lock();
            try {
              if (values != null) {
                tasks.removeAll(values);
              }
            } finally {
              taskLock.writeLock().unlock();
            }
          }
        })
        .build(new CacheLoader<TaskManager<?>, TaskManagerQueue>() {
          @Override
          public TaskManagerQueue load(final TaskManager<?> key) throws Exception {
            return new TaskManagerQueue();
          }
        });
  }

  private ListeningExecutorService getExecutorService() {
    return executorPoolCache.getUnchecked(poolSize);
  }

  public void submitTask(final Task<?> task) {
    log.trace("Task submitted: {}", task);
    Preconditions.checkNotNull(task);
    // The manager's queue is updated first so its idle latch is armed before any worker could
    // finish the task; if the shared queue refuses the task, cancelTask undoes the manager's
    // entry.
    if (addTaskToManagerQueue(task)) {
      if (tryToOfferTask(task)) {
        startIfAdditionalCapacityAvailable();
      } else {
        getManagerQueue(task.getManager()).cancelTask(task);
      }
    }
  }

  private boolean tryToOfferTask(final Task<?> task) {
    taskLock.readLock().lock();
    try {
      boolean taskAccepted = tasks.offer(task);
      log.trace("Task accepted? {}", taskAccepted);
      return taskAccepted;
    } finally {
      taskLock.readLock().unlock();
    }
  }

  private boolean addTaskToManagerQueue(final Task<?> task) {
    log.trace("Adding task {} to queue manager.", task);
    Preconditions.checkNotNull(task);
    Preconditions.checkNotNull(task.getManager());
    return getManagerQueue(task.getManager()).addTask(task);
  }

  private void startIfAdditionalCapacityAvailable() {
    log.trace("Checking to see if we should start a new task now or not.");
    if (checkForCapacityAndIncrementActiveIfAvailable()) {
      submitNextTask();
    }
  }

  /**
   * With poolSize 2, a running count of 1 becomes 2 and true is returned; a count of 2 returns
   * false, and the task waits in the queue for a finishing task to pick it up.
   */
  private boolean checkForCapacityAndIncrementActiveIfAvailable() {
    capacityLock.lock();
    try {
      log.trace("Running tasks: {}; Pool size: {}", running, poolSize);
      // If somehow we have too many running, we need to recover.
      if (running > poolSize) {
        // Clamps an overshoot back to the limit so the equality test below stops further growth.
        running = poolSize;
      }
      if (running == poolSize) {
        log.trace("No more capacity. Don't start now.");
        return false;
      } else {
        log.trace("We have more capacity, so go ahead and start now.");
        running++;
        return true;
      }
    } finally {
      capacityLock.unlock();
    }
  }

  private void decrementActiveCount() {
    capacityLock.lock();
    try {
      if (running > 0) {
        running--;
      }
    } finally {
      capacityLock.unlock();
    }
  }

  /**
   * Called with a slot already held, either just reserved or inherited from a finished task; the
   * slot goes to the next task or is given back when the queue is empty.
   */
  private void submitNextTask() {
    log.trace("Attempting to submit the next task to the executor.");
    taskLock.readLock().lock();
    try {
      if (tasks.size() > 0) {
        log.trace("Starting the next task.");
        startTaskWithCallback();
      } else {
        log.trace("No outstanding work, so decrement active count.");
        decrementActiveCount();
      }
    } finally {
      taskLock.readLock().unlock();
    }
  }

  private <T> void startTaskWithCallback() {
    // Poll can return null if another thread, also under the read lock, took the last task after
    // the size check; the slot is then released here.
    Task<T> task = (Task<T>) tasks.poll();
    log.trace("Next task in the queue: {}", task);
    if (task == null) {
      decrementActiveCount();
      return;
    }
    // Marked as running before the pool sees it, so a task that finishes at once is already in
    // runningTasks when recordFinishedTask looks for it.
    getManagerQueue(task.getManager()).markRunningTask(task);
    log.trace("Marked as running, submitting now.");
    ListenableFuture<T> future = getExecutorService().submit(task);
    log.trace("Task submitted.  Future: {}", future);
    TaskCompleter<? extends Task<T>, T> completer = task.getCompleterObject(this);
    log.trace("Found completer.  Adding to callback.  Completer: {}", completer);
    // By default the completer runs on the worker thread right after the task; its onSuccess and
    // onFailure both end in markTaskAsDone, which chains the next task on that same thread.
    Futures.addCallback(future, completer, completer.getExecutorForCompleter());
    log.trace("It's away!");
  }

  public void markTaskAsDone(final Task<?> task) {
    log.trace("Marking task as done: {}", task);
    Preconditions.checkNotNull(task);
    Preconditions.checkNotNull(task.getManager());
    // Finishing may release the manager's latch; the finished task's slot is then reused by
    // submitNextTask rather than decremented.
    getManagerQueue(task.getManager()).recordFinishedTask(task);
    submitNextTask();
  }

  public void waitOnTasksForManager(final TaskManager<?> manager) throws InterruptedException {
    log.trace("Wait for tasks to finish for manager: {}", manager);
    Preconditions.checkNotNull(manager);
    getManagerQueue(manager).waitForTasksToFinish();
  }

  public void cancelTasksForManager(final TaskManager<?> manager) {
    log.trace("Cancel all tasks for manager: {}", manager);
    Preconditions.checkNotNull(manager);
    // The write lock keeps offers and polls out while this manager's tasks are removed, so none of
    // them starts in between; running ones are only marked to ignore their result.
    taskLock.writeLock().lock();
    try {
      removeTasksFromQueueAndEmptyManagerQueue(manager);
    } finally {
      taskLock.writeLock().unlock();
    }
  }

  private void removeTasksFromQueueAndEmptyManagerQueue(final TaskManager<?> manager) {
    log.trace("Removing all tasks from queue for manager: {}", manager);
    TaskManagerQueue managerQueue = getManagerQueue(manager);
    log.trace("Removing tasks found in manager queue: {}", managerQueue);
    tasks.removeAll(managerQueue.getAllTasks());
    managerQueue.cancelAllTasks();
  }

  private TaskManagerQueue getManagerQueue(final TaskManager<?> manager) {
    // The first lookup for a manager creates an empty TaskManagerQueue.
    return managerQueues.getUnchecked(manager);
  }

}
