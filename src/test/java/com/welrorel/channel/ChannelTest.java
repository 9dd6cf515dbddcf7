/*
 * These tests check two things about a Channel and a ChannelEngine. A Channel runs posted work
 * only after start() and does it on a thread named after the channel. A ChannelEngine lets a
 * once-only task class run again after the previous instance has reported its stop to the engine.
 * Both tests wait with bounded latches or sleep-polling and never join the worker threads.
 */
package com.welrorel.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

    @Test
    public void runsTasksOnItsOwnThreadOnlyWhileStarted() throws Exception {
        Channel channel = new Channel("worker");
        CountDownLatch early = new CountDownLatch(1);
        // This task is posted before start(), and the last assertion expects it never to run.
        channel.post(early::countDown);

        assertTrue(channel.start());
        AtomicReference<String> thread = new AtomicReference<>();
        CountDownLatch ran = new CountDownLatch(1);
        channel.post(() -> { thread.set(Thread.currentThread().getName()); ran.countDown(); });

        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertEquals("worker", thread.get());
        // This 200 ms wait begins only after the started task has run, which gives a wrongly
        // queued early task time to show up.
        assertFalse("a task posted before start() is dropped", early.await(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void onceTaskOfAClassRunsAgainOnceTheLastHasStopped() throws Exception {
        // The engine is registered under a name, and every Sync instance below reports once() as
        // true.
        ChannelEngine engine = ChannelEngine.register("requirement");
        AtomicInteger runs = new AtomicInteger();
        class Sync extends ChannelTask {
            @Override
            public boolean once() {
                return true;
            }

            @Override
            public void run() {
                // The task reports its stop to the engine before counting. So by the time the poll
                // sees one run, the engine already knows the first Sync has ended, and the second
                // execute can run.
                appEngine.onStop(this);
                runs.incrementAndGet();
            }
        }
        engine.execute(new Sync());
        // Each of these loops polls for up to 100 × 20 ms, about 2 s, and stops early once the
        // count is reached.
        for (int i = 0; i < 100 && runs.get() < 1; i++) Thread.sleep(20);
        engine.execute(new Sync());
        for (int i = 0; i < 100 && runs.get() < 2; i++) Thread.sleep(20);
        assertEquals(2, runs.get());
    }
}
