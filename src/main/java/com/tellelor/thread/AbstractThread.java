package com.tellelor.thread;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract base class implementation of thread. This is a convenience
 * implementation. The actual work done by the thread is specied in the
 * <code>work</code> method. While the thread is running the method
 * <code>shouldStopNow</code> can be called to check if the thread should
 * stop, for example in a loop inside the <code>work</code> method.
 */
public abstract class AbstractThread implements Runnable
{
	///timeout when waiting a thread to stop.
	public static final int WAIT_TIMEOUT = 120 * 1000;	//2 minutes
	
	protected Thread nativeThread;
	
	protected volatile boolean stopFlag = false;
	
	/**
	 * Whether this thread is running.
	 */
	protected boolean running = false;
	
	protected Exception exception;

	private List<AbstractThread> parentThreadStack;
	
	public AbstractThread()
	{		
	}
	
	/**
	 * Starts this thread. If the thread is already running, this
	 * method <b>forces</b> the thread to stop before starting again.
	 */
	public void start()
	{
		if (this.isRunning())
		{
			this.destroy();
		}
		
		// Captured on the calling thread, so the new thread inherits the caller's stack; it is
		// null when the caller is not an AbstractThread.
		parentThreadStack = getThreadStack();
		//before the thread runs, so a stop request right after start is kept
		stopFlag = false;
		nativeThread = new Thread(this, this.getClass().toString());
		nativeThread.start();
	}
	
	/**
	 * Destroying this thread. This method <b>forces</b> the thread to stop.
	 * After that, this thread can be started again 
	 * (the <code>start</code> method).
	 */
	public void destroy()
	{		
		Thread tempThread = nativeThread;		
		if (tempThread != null)
		{
			/*
			 * Interrupt, because when sleeping sleep throws it out of sleep.
			 */
			tempThread.interrupt();
			
			this.turnOnStopFlag();
			
			//and wake up, because while waiting throws it out of wait.
			this.notifyAllRelatedThread();
			
			//give the thread 5 seconds to stop by itself.
			this.join(5000);				
						
			// Forcing happens only if the thread ignored the interrupt, the stop flag and the
			// wake-up for 5000 ms.
			if (this.isRunning())
			{				
				tempThread.stop();				
				// Cleared so a later join returns at once and start creates a fresh thread.
				nativeThread = null; 
				
				try
				{
					threadDestroyed();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}			
		}
	}

	/**
	 * When this thread force stopped.
	 * @throws Exception 
	 */
	public void threadDestroyed() throws Exception
	{		
		// Resets the same state as threadFinished, so the object can be started again after a
		// forced stop.
		running = false;
		stopFlag = false;		
		this.notifyAllRelatedThread();
		
		this.fireDestroyed();
	}
	
	/**
	 * Stop this thread. Waiting <code>AbstractThread.WAIT_TIMEOUT</code> 
	 * miliseconds for the thread to stop. If the timeout elapsed, throws 
	 * an exception, saying that the timeout elapsed. For a forceful stop 
	 * (forcefully stopping the thread) call the <code>destroy</code> method.   
	 * @throws Exception
	 */
	public void stop() throws Exception
	{
		this.turnOnStopFlag();
		
		//and wake up, because while waiting throws it out of wait.
		this.notifyAllRelatedThread();
		
		// Waits up to WAIT_TIMEOUT (120000 ms); on timeout the stop flag stays set.
		this.join(WAIT_TIMEOUT);
		
		if (this.isRunning())
		{			
			throw new Exception(
					"Waiting thread to stop is timed out (" +
					WAIT_TIMEOUT + " miliseconds)");
		}
	}
	
	public boolean shouldStopNow()
	{
		return stopFlag;
	}
	
	public void turnOnStopFlag()
	{
		stopFlag = true;
	}
	
	
	public boolean isRunning() 
	{
		return running;
	}
	
	public void run() 
	{
		try
		{
			/*
			 * Save the stack of all parent threads 
			 */
			LinkedList<AbstractThread> threadStackList = new LinkedList<AbstractThread>();
			if (this.parentThreadStack != null)
			{
				threadStackList.addAll(this.parentThreadStack);
			}
			// Newest first: if thread A starts B, B sees [B, A], so lookups find the innermost
			// match.
			threadStackList.addFirst(this);		
			threadStack.set(threadStackList);		
			
			try
			{
				threadStarted();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// A failing threadStarted skips all work, but threadFinished still runs.
				return;
			}
			
			// work is called repeatedly until the stop flag is set, so it should return or check
			// shouldStopNow regularly.
			while (!shouldStopNow()) 
			{	
				this.workStarted();
				
				try
				{					
					work();
				} 
				catch (Exception e) 
				{					
					e.printStackTrace();
					// The exception is kept for getException and ends the loop; threadFinished
					// still runs from the finally below.
					workErrorOccurred(e);
					break;
				} 
				finally 
				{
					this.workFinished();
				}
			}
		}
		finally
		{
			try
			{
				threadFinished();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		//help GC
		nativeThread = null;
	}
	
	public void threadStarted() throws Exception
	{
		// running becomes true only here on the new thread, so isRunning can still be false just
		// after start returns.
		running = true;
		
		this.fireStarted();
	}
	
	public void threadFinished() throws Exception
	{
		stopFlag = false;
		running = false;
		this.notifyAllRelatedThread();
		
		this.fireFinished();
	}
	
	public void workErrorOccurred(Exception e)
	{
		exception = e;		
	}
	
	public void workStarted() 
	{
		
	}
	
	public void workFinished() 
	{
		
	}
	
	public Exception getException()
	{
		return exception;
	}
	
	/**
	 * Wait when this thread stops. The <code>notifyAllRelatedThread</code> method 
	 * should be called after the <code>isRunning</code> returns false.
	 */
	public void join(long millis)
	{
		// Read once because run and destroy set the field to null; with no thread this returns at
		// once.
		Thread tempThread = nativeThread;
		
		if (tempThread != null)
		{
			try
			{
				tempThread.join(millis);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * After the <code>isRunning</code> returns false, notify all threads
	 * related to this thread (waiting for this thread to stop in <code>wait</code>
	 * the <code>join</code> method) They should test if this thread is running
	 * again.
	 */
	public void notifyAllRelatedThread()
	{
		synchronized(this)
		{
			notifyAll();
		}		
	}
	
	/**
	 * The work to be done be this thread.
	 * @throws Exception any exception occured during work.
	 */
	public abstract void work() throws Exception;
	
	
	//static methods -------------------------------------------------------
	private static final ThreadLocal<List<AbstractThread>> threadStack = new ThreadLocal<List<AbstractThread>>();
	
	public static List<AbstractThread> getThreadStack()
	{
		return threadStack.get();
	}
	
	public static <T extends AbstractThread> T getThreadStackValue(Class<T> clazz)
	{
		// Returns the innermost entry whose class is clazz or a subclass, or null outside an
		// AbstractThread or with no match.
		List<AbstractThread> list = AbstractThread.getThreadStack();
		if (list != null)
		{
			for (AbstractThread at : list)
			{
				if (clazz.isAssignableFrom(at.getClass()))
				{
					return (T)at;
				}
			}
		}
		
		return null;
	}
	
	
	
	//listeners implementation ----------------------------------------------	
	transient List<ThreadListener> threadListeners = new ArrayList<ThreadListener>(); 
	
    public synchronized void addThreadListener(ThreadListener l) 
    {    	
    	threadListeners.add(l);
    }

    public synchronized void removeThreadListener(ThreadListener l) 
    {    	
    	threadListeners.remove(l);
    }
    
    
    
    protected void fireStarted() 
    {
        if (threadListeners != null) 
        {        	
            for (ThreadListener l : threadListeners) 
            {
            	l.started();
            }
        }
    }
    

    protected void fireFinished() 
    {
        if (threadListeners != null) 
        {        	
            for (ThreadListener l : threadListeners) 
            {
            	l.finished();
            }
        }
    }

    protected void fireDestroyed() 
    {
        if (threadListeners != null) 
        {        	
            for (ThreadListener l : threadListeners) 
            {
            	l.destroyed();
            }
        }
    }
    
    
}
