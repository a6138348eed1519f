package com.tellelor.thread;

/**
 * Listener of an <code>AbstractThread</code>, told when the thread
 * starts, when it finishes and when it is forced to stop.
 */
public interface ThreadListener
{
	/**
	 * When the thread started, before the first <code>work</code>.
	 */
	void started();
	
	/**
	 * When the thread finished by itself or after <code>stop</code>.
	 */
	void finished();
	
	/**
	 * When the thread was forced to stop by <code>destroy</code>.
	 */
	void destroyed();
}
