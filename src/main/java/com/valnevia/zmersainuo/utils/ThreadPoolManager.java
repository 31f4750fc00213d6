/*
 * Hands out one single-thread executor per tag, so tasks submitted under the same tag run one at a
 * time in submission order.
 */
package com.valnevia.zmersainuo.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 每个标签一个线程池，第一次使用时创建并一直保留
 */
public class ThreadPoolManager {

    private static final Map<String, ExecutorService> EXECUTORS = new ConcurrentHashMap<>();

    public static ExecutorService getExecutor(String tag) {
        // computeIfAbsent on the ConcurrentHashMap creates at most one executor per tag, even when
        // first calls race. Executors are never removed or shut down.
        return EXECUTORS.computeIfAbsent(tag, key -> Executors.newSingleThreadExecutor());
    }
}
