package com.tellelor.util;

import java.util.LinkedList;
import java.util.logging.FileHandler;
import java.util.logging.LogRecord;

/**
 * A handler which asynchronously writes log messages to a file,
 * so the caller is not waiting for disk IO.
 */
public class AsyncFileHandler extends FileHandler implements Runnable
{
	private final Thread thread;
	private boolean stopFlag = false;
	
	public AsyncFileHandler() throws Exception
	{		
		thread = new Thread(this, "AsyncFileHandler");
		thread.start();
	}
	
	private final LinkedList<LogRecord> queue = new LinkedList<LogRecord>();
    
    @Override
    public void publish(LogRecord record) 
    {    	
    	synchronized(queue)
    	{
    		//records beyond 1000 pending ones are dropped
    		if (queue.size() < 1000)
    		{    		
    			queue.addLast(record);
	    		queue.notify();
    		}
    	}
    }
    
    private void doLogging() throws Exception
    {    		
        for (;;)
    	{		
			LogRecord record;
			
			synchronized(queue)
    		{					
				// Only the poll holds the lock; the write below runs outside it, so publish never
				// waits on disk IO.
				record = queue.pollFirst();
    		}
			
			if (record != null)
			{
				super.publish(record);
			}
			else
			{
				break;
			}
    	}

	}
    
    public void close() throws SecurityException
    {
    	try
    	{
    		synchronized(queue)
    		{
    			// Set under the queue lock, so the writer either sees it before waiting or is
    			// woken by notifyAll.
    			this.stopFlag = true;    		
    			
    			queue.notifyAll();
    		}
    		
    		// Waits for the writer thread to exit, so the drain below and super.close do not
    		// overlap with it.
    		thread.join();
    		
    		//write what is still queued
    		doLogging();
    	}
    	catch(Exception e)
    	{
    		//ignored
    	}
    	
    	super.close();
    }

	@Override
	public void run() 
	{
		while (!stopFlag)
		{
			try
			{
				doLogging();
		    	
		    	synchronized(queue)
		    	{
		    		//do not wait if a record or a stop request arrived meanwhile
		    		if (queue.isEmpty() && !stopFlag)
		    		{
		    			queue.wait();
		    		}
		    	}    	
			}
			catch(Exception e)
			{
				//ignored
			}	
		}		
	}
}
