package com.veldevel.ocp.core.thread;

import com.veldevel.ocp.core.thread.decorator.AuthDecorator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

/**
 * Runs a function over items in parallel on a pool.
 */
public class ConcurrentExecutor {

    private ConcurrentExecutor() {}

    /**
     * Returns the results in item order. Each item gets at most itemTimeout and all together at
     * most totalTimeout; a failure or timeout of any item cancels the rest and is thrown.
     */
    public static <T, R> List<R> exec(ExecutorService executor, List<T> items, Function<T, R> function,
            int itemTimeout, int totalTimeout, TimeUnit unit) {
        AuthDecorator authDecorator = new AuthDecorator();
        List<Future<R>> futures = new ArrayList<>();
        for (T item : items) {
            futures.add(CompletableFuture.supplyAsync(authDecorator.decorate(() -> function.apply(item)), executor));
        }
        long deadline = System.nanoTime() + unit.toNanos(totalTimeout);
        List<R> results = new ArrayList<>();
        try {
            for (Future<R> future : futures) {
                long remaining = Math.min(unit.toNanos(itemTimeout), deadline - System.nanoTime());
                results.add(future.get(Math.max(remaining, 0), TimeUnit.NANOSECONDS));
            }
            return results;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted while waiting for concurrent tasks", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("concurrent task failed: " + e.getCause().getMessage(), e.getCause());
        } catch (TimeoutException e) {
            throw new IllegalStateException("concurrent tasks timed out", e);
        } finally {
            futures.forEach(f -> f.cancel(true));
        }
    }
}
