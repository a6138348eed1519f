import java.util.logging.LogManager;
import java.util.logging.Logger;

import com.tellelor.thread.AbstractThread;
import com.tellelor.thread.ThreadListener;

/**
 * Example: a thread logging a line at each work through the
 * <code>AsyncFileHandler</code> set in example/logging.properties.
 */
public class Example extends AbstractThread
{
	private static final Logger LOG = Logger.getLogger(Example.class.getName());
	
	private int count = 0;
	
	@Override
	public void work() throws Exception
	{
		LOG.info("work " + (++count));
		Thread.sleep(100);
	}
	
	public static void main(String[] args) throws Exception
	{
		Example example = new Example();
		example.addThreadListener(new ThreadListener()
		{
			public void started()
			{
				System.out.println("started");
			}
			
			public void finished()
			{
				System.out.println("finished");
			}
			
			public void destroyed()
			{
				System.out.println("destroyed");
			}
		});
		
		example.start();
		// work sleeps 100 ms, so about ten lines get logged in this one second.
		Thread.sleep(1000);
		example.stop();
		
		//the handler's thread is not a daemon: closing it lets the JVM end
		String file = LogManager.getLogManager().getProperty("com.tellelor.util.AsyncFileHandler.pattern");
		// The pattern is read first because reset also clears the loaded properties.
		LogManager.getLogManager().reset();
		System.out.println("logged to " + file);
	}
}
