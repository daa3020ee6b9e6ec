/*
 * Hands out shared TaskExecutorServiceImpl instances, one per key, so every manager asking with
 * the same pool name, or the same size and idle pair, gets the same service. Named pools read
 * their size and idle seconds from environment properties, while numeric requests build the key
 * from the numbers themselves. All lookups go through one synchronized static map, so concurrent
 * first calls create a single instance per key.
 */
package com.obvelor.lisa.concurrent;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

final class TaskExecutorServiceFactory {

  @NonNls
  private static final String THREAD_POOL_PROP_PREFIX = "lisa.concurrent.executor.threadPool.";
  @NonNls
  private static final String THREAD_POOL_SIZE_PROP_SUFFIX = ".size";
  @NonNls
  private static final String THREAD_POOL_IDLE_PROP_SUFFIX = ".idle.seconds";
  @NonNls
  private static final String THREAD_POOL_DEFAULT_SIZE_PROP = "lisa.concurrent.executor.threadPool.default.size";
  @NonNls
  private static final String THREAD_POOL_DEFAULT_IDLE_PROP = "lisa.concurrent.executor.threadPool.default.idle.seconds";
  /**
   * The built-in 2 threads and 10 idle seconds are handed to StrUtil.safeIntValue beside the
   * default-pool properties, and these results in turn back every named pool's lookups.
   */
  private static final int DEFAULT_THREAD_POOL_SIZE = StrUtil.safeIntValue(Environment.getProperty(THREAD_POOL_DEFAULT_SIZE_PROP), 2);
  private static final int DEFAULT_THREAD_POOL_IDLE = StrUtil.safeIntValue(Environment.getProperty(THREAD_POOL_DEFAULT_IDLE_PROP), 10);
  private static Map<String, TaskExecutorService> instances = new HashMap<String, TaskExecutorService>();

  @NonNls
  static synchronized TaskExecutorService getInstance() {
    return getInstance("default");
  }

  static synchronized TaskExecutorService getInstance(final String configPoolName) {
    if (!instances.containsKey(configPoolName)) {
      instances.put(configPoolName, getConfiguredInstance(configPoolName));
    }
    return instances.get(configPoolName);
  }

  static synchronized TaskExecutorService getInstance(final int poolSize) {
    return getInstance(poolSize, DEFAULT_THREAD_POOL_IDLE);
  }

  static synchronized TaskExecutorService getInstance(final int poolSize, final int poolIdle) {
    // Numeric keys join the two values, so size 4 with idle 30 maps to "4,30"; these keys share
    // one map with the pool names.
    String key = poolSize + "," + poolIdle;
    if (!instances.containsKey(key)) {
      instances.put(key, new TaskExecutorServiceImpl(poolSize, poolIdle));
    }
    return instances.get(key);
  }


  private static TaskExecutorService getConfiguredInstance(final String configPoolName) {
    // For the name "default" this gives lisa.concurrent.executor.threadPool.default.size and
    // .idle.seconds, the same properties the class defaults read.
    String configPoolPrefix = THREAD_POOL_PROP_PREFIX + configPoolName;
    int poolSize = StrUtil.safeIntValue(Environment.getProperty(configPoolPrefix + THREAD_POOL_SIZE_PROP_SUFFIX), DEFAULT_THREAD_POOL_SIZE);
    int poolIdle = StrUtil.safeIntValue(Environment.getProperty(configPoolPrefix + THREAD_POOL_IDLE_PROP_SUFFIX), DEFAULT_THREAD_POOL_IDLE);
    return new TaskExecutorServiceImpl(poolSize, poolIdle);
  }
}
