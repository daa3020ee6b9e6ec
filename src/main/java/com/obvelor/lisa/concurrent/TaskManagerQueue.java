/*
 * Tracks one manager's tasks: allTasks holds those not yet started, runningTasks those on a
 * worker, and idleLatch signals when both become empty. A latch of count one is armed when a task
 * is added and no open latch exists. It is counted down when a finish or cancel leaves nothing
 * pending or running, and waitForTasksToFinish blocks on it. The executor service calls addTask,
 * markRunningTask and recordFinishedTask in that order for each task.
 */
package com.obvelor.lisa.concurrent;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TaskManagerQueue {

  private static final Logger log = LoggerFactory.getLogger(TaskManagerQueue.class);

  private final ReadWriteLock lock = new ReentrantReadWriteLock();
  private final LinkedBlockingQueue<Task<?>> allTasks = new LinkedBlockingQueue<Task<?>>();
  private final List<Task<?>> runningTasks = Collections.synchronizedList(new ArrayList<Task<?>>());
  /**
   * Volatile because it is replaced under the write lock but read by threads holding only the read
   * lock, or no lock at all.
   */
  private volatile CountDownLatch idleLatch;

  BlockingQueue<Task<?>> getAllTasks() {
    return allTasks;
  }

  private CountDownLatch getLatch() {
    return idleLatch;
  }

  private void setLatch(final CountDownLatch latch) {
    this.idleLatch = latch;
  }

  private Lock readLock() {
    return lock.readLock();
  }

  private Lock writeLock() {
    return lock.writeLock();
  }

  /**
   * Add a task to the queue.  If there is no latch or the current one has
   * already been released, a new one is created here.
   *
   * @param task Task to add
   * @return boolean if the task is accepted or not.
   */
  boolean addTask(final Task<?> task) {
    boolean accepted = false;
    log.trace("TM: Adding a task: {}", task);
    writeLock().lock();
    try {
      accepted = getAllTasks().offer(task);
      // Adding A arms a new latch, and adding B while that latch is open keeps it, so one latch
      // covers the whole batch; once it has counted down, the next add arms a fresh one.
      if (accepted && shouldCreateNewLatch()) {
        setLatch(new CountDownLatch(1));
      }
      logAcceptance(task, accepted);
    } finally {
      writeLock().unlock();
    }
    return accepted;
  }

  private void logAcceptance(final Task<?> task, final boolean accepted) {
    if (accepted) {
      log.trace("TM: Added {}.", task);
    } else {
      // The RuntimeException is passed last, so SLF4J logs its stack trace to show the caller.
      log.trace("TM: Didn't add for some reason. Task: {}", task, new RuntimeException());
    }
  }

  void cancelTask(final Task<?> task) {
    // A pending task is simply removed; a running one cannot be stopped, so its completer is made
    // to skip complete and handleFailure.
    if (!getAllTasks().remove(task)) {
      // Look through running tasks.
      if (runningTasks.contains(task)) {
        task.ignoreResult();
      }
    }
  }

  private boolean shouldCreateNewLatch() {
    log.trace("Checking to see if new latch should be created.");
    boolean newLatch = getLatch() == null || getLatch().getCount() == 0;
    log.trace("New latch? {}", newLatch);
    return newLatch;
  }

  void markRunningTask(final Task<?> task) {
    log.trace("TM: Marking task as running: {}", task);
    // Added to runningTasks before leaving allTasks, so the task is never in neither list at a
    // moment when the latch check could see the manager as idle.
    runningTasks.add(task);
    removeTaskOrLogError(task, "TM: Started a task that wasn't found in the all tasks list for this manager.");
    log.trace("TM: Marked {} as running.", task);
  }

  private void removeTaskOrLogError(final Task<?> task, final String error) {
    if (!getAllTasks().remove(task)) {
      // Joiner renders tasks a and b as [[a], [b]].
      log.error(error + " Task: {}, Task list: [[{}]]", task, Joiner.on("], [").join(getAllTasks()));
    }
  }

  void recordFinishedTask(final Task<?> task) {
    log.trace("TM: Marking task as finished: {}", task);
    // The read lock keeps addTask, which needs the write lock, from arming a new latch between the
    // emptiness check and the count-down.
    readLock().lock();
    try {
      runningTasks.remove(task);
      cleanupAllTasksListIfNecessary(task);
      // With A and B both started, A finishing leaves B running, so nothing counts down; B
      // finishing empties both lists and releases the latch.
      decrementLatchAsAppropriate();
      log.trace("TM: Marked {} finished.", task);
    } finally {
      readLock().unlock();
    }
  }

  private void cleanupAllTasksListIfNecessary(final Task<?> task) {
    // This happens if something somehow gets by our locks.
    // We'll log it here and try to clean up.  This shouldn't
    // happen, so we want to know if it does.
    if (getAllTasks().contains(task)) {
      log.warn("TM: Somehow a task finished without us ever being notified that it started. Task: {}, Task list: [[{}]]", task, Joiner.on("], [").join(getAllTasks()));
      log.debug("TM: Attempting to remove it from the all tasks list.");
      removeTaskOrLogError(task, "TM: Failed to remove task from all tasks list. Things will probably hang forever now.");
    }
  }

  void cancelAllTasks() {
    log.trace("Canceling all tasks.");
    readLock().lock();
    try {
      getAllTasks().clear();
      markAllRunningAsIgnored();
      decrementLatchAsAppropriate();
      log.trace("Canceled.");
    } finally {
      readLock().unlock();
    }
  }

  private void markAllRunningAsIgnored() {
    log.trace("Marking any running tasks as ignored.");
    // Iterating a synchronized list needs its monitor held, or a concurrent add could throw
    // ConcurrentModificationException.
    synchronized (runningTasks) {
      for (Task<?> runningTask : runningTasks) {
        runningTask.ignoreResult();
      }
    }
    log.trace("All ignored.");
  }

  private void decrementLatchAsAppropriate() {
    log.trace("Checking to see if the latch should be decremented.");
    boolean countDown = shouldCountDownLatch();
    log.trace("Count down? {}", countDown);
    if (countDown) {
      getLatch().countDown();
    }
  }

  private boolean shouldCountDownLatch() {
    boolean nullLatch = getLatch() == null;
    boolean allTasksEmpty = getAllTasks().size() == 0;
    boolean nothingRunning = !hasTasksRunning();
    log.trace("Null latch? {}; All tasks empty? {}; Nothing running? {}", nullLatch, allTasksEmpty, nothingRunning);
    // A null latch means no task was ever added, so there is nothing to release.
    return !nullLatch && allTasksEmpty && nothingRunning;
  }

  boolean hasTasksRunning() {
    return runningTasks.size() > 0;
  }

  void waitForTasksToFinish() throws InterruptedException {
    // The read lock is held for the whole wait, so addTask blocks until the latch opens.
    readLock().lock();
    try {
      if (getLatch() != null) {
        // Waits in five-minute slices only to log progress; it returns once the latch reaches
        // zero, or throws if interrupted.
        while (!getLatch().await(5, TimeUnit.MINUTES)) {
          log.warn("It's taking a while to finish the tasks.  Running: {}, Pending: {}", runningTasks.size(), getAllTasks().size());
          log.debug("Latch: {}", getLatch());
        }
      }
    } finally {
      readLock().unlock();
    }
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TaskManagerQueue that = (TaskManagerQueue) o;

    // LinkedBlockingQueue and CountDownLatch keep Object's equals, so in practice a queue equals
    // only itself.
    return allTasks.equals(that.allTasks) &&
        (idleLatch == null ? that.idleLatch == null : idleLatch.equals(that.idleLatch));
  }

  @Override
  public int hashCode() {
    int result = allTasks.hashCode();
    result = (31 * result) + (idleLatch != null ? idleLatch.hashCode() : 0);
    return result;
  }

  @NonNls
  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("All Tasks", allTasks)
        .add("Running Tasks", runningTasks)
        .add("Idle Latch", idleLatch).toString();
  }
}
