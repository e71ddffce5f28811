package com.belrito.stubs.voip;

import java.util.PriorityQueue;

/**
 * The event loop of the VoIP engine stand-in: runs the engine's work, now or after a delay, on the thread that
 * calls {@link #run()} (BSVoIPClient's "TP::EventLoop" thread) until it is stopped.
 */
final class SipEventLoop {

    private static final class Task implements Comparable<Task> {
        final long due;
        final long order;
        final Runnable runnable;

        Task(long due, long order, Runnable runnable) {
            this.due = due;
            this.order = order;
            this.runnable = runnable;
        }

        @Override
        public int compareTo(Task other) {
            return due != other.due ? Long.compare(due, other.due) : Long.compare(order, other.order);
        }
    }

    private final PriorityQueue<Task> tasks = new PriorityQueue<>();
    private long posted;
    private boolean stopped;

    synchronized void post(long delayMillis, Runnable runnable) {
        if (!stopped) {
            tasks.add(new Task(System.currentTimeMillis() + delayMillis, posted++, runnable));
            notifyAll();
        }
    }

    synchronized void stop() {
        stopped = true;
        tasks.clear();
        notifyAll();
    }

    void run() {
        while (true) {
            Task task;
            synchronized (this) {
                while (!stopped && (tasks.isEmpty() || tasks.peek().due > System.currentTimeMillis())) {
                    try {
                        wait(tasks.isEmpty() ? 0 : Math.max(1, tasks.peek().due - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (stopped) {
                    return;
                }
                task = tasks.poll();
            }
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                android.util.Log.e("TP::EventLoop", "Engine task failed", e);
            }
        }
    }
}
