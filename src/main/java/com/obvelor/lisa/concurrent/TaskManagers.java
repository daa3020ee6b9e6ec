package com.obvelor.lisa.concurrent;

/**
 * Factory methods for creating {@link TaskManager} instances that run
 * anything extending from the {@link Task} class.
 */
@SuppressWarnings("rawtypes")
public class TaskManagers {

	/**
	 * specify a manager using the default constructor
	 * @param <T> Type of task to manager
	 * @return Default manager
	 */
	public static <T extends Task<?>> TaskManager<T> getDefaultManager() {
		// Each call builds a new manager. Nothing is cached or shared between callers.
		return new TaskManagerImpl<T>();
	}

	/**
	 * specify a manager configured by the given pool name
	 * @param <T> Type of task to manager
	 * @param poolName The pool name to use
	 * @return Configured manager
	 */
	public static <T extends Task<?>> TaskManager<T> getConfiguredManager(String poolName) {
		// The pool name is passed straight to TaskManagerImpl, which uses it to pick the pool
		// configuration.
		return new TaskManagerImpl<T>(poolName);
	}

	/**
	 * Creates a manager with a thread pool size of 1. Use if you want
	 * the incoming tasks processed serially.
	 * 
	 * @param <T> Type of task to manager
	 * @return Task manager for 1 thread
	 */
	public static <T extends Task<?>> TaskManager<T> getSingleThreadedManager() {
		// One thread means submitted tasks run one at a time, in submit order only if the pool
		// queues them that way.
		return new TaskManagerImpl<T>(1);
	}

	/**
	 * Creates a manager with a thread pool size of 1. Use if you want
	 * the incoming tasks processed serially.
	 * 
	 * @param poolIdle The idle pool wait seconds
	 * @param <T> Type of task to manager
	 * @return Task manager for 1 thread
	 */
	public static <T extends Task<?>> TaskManager<T> getSingleThreadedManager(int poolIdle) {
		// The pool size is fixed at 1. Only the idle wait in seconds can be changed.
		return new TaskManagerImpl<T>(1, poolIdle);
	}

	/**
	 * Creates a manager with a thread pool of a specific size.
	 * 
	 * @param <T> Type of task to manager
	 * @param poolSize The thread pool size
	 * @return Task manager with the given pool size
	 */
	public static <T extends Task<?>> TaskManager<T> getCustomManager(int poolSize) {
		// The pool size is passed through unchecked, so TaskManagerImpl decides what zero or
		// negative values do.
		return new TaskManagerImpl<T>(poolSize);
	}

	/**
	 * Creates a manager with a thread pool of a specific size.
	 * 
	 * @param <T> Type of task to manager
	 * @param poolSize The thread pool size
	 * @param poolIdle The idle pool wait seconds
	 * @return Task manager with the given pool size
	 */
	public static <T extends Task<?>> TaskManager<T> getCustomManager(int poolSize, int poolIdle) {
		// Both values are passed through unchecked; the idle wait is in seconds.
		return new TaskManagerImpl<T>(poolSize, poolIdle);
	}

}
