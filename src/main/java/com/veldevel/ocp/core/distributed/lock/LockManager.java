package com.veldevel.ocp.core.distributed.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import org.springframework.stereotype.Component;

/**
 * Named locks shared by all threads of the program. With one instance, locks held in memory are
 * enough. A lock is reentrant for its holder; a holder that keeps it longer than its ttl loses it
 * to the next thread that asks, so a lost unlock cannot block a key for ever.
 */
@Component
public class LockManager {

    private final Map<String, Holder> holders = new HashMap<>();

    public Lock obtain(String key, int ttlSeconds) {
        return new NamedLock(key, TimeUnit.SECONDS.toMillis(ttlSeconds));
    }

    private synchronized boolean acquire(String key, long ttlMillis) {
        long now = System.currentTimeMillis();
        Thread current = Thread.currentThread();
        Holder holder = holders.get(key);
        if (holder == null || holder.expireAt < now) {
            holders.put(key, new Holder(current, now + ttlMillis));
            return true;
        }
        if (holder.owner == current) {
            holder.count++;
            holder.expireAt = now + ttlMillis;
            return true;
        }
        return false;
    }

    private synchronized void release(String key) {
        Holder holder = holders.get(key);
        if (holder == null || holder.owner != Thread.currentThread()) {
            // the ttl ran out and the lock went to another thread: nothing left to release
            return;
        }
        if (--holder.count == 0) {
            holders.remove(key);
            notifyAll();
        }
    }

    private synchronized boolean acquire(String key, long ttlMillis, long waitMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitMillis;
        while (!acquire(key, ttlMillis)) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                return false;
            }
            // woken on release; the bounded wait also notices a holder whose ttl ran out
            wait(Math.min(remaining, 1000L));
        }
        return true;
    }

    private static final class Holder {
        private final Thread owner;
        private long expireAt;
        private int count = 1;

        private Holder(Thread owner, long expireAt) {
            this.owner = owner;
            this.expireAt = expireAt;
        }
    }

    private final class NamedLock implements Lock {
        private final String key;
        private final long ttlMillis;

        private NamedLock(String key, long ttlMillis) {
            this.key = key;
            this.ttlMillis = ttlMillis;
        }

        @Override
        public void lock() {
            boolean interrupted = false;
            while (true) {
                try {
                    acquire(key, ttlMillis, Long.MAX_VALUE / 2);
                    break;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            acquire(key, ttlMillis, Long.MAX_VALUE / 2);
        }

        @Override
        public boolean tryLock() {
            return acquire(key, ttlMillis);
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            return acquire(key, ttlMillis, unit.toMillis(time));
        }

        @Override
        public void unlock() {
            release(key);
        }

        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException("conditions are not supported");
        }
    }
}
