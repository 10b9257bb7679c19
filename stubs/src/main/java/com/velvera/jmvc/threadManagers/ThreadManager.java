// Replacement of the maker's MVC library, which cannot be had: a fixed pool running keyed background work.
package com.velvera.jmvc.threadManagers;

import com.velvera.jmvc.Result;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadManager {
    private static final long STOP_WAIT_MILLIS = 5000;

    private static class Work {
        private Future<Result> future;
        // Set once, either by the worker when it starts or by a cancel that comes first.
        private final AtomicBoolean claimed = new AtomicBoolean();
        private final CountDownLatch ended = new CountDownLatch(1);
    }

    private final ExecutorService executor;
    private final Map<Object, Work> works = new ConcurrentHashMap<>();

    public ThreadManager(int threads) {
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(threads, runnable -> {
            Thread thread = new Thread(runnable, "ThreadManager-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public Future<Result> submit(Object key, Callable<Result> callable) {
        Work work = new Work();
        synchronized (work) {
            works.put(key, work);
            work.future = executor.submit(() -> {
                if (!work.claimed.compareAndSet(false, true)) {
                    return null;
                }
                try {
                    return callable.call();
                } finally {
                    work.ended.countDown();
                    works.remove(key, work);
                }
            });
        }
        return work.future;
    }

    public boolean cancelTask(Object key, boolean mayInterruptIfRunning) {
        if (key == null) {
            return false;
        }
        Work work = works.get(key);
        if (work == null) {
            return true;
        }
        if (work.claimed.compareAndSet(false, true)) {
            // Not started yet: it never will.
            synchronized (work) {
                work.future.cancel(false);
            }
            works.remove(key, work);
            return true;
        }
        if (!mayInterruptIfRunning) {
            return work.ended.getCount() == 0;
        }
        synchronized (work) {
            work.future.cancel(true);
        }
        try {
            // A running work stops only if it heeds the interrupt: wait a moment for it to leave.
            return work.ended.await(STOP_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
