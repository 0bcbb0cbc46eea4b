/*
 * One unbounded cached thread pool shared by the SDK, reusing idle threads.
 */
package com.iflytek.pushclient.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool for network requests and queued tasks.
 */
public class TaskPool {

	public static final ExecutorService executor = Executors.newCachedThreadPool();
}
