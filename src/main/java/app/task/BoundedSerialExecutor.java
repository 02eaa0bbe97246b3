package app.task;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import logging.Logger;

/**
 * BoundedSerialExecutor allows async tasks to run in serial manner sequentially by particular pool size
 */
public class BoundedSerialExecutor implements Executor {

    public static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * For example, 4 cores give a pool of 9 threads, though the serial queue keeps only one task
     * running at a time.
     */
    public static final int poolSize = (cpuCount * 2) + 1;
    public static BoundedSerialExecutor instance;

    // Shared instance of this executor
    public synchronized static BoundedSerialExecutor getInstance() {

        // The instance is created by the static initializer below, so this never returns null once
        // the class is loaded.
        return instance;
    }

    static {

        instance = new BoundedSerialExecutor();
    }

    /**
     * Schedules the next queued task once a task has finished
     *
     * @param serialExecutor {@link BoundedSerialExecutor}
     */
    public static void onTaskDone(final BoundedSerialExecutor serialExecutor) {

        serialExecutor.scheduleNext();
    }

    public final Queue<Runnable> taskQueue = new LinkedList<>();
    /**
     * A fixed pool created once per instance; its threads are not shut down by this class.
     */
    public final Executor executor = Executors.newFixedThreadPool(poolSize);
    public Runnable activeTask;

    public BoundedSerialExecutor() {

    }

    public final synchronized void scheduleNext() {
        try {
            // Setting activeTask to the polled value makes a null task mean the queue is idle.
            if ((activeTask = taskQueue.poll()) != null) {

                executor.execute(activeTask);
            }
        } catch (RejectedExecutionException e) {

            Logger.error("add in queue back and try again", e);

            if (null != activeTask) {

                // A rejected task goes back at the tail and waits until the next execute call,
                // which finds no active task.
                taskQueue.add(activeTask);
                activeTask = null;
            }

        } catch (Throwable t) {

            Logger.error("Exception to run this task", t);
        }
    }

    @Override
    public synchronized void execute(final Runnable command) {
        try {

            taskQueue.add(new Runnable() {

                @Override
                public void run() {

                    try {
                        // Exceptions are logged rather than thrown, so the finally block always
                        // schedules the next task.
                        command.run();
                    } catch (Throwable t) {

                        Logger.error("Could not run this task", t);
                    } finally {

                        onTaskDone(BoundedSerialExecutor.this);
                    }
                }
            });

            // Only an idle executor starts the chain; otherwise the finishing task schedules this
            // one.
            if (null == activeTask) {

                scheduleNext();
            }

        } catch (IllegalStateException e) {

            Logger.error("could not add in queue", e);

        } catch (Throwable t) {

            Logger.error("Exception to add in queue", t);
        }
    }
}
