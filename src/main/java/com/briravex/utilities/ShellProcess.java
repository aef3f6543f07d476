package com.briravex.utilities;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**************************************************************************
 * This class declares ties with a shell and allows running shell commands.
 * Connection is alive until disconnect() is called.
 * It has a public class ShellProcessExecutor that allows the call of execute()
 * to run commands.
 * A shell process can return only one set of output data in synchronous mode.
 * Anyway, you can execute several commands in one execute() call.
 * 
 */
public class ShellProcess
{
	public enum RootMode
	{
		ROOT_NOT_NEEDED, ROOT_PREFERRED, ROOT_REQUIRED;
	}
	
	private static final int STDOUT = 0, STDERR = 1;
	/**
	 * STDOUT and STDERR are array indices (0 and 1). Adding 1 turns them into the shell file
	 * descriptors, giving "echo ... >&1" and "echo ... >&2".
	 */
	private static final String SU_COMMAND = "su", SH_COMMAND = "sh", GET_UID_COMMAND = "id",
			COMMANDS_SEPARATOR = ";\n", ECHO_USING_STDOUT = "echo \"%s\" " + " >&" + (STDOUT + 1),
			ECHO_USING_STDERR = "echo \"%s\" " + " >&" + (STDERR + 1);
	
	private final RootMode iRootMode;
	private boolean iRoot, iRunning, iConnected;
	private Process iProcess;
	private OutputStream iInputStream;
	private ShellOutputReaderThread[] iOutputReaderThreads;
    private String iStartBlock, iEndBlock;
    private SecureRandom iSecureRandom;
    private final Object iReadSyncObject, iRunSyncObject;
    
    /**************************************************************************
	 * <p>Creates a new shell process with the given root mode.</p>
	 * 
	 * @param context The context.<br>
	 * @param rootMode The root mode.<br>
	 * 
	 */
    public ShellProcess(Context context, RootMode rootMode) {
    	iProcess = null;
        iInputStream = null;
        // Indexed by STDOUT and STDERR. The readers are created in connect(boolean) and set back
        // to null by disconnect().
        iOutputReaderThreads = new ShellOutputReaderThread[2];
        iRootMode = rootMode;
    	iSecureRandom = null;
        iRoot = false; iRunning = iConnected = false;
	    iReadSyncObject = new Object();
	    iRunSyncObject = new Object();
        LogUtilities.show(this, "Class created");
    }
    
    /**************************************************************************
	 * <p>Tries to write commands to the shell input stream.</p>
	 * 
	 * @param commands The commands to write.<br>
	 *  
	 */
    private void _execute(List<String> commands) throws Exception {
    	for (String command : commands) {
	    	LogUtilities.show(this, "Executing shell command: " + command);
    		// Each command ends with ";\n" and is flushed at once, so the shell reads and runs it
    		// without waiting for more input.
    		iInputStream.write(StringUtilities.getBytes(command + COMMANDS_SEPARATOR));
    		iInputStream.flush();
    	}
    }
    
    /**************************************************************************
	 * <p>This method clears the internal data output buffers from the shell.</p>
	 * <p>You shouldn't call this method unless you need a special data
	 * output mngmnt.</p>
	 * 
	 */
    private void clear() {
		if (iOutputReaderThreads[STDOUT] != null) iOutputReaderThreads[STDOUT].clear();
		if (iOutputReaderThreads[STDERR] != null) iOutputReaderThreads[STDERR].clear();
    }
    
    /**************************************************************************
	 * <p>Tries to connect to shell and initialize it.
	 * After that, you can start running commands.</p>
	 * 
	 * @return true if the connection is now OK, false otherwise.
	 * 
	 */
    private boolean connect(boolean root) {
    	boolean result = false;
    	try {
			iProcess = Runtime.getRuntime().exec(root ? SU_COMMAND : SH_COMMAND);
			iInputStream = iProcess.getOutputStream();
			iOutputReaderThreads[STDOUT] = new ShellOutputReaderThread(iProcess.getInputStream(), "STDOUT");
			iOutputReaderThreads[STDOUT].start();
			iOutputReaderThreads[STDERR] = new ShellOutputReaderThread(iProcess.getErrorStream(), "STDERR");
			iOutputReaderThreads[STDERR].start();
			// The readers must already be running here, because this check executes "id" through
			// execute(). Only output containing "uid=0" counts as root.
			if (root && ! gotRootPermissions()) throw new Exception("Root access rejected by user or device isn't rooted");
			result = true;
		} catch (Exception e) {
			LogUtilities.show(this, e);
			// Tears down the half-started process and readers. This works only because the public
			// connect() set iConnected beforehand.
			disconnect();
		}
		return(result);
    }
    
    /**************************************************************************
	 * <p>Allows execution of several shell commands. Any of executed commands can write to stdout
	 * or stderr during it's execution but once all the commands have been executed, this method
	 * retrieves all output writen. </p>
	 * <p>This method blocks until command execution ends or a shell stream closing is detected.</p>
	 * <p>After the command has been executed, output will be available in 'stdout' and 'stderr'
	 * variables.</p>
	 * <p>This method can only support execution of one command at a time.</p>
	 * 
	 * @param commands A list of strings containings the commands to execute.<br>
	 * @param stdout Will receive the standard output returned by the shell.<br>
	 * @param stderr Will receive the error output returned by the shell.<br>
	 * @return true if the execution is ok, false otherwise.<br>
	 *  
	 */
    private boolean execute(List<String> commands, StringBuffer stdout, StringBuffer stderr) {
    	boolean result = false;
    	if (isConnected()) {
    		result = true;
	    	// A null or empty list counts as success and leaves the caller's buffers untouched.
	    	if (commands != null && commands.size() > 0) {
	    		try {
	    			if (setLock()) {
	    				result = false; clear();
	    				// Created on the first run and reused for later runs.
	    				if (iSecureRandom == null) iSecureRandom = SecureRandom.getInstance("SHA1PRNG");
	    				// A fresh random tag per run keeps the markers unlike real output and
	    				// unlike the markers of an earlier run, e.g. "<begin>123456789</begin>"
	    				// and "<end>123456789</end>".
	    				String random = String.format("%d%d%d", Math.abs(iSecureRandom.nextInt()), Math.abs(iSecureRandom.nextInt()), Math.abs(iSecureRandom.nextInt()));
	    				iStartBlock = String.format("<begin>%s</begin>", random);
	    				iEndBlock = String.format("<end>%s</end>", random);
	    				LogUtilities.show(this, "Starting commands execution");
	    				// Both markers are echoed to stdout (>&1) and stderr (>&2) around the
	    				// commands, so each reader can find where this run's output begins and
	    				// ends.
	    				_execute(StringUtilities.getList(new String[] {String.format(ECHO_USING_STDOUT, iStartBlock), String.format(ECHO_USING_STDERR, iStartBlock)}));
	    				_execute(commands); 
	    				_execute(StringUtilities.getList(new String[] {String.format(ECHO_USING_STDOUT, iEndBlock), String.format(ECHO_USING_STDERR, iEndBlock)}));
	    				LogUtilities.show(this, "Waiting for command execution results");
						// commandStarted() is called while holding iReadSyncObject, and
						// onDataAvailableFromStream() needs the same monitor. No reader can send
						// its notify before wait() releases the monitor, so the wake-up is never
						// lost.
						synchronized(iReadSyncObject) {
							iOutputReaderThreads[STDOUT].commandStarted();
							iOutputReaderThreads[STDERR].commandStarted();
							iReadSyncObject.wait();
							StringBufferUtilities.set(stdout, getOutput(STDOUT));
							StringBufferUtilities.set(stderr, getOutput(STDERR));
						}
						result = isConnected();
						LogUtilities.show(this, "Command execution results are now available, returning");
	    			} else LogUtilities.show(this, "Can't execute commands due to the connection isn't opened");
	    		} catch (Exception e) {
	    			LogUtilities.show(this, e);
	    		} finally {
					// Allow running a new command
	    			unsetLock();
	    		}
	    	}
    	} else LogUtilities.show(this, "Can't execute commands due to the connection isn't opened");
    	return (result);
    }
    
	/**************************************************************************
	 * Get the output of the given stream from the last execution of a command.<br>
	 * 
	 * @return the output returned by the system, if any occurs.<br>
	 * 
	 */
	private String getOutput(int type) {
		String result = null;
		if (iOutputReaderThreads[type] != null) {
			String data = iOutputReaderThreads[type].toString();
			int pos1 = data.indexOf(iStartBlock), pos2 = data.indexOf(iEndBlock);
			// The result is the text between the start marker plus its following newline and the
			// end marker. E.g. data "<begin>R</begin>\nabc\n<end>R</end>\n" gives "abc" once the
			// newline before the end marker is dropped. If nothing was printed between the
			// markers, pos1 + length + 1 equals pos2 and the result stays null.
			if (pos1 != -1 && pos2 != -1 && pos1 < pos2 && (pos1 + iStartBlock.length() + 1) < pos2) {
			    if (data.substring(pos2 - 1, pos2).equals("\n")) result = data.substring(pos1 + iStartBlock.length() + 1, pos2 - 1);
				    else result = data.substring(pos1 + iStartBlock.length() + 1, pos2);
			}
		}
	    return(result);
	}

    /**************************************************************************
	 * <p>Used to check if current shell has root permissions.</p>
	 * 
	 * @return true if current shell has root permissions.<br>
	 *
	 */
	private boolean gotRootPermissions() throws Exception {
		StringBuffer stdoutBuffer = new StringBuffer(), errorBuffer = new StringBuffer();
		List<String> commands = new ArrayList<String>(); commands.add(GET_UID_COMMAND);
		// Reads as (execute && non-empty stdout) ? contains : false. A failed run or empty output
		// means no root.
		return (execute(commands, stdoutBuffer, errorBuffer) && stdoutBuffer.length() > 0 ?
			   	StringBufferUtilities.toString(stdoutBuffer).contains("uid=0") :
		       	false
		);
	}
	
    /**************************************************************************
	 * <p>This method will be called every time a new data slot is available from
	 * a running shell process.</p>
	 * <p>When the end block has been read from both streams, the waiting
	 * execute() call is notified.</p>
	 * 
	 * @return false if the end block has been read from the given stream, true otherwise.<br>
	 *
	 */
	private boolean onDataAvailableFromStream(ShellOutputReaderThread reader) {
		boolean ok = true;
		synchronized(iReadSyncObject) {
			// Once this stream shows the end marker, its reader is marked ended. execute() is
			// woken only when both streams have ended.
			if (reader.toString().contains(iEndBlock)) {
				LogUtilities.show(this, String.format("End block has been readed from %s",(iOutputReaderThreads[STDOUT] == reader ? "STDOUT" : "STDERR")));
				reader.commandEnded();
				boolean running = iOutputReaderThreads[STDOUT].isCommandStarted();
				if (iOutputReaderThreads[STDERR].isCommandStarted()) running = true;
				if (running) LogUtilities.show(this, "End block hasn't been readed from all streams");
				else {
					LogUtilities.show(this, "End block has been readed from all streams");
					iReadSyncObject.notify();
				}
				// Returning false makes the reader leave its read loop and go back to
				// waitForCommand().
				ok = false;
			} else ok = true;
		}
		return(ok);
	}
	
    /**************************************************************************
	 * <p>Used to lock the 'commands running' flag.</p>
	 * <p>This method could blocks until the flag has been unlocked by other thread</p>
	 * 
	 */
	private boolean setLock() throws Exception {
		synchronized(iRunSyncObject) {
			// Blocks while another execute() holds the flag. If the shell is disconnected
			// meanwhile, gives up with false instead of running.
			while (iRunning) {
	    		iRunSyncObject.wait();
	    		if (! isConnected()) {
					LogUtilities.show(this, "Can't execute commands due to the connection isn't opened");
					return(false);
	    		}
	    		if (! iRunning) break;
			}
			iRunning = true;
			LogUtilities.show(this, "Run sync object locked");
			return(true);
		}
	}

    /**************************************************************************
	 * Used to unlock the 'commands running' flag.
	 * 
	 */
	private void unsetLock() {
		synchronized (iRunSyncObject) {
			iRunning = false;
			// notify() wakes a single waiter, which then takes the flag in setLock().
			iRunSyncObject.notify();
		}
		LogUtilities.show(this, "Run sync object unlocked");
	}

	/**************************************************************************
	 * <p>Tries to connect to shell and initialize it.
	 * Once the connection has been established, you can start running commands.</p>
	 * 
	 * @return true if the connection is now OK, false otherwise.<br>
	 * 
	 */
    public synchronized boolean connect() {
		boolean result = true;
		if (! isConnected()) {
			iConnected = true;
	    	LogUtilities.show(this, String.format("Trying to start shell session (root %s)", (iRootMode == RootMode.ROOT_NOT_NEEDED ? "isn't needed" : (iRootMode == RootMode.ROOT_REQUIRED ? "is required" : "isn't required, but preferred"))));
			result = connect(iRootMode == RootMode.ROOT_REQUIRED || iRootMode == RootMode.ROOT_PREFERRED);
			LogUtilities.show(this, String.format("Shell %s started", result? "is" : "isn't"));
	    	// Set before the fallback, so a shell reached through the non-root retry never reports
	    	// root.
	    	iRoot = (result && (iRootMode == RootMode.ROOT_REQUIRED || iRootMode == RootMode.ROOT_PREFERRED));
			if (! result && iRootMode == RootMode.ROOT_PREFERRED) {
		    	LogUtilities.show(this, "Trying to start shell session without root permissions");
				result = connect(false);
		    	LogUtilities.show(this, String.format("Shell without root permissions %s started", result? "is" : "isn't"));
			}
			// Clears the running flag so the new session starts unlocked.
			iRunning = false;
			iConnected = result;
		}
		return(result);
    }   

	/**************************************************************************
	 * <p>Ends a connection, flushing all data and closing the shell.<br>
	 * Any further call to execute() will fail, and you will need to call
	 * connect() to reopen a shell session.</p>
	 * 
	 */
    public void disconnect() {
    	if (isConnected()) {
    		try {
	    		LogUtilities.show(this, "Trying to end shell connections");
				if (iOutputReaderThreads[STDOUT] != null) iOutputReaderThreads[STDOUT].cancel();
				if (iOutputReaderThreads[STDERR] != null) iOutputReaderThreads[STDERR].cancel();
				if (iInputStream != null) iInputStream.close();
				if (iProcess != null) iProcess.destroy();
	    		LogUtilities.show(this, "Shell connections are ended");
    		} catch (Exception e) {
    			LogUtilities.show(this, e);
    		} finally {
    			iProcess = null; iInputStream = null; iOutputReaderThreads[STDOUT] = iOutputReaderThreads[STDERR] = null;
    			iConnected = false;
		    	// Wakes an execute() that may be waiting for markers that will now never arrive.
		    	synchronized (iReadSyncObject) { iReadSyncObject.notify(); }
    		}
    	}
    }
    
    /******************************************************************
	 * When a Shell object is destroyed, the shell connection is ended.
	 * 
	 */
    @Override
    protected void finalize() throws Exception {
    	disconnect();
        LogUtilities.show(this, "Class destroyed");
    }

	/******************************************************************
	 * Gets a new ShellProcessExecutor object that can be used to run commands.
	 * 
	 * @return The new object.<br>
	 * 
	 */
    public ShellProcessExecutor getShellProcessExecutor() { return(new ShellProcessExecutor()); }
    
	/******************************************************************
	 * Checks if the shell is connected.
	 * 
	 * @return true if the shell is connected, false otherwise.<br>
	 * 
	 */
    public boolean isConnected() { return(iConnected); }
    
	/******************************************************************
	 * Check to see if the current shell has root permissions.
	 * 
	 * @return true if current shell has root permissions, false otherwise.<br>
	 * 
	 */
    public boolean isRoot() { return(isConnected() && iRoot); }

	/******************************************************************
	 * Check if commands are being run on the shell.<br>
	 * 
	 * @return true if commands are being run, false otherwise.<br>
	 * 
	 */
	public boolean isRunning() { return(iRunning); }
    
	/******************************************************************
	 * <p>This class represents a thread that reads a shell output:
	 * 'STDOUT' or 'STDERR'.
	 * A ShellOutputReaderThread reads a shell output and writes into a buffer,
	 * but only while a command has been started.</p>
	 * 
	 */
	private class ShellOutputReaderThread extends Thread
	{
	    private InputStream iStream;
	    private String iDescription;
	    private StringBuffer iData;
	    private boolean iCommandStarted, iCancelled;

	    /**************************************************************************
		 * Creates a new thread to listen for data from a shell.
		 * 
		 * @param stream The shell stream.<br>
		 * @param description A description to add to all log messages.<br>
		 * 
		 */
		ShellOutputReaderThread(InputStream stream, String description) {
		    iStream = stream;
		    iDescription = description;
		    iData = new StringBuffer();
		    iCommandStarted = iCancelled = false;
		}

	    /**************************************************************************
		 * <p>Adds a new line.</p>
		 * 
		 * @param line The new line to add.<br>
		 * 
		 */
		private void add(String line) {
			synchronized (this) {
		    	LogUtilities.show(this, String.format("Received a new line from %s: %s", iDescription, line));
	    		StringBufferUtilities.append(iData, line);
			}
		}
		
	    /**************************************************************************
		 * <p>Returns the next line or piece of text available from this thread.</p>
		 * 
		 * @return A string with the returned text, or null if the stream ended without data.<br>
		 * 
		 */
		private String getLine() {
			byte[] lLine = new byte[128];
			int lLineAvalaibleSize = lLine.length, lLineSize = 0, lByte = -1;
			try {
				while ((lByte = iStream.read()) != -1) {
					// The buffer grows by 128 bytes when full. On the 129th byte the new array
					// holds 256 bytes, and 127 slots remain after that byte is stored.
					if (-- lLineAvalaibleSize < 0) {
						byte[] lNewLine = new byte[lLineSize + 128];
						lLineAvalaibleSize = lNewLine.length - lLineSize - 1;
						System.arraycopy(lLine, 0, lNewLine, 0, lLineSize);
						lLine = lNewLine;
					}
					// The bytes are decoded as UTF-8 once the line is whole. The '\n' is kept in
					// the returned line.
					lLine[lLineSize ++] = (byte) lByte;
					if (lByte == '\n') break;
				}
			} catch (Exception e) { LogUtilities.show(this, e); }
			// Returns null only when the stream ended or failed before any byte was read. A
			// partial last line is still returned.
			return ((lByte == -1 && lLineSize == 0) ? null : new String(lLine, 0, lLineSize, Charset.forName("UTF-8")));
		}
		
	    /**************************************************************************
		 * <p>Waits until shell command has been started.</p>
		 * 
		 */
		private void waitForCommand() {
			synchronized (this) {
				// cancel() also notifies this monitor, so a cancelled reader leaves the wait and
				// run() sees the flag.
				if (! iCommandStarted) {
					try { wait(); } catch (Exception e) { LogUtilities.show(this, e); }
				}
			}
		}
		
	    /**************************************************************************
		 * <p>Cancels this thread operation.</p>
		 * 
		 */
		public synchronized void cancel() {
		    if (! iCancelled) {
		    	try {
					LogUtilities.show(this, String.format("Trying to cancel thread that reads from %s", iDescription));
			    	// Set before closing the stream, so the reader woken by the failed read sees
			    	// that it was cancelled.
			    	iCancelled = true;
					if (iStream != null) iStream.close();
		    	} catch (Exception e) {
		    		LogUtilities.show(this, e);
		    	} finally {
			    	iStream = null;
			    	notify();
					LogUtilities.show(this, String.format("Thread that reads from %s has been cancelled", iDescription));
		    	}
		    }
		}
		
	    /**************************************************************************
		 * <p>Clears this thread buffer.</p>
		 * 
		 */
		public void clear() { synchronized (this) { StringBufferUtilities.clear(iData); } }
		
	    /**************************************************************************
		 * <p>Called to report the command output has ended.</p>
		 * 
		 */
		public void commandEnded() { synchronized (this) { iCommandStarted = false; } }

	    /**************************************************************************
		 * <p>Called to report a command output is expected.</p>
		 * 
		 */
		public void commandStarted() { synchronized (this) { iCommandStarted = true; notify(); } }
		
	    /**************************************************************************
		 * <p>When a ShellReaderThread is destroyed, the thread is cancelled.</p>
		 * 
		 */
		@Override
		protected void finalize() throws Throwable { cancel(); super.finalize(); }

	    /**************************************************************************
		 * <p>Returns true if command output is reading.</p>
		 * 
		 */
		public boolean isCommandStarted() { return(iCommandStarted); }
		
		/**************************************************************************
		 * <p>Waits for a command start.</p>
		 * <p>When a new data is available, it calls onDataAvailableFromStream(), that
		 * will returns if the command has ended.</p>
		 * 
		 */
		@Override
		public void run() {
		    do {
			    waitForCommand();
				LogUtilities.show(this, String.format("Waiting for strings in %s", iDescription));
				if (! iCancelled) {
					while (true) {
						String part = getLine();
						// The cancelled flag is checked before the null result because cancel()
						// closes the stream, which makes getLine() return null. Only an EOF
						// without cancellation disconnects the shell.
						if (iCancelled) break;
						else if (part == null) {
							LogUtilities.show(this, String.format("Received a unexpected EOF from %s", iDescription));
							disconnect();
							break;
						} else {
							// Bare newlines are never stored, so blank output lines are missing
							// from the result.
							if (! part.equals("\n")) {
								add(part);
								if (! onDataAvailableFromStream(this)) break;
							}
						}
					}
				}
		    } while (! iCancelled);
		    LogUtilities.show(this, String.format("Exiting thread that reads from %s because has cancelled", iDescription));
		}
		
		/**************************************************************************
		 * <p>Returns all the available data.</p>
		 * 
		 */
		@Override
		public String toString() { synchronized (this) { return(StringBufferUtilities.toString(iData)); } }
	}

	/******************************************************************************
	 * <p>This class provides the way to execute shell process commands
	 * in a synchronous way.
	 * 								
	 *
	 */
	public class ShellProcessExecutor
	{
		/**
		 * Indexed by STDOUT and STDERR. Each executor has its own buffers, but all executors share
		 * one shell and run one at a time.
		 */
		private StringBuffer[] iData;
		
		/****************************************************************************
		 * Creates a new process executor for the class ShellProcess associated. 
		 * 
		 */
		ShellProcessExecutor() {
			iData = new StringBuffer[2];
			iData[STDOUT] = new StringBuffer();
			iData[STDERR] = new StringBuffer();
		}
		
	    private String getOutput(int type) {
	    	return(StringBufferUtilities.toString(iData[type]));
	    }

	    /**************************************************************************
		 * Executes a command on shell.<br>
		 * After the call to this method call ends, the output for it's result
		 * will be available with getStandardOutput() and getErrorOutput().
		 * 
		 * @param command The command to be executed, or null.<br>
		 * @return True on sucess, false otherwise.<br>
		 * 
		 */
		public boolean execute(String command) {
			// A null command runs nothing and returns true, and the outputs of the previous run
			// stay.
			boolean result = true;
	    	if (command != null) {
		    	List<String> list = new ArrayList<String>();
		    	list.add(command);
		    	result = execute(list);
			}
			return(result);
	    }
	    
	    /**************************************************************************
		 * Executes the provided list of commands on shell.<br>
		 * After the call to this method call ends, the output for it's result
		 * will be available with getStandardOutput() and getErrorOutput().
		 * 
		 * @param commands A list of strings containing the commands to be executed.<br>
		 * @return True on success, false otherwise.<br>
		 * 
		 */
		public boolean execute(List<String> commands) { return(ShellProcess.this.execute(commands, iData[STDOUT], iData[STDERR])); }

		/**************************************************************************
		 * <p>Returns an output for a set of commands executed with one of the
		 * execute() methods. The ouput will be preserved until a call to any of
		 * execute() is called again.</p>
		 * 
		 * @return The error output for last command executed.<br>
		 * 
		 */
		public String getErrorOutput() { return(getOutput(STDERR)); }

		/**************************************************************************
		 * <p>Returns an output for a set of commands executed with one of the
		 * execute() methods. The ouput will be preserved until a call to any of
		 * execute() is called again.</p>
		 * 
		 * @return The standard output for last command executed.<br>
		 * 
		 */
		public String getStandardOutput() { return(getOutput(STDOUT)); }
		
	    /**************************************************************************
		 * <p>Returns if the associated shell object has root permissions.</p>
		 * 
		 * @return True if the associated shell object has root permissions, false otherwise.<br>
		 * 
		 */
		public boolean isRoot() { return(ShellProcess.this.isRoot()); }
	}

}
