/*
 * Runs app tasks on background threads in named groups through a singleton. Supervisor is a
 * single-thread executor that submits itself again and again. Each pass moves one newly added task
 * into its group's queue and records the group in the run order. It then takes the next group and
 * dispatches the head of that group's queue. GL tasks go to the GlWorker, and all other tasks go
 * to WorkerExecutor, which holds the group locked until the task ends. Static helpers post
 * MainThreadRunnables to the main looper.
 */
package ly.img.android.sdk.utils;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import ly.img.android.opengl.GlWorker;

public class ThreadUtils {
    /**
     * Computed once when the class loads.
     */
    public static final int CPU_CORE_COUNT = getNumberOfCores();
    private Supervisor supervisor;

    private static final Looper mainLooper;
    private static final Handler mainHandler;

    /**
     * Lazily created by getWorker and then shared by all callers.
     */
    private static ThreadUtils currentInstance;
    private static boolean isRunning = false;

    static {
        mainLooper = Looper.getMainLooper();
        mainHandler = new Handler(mainLooper);
    }

    private ThreadUtils() {
        supervisor = new Supervisor();
    }

    /**
     * With at most one thread and an unbounded queue, supervisor passes never overlap, so each
     * pass sees the queues in a consistent order.
     */
    private static class Supervisor extends ThreadPoolExecutor implements Runnable{
        private static final int corePoolSize = 0;
        private static final int maximumPoolSize = 1;
        private static final long keepAliveTime = 5;
        private static final TimeUnit unit = TimeUnit.SECONDS;

        /**
         * Tasks from addTask wait here until a supervisor pass files them into their group.
         */
        private final ConcurrentLinkedQueue<WorkerThreadRunnable> addTaskQueue = new ConcurrentLinkedQueue<>();
        private Lock groupExecuteQueueLock = new ReentrantLock();
        /**
         * Group ids in the order in which they get their next turn.
         */
        private final ConcurrentLinkedQueue<String> groupExecuteQueue = new ConcurrentLinkedQueue<>();
        /**
         * Groups whose task is running on WorkerExecutor. They are kept out of the run order until
         * afterExecute unlocks them.
         */
        private final HashSet<String> executeLockedGroups = new HashSet<>();
        /**
         * Pending tasks per group. The map is created on demand and its entries are kept once
         * created.
         */
        private final HashMap<String, Queue<WorkerThreadRunnable>> groupTasksQueue = new HashMap<>();

        private WorkerExecutor workerExecutor = new WorkerExecutor(this);
        /**
         * Stays null until createGlWorker is called. Until then, GL tasks taken from a group are
         * dropped.
         */
        private GlWorker glWorker = null;

        public Supervisor() {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>());
        }

        /**
         * Each added task schedules one supervisor pass, and each pass files one queued task, so
         * every added task gets filed.
         */
        public void addTask(WorkerThreadRunnable task) {
            if(task != null) {
                addTaskQueue.add(task);
                execute(this);
            }
        }

        /**
         * A group is queued at most once, and never while it is locked. Its later turn then comes
         * from unlockQueueGroup.
         */
        private void arrangeGroupOrder(String groupId) {
            groupExecuteQueueLock.lock();
            if(!executeLockedGroups.contains(groupId)  && !groupExecuteQueue.contains(groupId)) {
                groupExecuteQueue.add(groupId);
            }
            groupExecuteQueueLock.unlock();
        }

        /**
         * Adds the group to the run order even if its queue is empty. A pass that then finds
         * nothing to run simply schedules no further pass.
         */
        private void unlockQueueGroup(String groupId) {
            groupExecuteQueueLock.lock();
            executeLockedGroups.remove(groupId);
            groupExecuteQueue.add(groupId);
            groupExecuteQueueLock.unlock();

            execute(this);
        }

        /**
         * The HashMap is read and filled only under the lock.
         */
        private Queue<WorkerThreadRunnable> getQueue(String groupId) {
            groupExecuteQueueLock.lock();
            Queue<WorkerThreadRunnable> queue = groupTasksQueue.get(groupId);
            if(queue == null) {
                queue = new ConcurrentLinkedQueue<>();
                groupTasksQueue.put(groupId, queue);
            }
            groupExecuteQueueLock.unlock();
            return queue;
        }

        @WorkerThread
        @Override
        public void run() {
            WorkerThreadRunnable runnable = addTaskQueue.poll();
            if(runnable != null){
                Queue<WorkerThreadRunnable>  queue = getQueue(runnable.groupId);
                arrangeGroupOrder(runnable.groupId);
                // A replace task first clears its group's pending tasks. For example, if tasks A
                // and B wait in a group while an earlier task of that group runs, adding replace
                // task C leaves only C queued.
                if(runnable.doReplaceTask()) {
                    if(queue.size() > 0) {
                        queue.clear();
                    }
                    queue.add(runnable);
                } else {
                    queue.add(runnable);
                }
            }

            groupExecuteQueueLock.lock();
            // One group is served per pass, which lets groups take turns.
            String currentGroupId = groupExecuteQueue.poll();
            groupExecuteQueueLock.unlock();

            Queue<WorkerThreadRunnable> currentGroupQueue = null;

            if(currentGroupId != null) {
                currentGroupQueue = getQueue(currentGroupId);
            }

            WorkerThreadRunnable executeRunnable = null;

            if(currentGroupQueue != null){
                executeRunnable = currentGroupQueue.poll();
            }

            if(executeRunnable != null) {
                // GL tasks do not lock their group, so the next pass can hand on the group's
                // following task straight away.
                if(executeRunnable instanceof GlThreadRunnable) {
                    if (glWorker != null) {
                        glWorker.execute(executeRunnable);
                    }
                } else {
                    // The lock has to be set before the task is handed on, so no later pass can
                    // start a second task of the same group.
                    groupExecuteQueueLock.lock();
                    executeLockedGroups.add(currentGroupId);
                    groupExecuteQueueLock.unlock();
                    workerExecutor.execute(executeRunnable);
                }
                // Another pass is scheduled only after something was dispatched, which keeps
                // draining the queues until a pass finds no task.
                execute(this);
            }
        }
    }

    /**
     * A single thread with an unbounded queue, so all non-GL tasks run one after another in the
     * order they were dispatched.
     */
    private static class WorkerExecutor extends ThreadPoolExecutor {
        private static final int corePoolSize = 0;
        private static final int maximumPoolSize = 1;
        private static final long keepAliveTime = 5;
        private static final TimeUnit unit = TimeUnit.SECONDS;

        private Supervisor supervisor;

        public WorkerExecutor(Supervisor supervisor) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>());
            this.supervisor = supervisor;
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            // Every task handed here comes from Supervisor.run as a WorkerThreadRunnable, so the
            // cast holds. Unlocking puts the group back in the run order and schedules a pass.
            supervisor.unlockQueueGroup(((WorkerThreadRunnable) r).groupId);
        }
    }

    public synchronized void createGlWorker() {
        // Replaces any earlier GlWorker, and initGlWorker must follow before it is used.
        supervisor.glWorker = new GlWorker();
    }

    public synchronized void initGlWorker(EGL10 egl10, EGLContext sharedContext, EGLDisplay display, EGLConfig config, int version) {
        if(supervisor.glWorker != null) {
            supervisor.glWorker.init(egl10, sharedContext, display, config, version);
        }
    }

    public synchronized void releaseGlWorker() {
        supervisor.glWorker.kill();
    }


    public static boolean isRunning() {
        return isRunning;
    }

    @NonNull
    public static synchronized ThreadUtils getWorker() {
        // The synchronized getter makes sure concurrent first callers share one instance.
        if (currentInstance == null) {
            currentInstance = new ThreadUtils();
        }

        return currentInstance;
    }

    @Override
    protected void finalize() throws Throwable {
        // The supervisor's thread pool is stopped when the singleton is finalized.
        supervisor.shutdown();
        super.finalize();
    }

    @AnyThread
    public static void postToMainThread(@NonNull MainThreadRunnable r) {
        mainHandler.post(r);
    }

    public static void runOnMainThread(@NonNull MainThreadRunnable r) {
        // Runs inline on the UI thread and is posted otherwise, so on the UI thread the call
        // finishes before it returns.
        if (thisIsUiThread()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public static boolean thisIsUiThread() {
        return Looper.myLooper() == mainLooper;
    }

    public void addTask(@NonNull WorkerThreadRunnable runnable) {
        supervisor.addTask(runnable);
    }

    private static int getNumberOfCores() {
        // From API 17 the runtime count is used. Older versions count the sysfs entries named cpu
        // followed by digits, e.g. cpu0 to cpu3 gives 4, while cpufreq does not match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            try {
                File dir = new File("/sys/devices/system/cpu/");
                File[] files = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return Pattern.matches("cpu[0-9]+", pathname.getName());
                    }
                });
                return files.length;
            } catch (Exception e) {
                // Any failure while listing, including a null directory listing, counts as one
                // core.
                return 1;
            }
        }
    }

    /**
     * Each GL task in its group stays queued and runs in turn.
     */
    public abstract static class SequenzeGlThreadRunnable extends GlThreadRunnable {
        public SequenzeGlThreadRunnable(@NonNull String groupId) {
            super(groupId);
        }

        @Override
        public boolean doReplaceTask() {
            return false;
        }
    }

    /**
     * A new GL task drops the pending GL tasks of its group.
     */
    public abstract static class ReplaceGlThreadRunnable extends GlThreadRunnable {
        public ReplaceGlThreadRunnable(@NonNull String groupId) {
            super(groupId);
        }

        @Override
        public boolean doReplaceTask() {
            return true;
        }
    }

    /**
     * Worker tasks in the same group all run, one at a time, in the order they were added.
     */
    public abstract static class SequencedThreadRunnable extends WorkerThreadRunnable {
        public SequencedThreadRunnable(@NonNull String groupId) {
            super(groupId);
        }

        @Override
        public boolean doReplaceTask() {
            return false;
        }
    }

    /**
     * Only the newest pending task of a group survives, while one that is already running is not
     * stopped.
     */
    public abstract static class ReplaceThreadRunnable extends WorkerThreadRunnable {
        public ReplaceThreadRunnable(@NonNull String groupId) {
            super(groupId);
        }

        @Override
        public boolean doReplaceTask() {
            return true;
        }
    }

    private abstract static class GlThreadRunnable extends WorkerThreadRunnable {
        public GlThreadRunnable(@NonNull String groupId) {
            super(groupId);
        }
        public abstract void onTaskRejected();
    }

    private abstract static class WorkerThreadRunnable extends Task {
        @NonNull
        private String groupId;

        public WorkerThreadRunnable(@NonNull String groupId) {
            this.groupId = groupId;
        }

        @Override
        @WorkerThread
        public abstract void run();

        @WorkerThread
        protected void runOnUi(MainThreadRunnable mainThreadRunnable) {
            postToMainThread(mainThreadRunnable);
        }

        /**
         * Returns false when the sleep is interrupted, and the catch clears the thread's interrupt
         * flag.
         */
        protected boolean sleep(int milies) {
            try {
                Thread.sleep(milies);
            } catch (InterruptedException e) {
                return false;
            }
            return true;
        }

        public abstract boolean doReplaceTask();

        /**
         * Two tasks are equal when they have the same class and group id, and hashCode uses only
         * the group id to match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            WorkerThreadRunnable that = (WorkerThreadRunnable) o;

            return groupId.equals(that.groupId);
        }

        @Override
        public int hashCode() {
            return groupId.hashCode();
        }
    }


    /**
     * Base type for work posted to the main looper through postToMainThread or runOnMainThread.
     */
    public static abstract class MainThreadRunnable extends Task {
        @Override
        @MainThread
        public abstract void run();
    }

    // Hidden class for worker and main thread work.
    private static abstract class Task implements Runnable {
    }

}
