/*
 * Tests AbstractThread through small subclasses. After start, work is expected to be called again
 * and again until stop. Listeners get their events in order, and an exception from work ends the
 * thread and is kept. Destroy is expected to end a loop that never checks shouldStopNow. A thread
 * started inside another thread's work can find that outer thread with getThreadStackValue.
 * Latches make each test wait for the worker thread before it asserts, and timeouts turn a hang
 * into a failure.
 */
package com.tellelor.thread;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AbstractThreadTest
{
	/**
	 * Listener keeping the names of the events it gets, in order.
	 */
	static class RecordingListener implements ThreadListener
	{
		/**
		 * Worker-thread callbacks write this list while the test thread reads it, so every access
		 * goes through the synchronized methods.
		 */
		final List<String> events = new ArrayList<String>();
		final CountDownLatch finished = new CountDownLatch(1);
		
		public synchronized void started()
		{
			events.add("started");
		}
		
		public synchronized void finished()
		{
			events.add("finished");
			finished.countDown();
		}
		
		public synchronized void destroyed()
		{
			events.add("destroyed");
		}
		
		/**
		 * Returns a copy taken under the lock, so the assertions compare a fixed snapshot and not
		 * a list the worker may still be changing.
		 */
		synchronized List<String> events()
		{
			return new ArrayList<String>(events);
		}
	}
	
	/**
	 * Busy loop never looking at <code>shouldStopNow</code>.
	 */
	static class Busy extends AbstractThread
	{
		/**
		 * Counted down only once work has entered the endless loop, so destroy is always called on
		 * a thread that is already busy.
		 */
		final CountDownLatch working = new CountDownLatch(1);
		
		@Override
		public void work()
		{
			working.countDown();
			for (;;)
			{
			}
		}
	}
	
	static class Outer extends AbstractThread
	{
		final Inner inner = new Inner();
		
		@Override
		public void work()
		{
			// Inner is started from inside Outer's work, which gives getThreadStackValue an
			// enclosing thread to find.
			inner.start();
			turnOnStopFlag();
		}
	}
	
	static class Inner extends AbstractThread
	{
		final CountDownLatch done = new CountDownLatch(1);
		/**
		 * These fields are written on Inner's worker thread and read by the test thread after the
		 * done latch opens, hence volatile.
		 */
		volatile Outer parent;
		volatile Busy notParent;
		
		@Override
		public void work()
		{
			parent = getThreadStackValue(Outer.class);
			notParent = getThreadStackValue(Busy.class);
			turnOnStopFlag();
			done.countDown();
		}
	}
	
	@Test
	public void workRepeatsUntilStopAndListenersAreTold() throws Exception
	{
		final AtomicInteger calls = new AtomicInteger();
		// A count of 3 shows that work ran at least three times before stop.
		final CountDownLatch repeated = new CountDownLatch(3);
		AbstractThread thread = new AbstractThread()
		{
			@Override
			public void work() throws Exception
			{
				calls.incrementAndGet();
				repeated.countDown();
				Thread.sleep(10);
			}
		};
		RecordingListener listener = new RecordingListener();
		RecordingListener removed = new RecordingListener();
		thread.addThreadListener(listener);
		thread.addThreadListener(removed);
		thread.removeThreadListener(removed);
		
		thread.start();
		assertTrue(repeated.await(5, TimeUnit.SECONDS));
		thread.stop();
		
		assertFalse(thread.isRunning());
		// Reading the call count, waiting 100 ms and reading it again shows that no work call
		// happens after stop returns.
		int afterStop = calls.get();
		Thread.sleep(100);
		assertEquals(afterStop, calls.get());
		// Only started and finished are expected, with no destroyed, because the thread ended
		// through stop.
		assertEquals(Arrays.asList("started", "finished"), listener.events());
		assertEquals(Arrays.asList(), removed.events());
	}
	
	@Test(timeout = 30000)
	public void stopRightAfterStartIsNotLost() throws Exception
	{
		AbstractThread thread = new AbstractThread()
		{
			@Override
			public void work() throws Exception
			{
				Thread.sleep(10);
			}
		};
		
		//the worker thread has seldom begun when stop() comes: try a few times
		for (int i = 0; i < 5; i++)
		{
			// Stop usually arrives before the worker has begun, so isRunning must still read false
			// afterwards; the same object is also restarted on each pass.
			thread.start();
			thread.stop();
			
			assertFalse(thread.isRunning());
		}
	}
	
	@Test(timeout = 30000)
	public void stopEndsALoopOnShouldStopNow() throws Exception
	{
		AbstractThread thread = new AbstractThread()
		{
			@Override
			public void work()
			{
			}
		};
		
		// Empty work spins without sleeping, yet stop must still end the loop within the timeout.
		thread.start();
		Thread.sleep(1000);
		thread.stop();
		
		assertFalse(thread.isRunning());
	}
	
	@Test
	public void workThrowingEndsTheThread() throws Exception
	{
		final Exception failure = new Exception("failure");
		AbstractThread thread = new AbstractThread()
		{
			@Override
			public void work() throws Exception
			{
				throw failure;
			}
		};
		RecordingListener listener = new RecordingListener();
		thread.addThreadListener(listener);
		
		thread.start();
		
		// A throwing work gives no other signal, so the test waits for finished; the very same
		// exception instance must then be returned.
		assertTrue(listener.finished.await(5, TimeUnit.SECONDS));
		assertSame(failure, thread.getException());
		assertFalse(thread.isRunning());
	}
	
	@Test
	public void destroyStopsABusyThread() throws Exception
	{
		Busy thread = new Busy();
		RecordingListener listener = new RecordingListener();
		thread.addThreadListener(listener);
		thread.start();
		assertTrue(thread.working.await(5, TimeUnit.SECONDS));
		
		thread.destroy();
		
		// This is checked as soon as destroy returns, without waiting.
		assertTrue(listener.events().contains("destroyed"));
		assertFalse(thread.isRunning());
	}
	
	@Test
	public void nestedThreadFindsItsParent() throws Exception
	{
		Outer outer = new Outer();
		outer.start();
		
		assertTrue(outer.inner.done.await(5, TimeUnit.SECONDS));
		assertSame(outer, outer.inner.parent);
		assertNull(outer.inner.notParent);
	}
}
