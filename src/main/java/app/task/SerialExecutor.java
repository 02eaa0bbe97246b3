package app.task;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import logging.Logger;

/**
 * SerialExecutor allows sequential execution of async tasks
 */
public class SerialExecutor implements Executor {

    /**
     * Holds wrapped tasks; guarded by this executor's monitor.
     */
    public final Queue<Runnable> taskQueue = new LinkedList<>();
    public final Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
    /**
     * A non-null activeTask means a task is in flight; it becomes null again when the queue is
     * empty or the pool rejects the task.
     */
    public Runnable activeTask;

    public SerialExecutor() {

    }

    public static void onTaskDone(final SerialExecutor serialExecutor) {

        serialExecutor.scheduleNext();
    }

    public final synchronized void scheduleNext() {

        try {
            // Takes the next task and starts it on the shared pool, so at most one queued task
            // runs at a time.
            if ((activeTask = taskQueue.poll()) != null) {

                executor.execute(activeTask);
            }
        } catch(RejectedExecutionException e) {

            Logger.error("add in queue back and try again", e);

            if(null != activeTask) {

                // A rejected task is put back at the tail, and the next execute call finds no
                // active task and schedules again.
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
                        // Failures are logged rather than thrown, so the finally block always
                        // moves the queue forward.
                        command.run();
                    } catch(Throwable t) {

                        Logger.error("Could not run this task", t);
                    } finally {

                        onTaskDone(SerialExecutor.this);
                    }
                }
            });

            // Starts the chain only when nothing is running; otherwise the running task's finally
            // block picks this one up.
            if(null == activeTask) {

                scheduleNext();
            }

        } catch(IllegalStateException e) {

            Logger.error("could not add in queue", e);

        } catch (Throwable t) {

            Logger.error("Exception to add in queue", t);
        }
    }
}
