/*
 * Checks that AsyncFileHandler has written every published record, in order, by the time close
 * returns. Each round loads a LogManager configuration that points the handler's pattern at a new
 * temporary file and uses SimpleFormatter. It then publishes 300 records, closes the handler and
 * compares the message lines read back.
 */
package com.tellelor.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsyncFileHandlerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@After
	public void restoreLogging() throws Exception
	{
		// Rereads the default configuration so later tests do not inherit the temporary file
		// setup.
		LogManager.getLogManager().readConfiguration();
	}
	
	@Test
	public void closeWritesEveryQueuedRecord() throws Exception
	{
		//records are lost only when close() wins a race, so try a few times
		for (int round = 0; round < 5; round++)
		{
			File file = new File(folder.getRoot(), "test" + round + ".log");
			// Backslashes in Windows paths are turned into slashes because properties parsing
			// treats a backslash as an escape.
			String config = 
					"com.tellelor.util.AsyncFileHandler.pattern=" + file.getPath().replace("\\", "/") + "\n" +
					"com.tellelor.util.AsyncFileHandler.formatter=java.util.logging.SimpleFormatter\n";
			LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(config.getBytes("UTF-8")));
			
			Handler handler = new AsyncFileHandler();
			List<String> expected = new ArrayList<String>();
			for (int i = 0; i < 300; i++)
			{
				expected.add("INFO: record " + i);
				handler.publish(new LogRecord(Level.INFO, "record " + i));
			}
			handler.close();
			
			List<String> written = new ArrayList<String>();
			// SimpleFormatter writes a date and source line above each "INFO: message" line, so
			// only the message lines are kept.
			for (String line : Files.readAllLines(file.toPath()))
			{
				if (line.startsWith("INFO: "))
				{
					written.add(line);
				}
			}
			assertEquals(expected, written);
		}
	}
}
