/*
 * Checks ThreadUtils scheduling under Robolectric, whose main looper holds posted work until idle
 * is called. The task helpers record names, and some record the running thread too, into one
 * shared list, so a test reads names at even indexes and threads at odd ones. Latches let the test
 * wait for worker threads before it checks order, which thread ran each task, and which tasks were
 * dropped.
 */
package ly.img.android.sdk.utils;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {
    /**
     * Copy-on-write because worker threads add while the test thread reads.
     */
    private final List<Object> ran = new CopyOnWriteArrayList<>();

    /** A task of group "s" that records its name and thread, then counts down done. */
    private ThreadUtils.SequencedThreadRunnable sequenced(final String name, final CountDownLatch done) {
        return new ThreadUtils.SequencedThreadRunnable("s") {
            @Override
            public void run() {
                ran.add(name);
                ran.add(Thread.currentThread());
                done.countDown();
            }
        };
    }

    /**
     * Blocks up to five seconds on waitFor before recording, which lets a test keep the group
     * busy.
     */
    private ThreadUtils.ReplaceThreadRunnable replace(final String name, final CountDownLatch waitFor, final CountDownLatch done) {
        return new ThreadUtils.ReplaceThreadRunnable("r") {
            @Override
            public void run() {
                try {
                    waitFor.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                ran.add(name);
                done.countDown();
            }
        };
    }

    private ThreadUtils.SequenzeGlThreadRunnable gl(final String name, final CountDownLatch done) {
        return new ThreadUtils.SequenzeGlThreadRunnable("gl") {
            @Override
            public void run() {
                ran.add(name);
                ran.add(Thread.currentThread());
                done.countDown();
            }

            // Left empty, so a rejected GL task records nothing and its latch never counts down.
            @Override
            public void onTaskRejected() {
            }
        };
    }

    @Test
    public void workerTaskHandsItsResultToTheMainThread() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        ThreadUtils.getWorker().addTask(new ThreadUtils.SequencedThreadRunnable("job") {
            @Override
            public void run() {
                ran.add(Thread.currentThread());
                ThreadUtils.postToMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        ran.add(Thread.currentThread());
                    }
                });
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The posted runnable waits in the main looper until idle below, so only the worker's
        // thread is recorded so far.
        assertEquals(1, ran.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(Thread.currentThread(), ran.get(0));
        assertEquals(Thread.currentThread(), ran.get(1));
    }

    @Test
    public void sequencedGroupRunsInOrderOffTheMainThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(3);
        for (String name : new String[]{"a", "b", "c"}) {
            ThreadUtils.getWorker().addTask(sequenced(name, done));
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Each task records its name and then its thread, so the names sit at 0, 2 and 4.
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(ran.get(0), ran.get(2), ran.get(4)));
        assertNotEquals(Thread.currentThread(), ran.get(1));
    }

    @Test
    public void replaceTaskDropsTheWaitingTasksOfItsGroup() throws InterruptedException {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch noWait = new CountDownLatch(0);
        CountDownLatch done = new CountDownLatch(2);
        // running holds group r until release, so older and newer wait; the expected list shows
        // older dropped once newer arrives.
        ThreadUtils.getWorker().addTask(replace("running", release, done));
        ThreadUtils.getWorker().addTask(replace("older", noWait, done));
        ThreadUtils.getWorker().addTask(replace("newer", noWait, done));
        // Gives the supervisor time to file both before the running task ends.
        Thread.sleep(500);
        release.countDown();

        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("running", "newer"), ran);
    }

    @Test
    public void glTaskIsDroppedWithoutGlWorkerAndRunsOnItAfterCreate() throws InterruptedException {
        CountDownLatch workerDone = new CountDownLatch(1);
        // Given before any GL worker exists, so the test expects it to be dropped and never counts
        // down its own latch.
        ThreadUtils.getWorker().addTask(gl("dropped", new CountDownLatch(1)));
        ThreadUtils.getWorker().addTask(sequenced("worker", workerDone));
        assertTrue(workerDone.await(5, TimeUnit.SECONDS));

        ThreadUtils.getWorker().createGlWorker();
        CountDownLatch glDone = new CountDownLatch(1);
        ThreadUtils.getWorker().addTask(gl("gl", glDone));
        assertTrue(glDone.await(5, TimeUnit.SECONDS));

        // dropped recorded nothing, so the worker task's entries start the list at 0 and 1.
        assertEquals(Arrays.asList("worker", "gl"), Arrays.asList(ran.get(0), ran.get(2)));
        // The GL task ran on a thread other than the worker task's.
        assertNotEquals(ran.get(1), ran.get(3));
        assertNotEquals(Thread.currentThread(), ran.get(3));
    }

    @Test
    public void mainThreadRunnablesRunOnTheMainThread() {
        // runOnMainThread runs at once because the test already runs on the main thread, while
        // postToMainThread waits for idle.
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                ran.add("now");
            }
        });
        ThreadUtils.postToMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                ran.add("posted");
            }
        });
        assertEquals(Collections.singletonList("now"), ran);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("now", "posted"), ran);
    }
}
