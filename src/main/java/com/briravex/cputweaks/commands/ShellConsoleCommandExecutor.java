/*
 * Lets subclasses run shell commands and read their standard and error output through one path
 * that checks for a missing executor. Subclasses build the command strings and treat any error
 * output after execute as failure.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.List;

/**
 * Base of every command class. It holds the shell executor as iShell and forwards to it, so the
 * outputs read through this object and through iShell are the same ones. Without a shell (the
 * root shell isn't connected) nothing runs: execute returns false and both outputs are null.
 */
public class ShellConsoleCommandExecutor {
	/**
	 * Protected so subclasses can reach the executor directly. It may be null, and every method
	 * here checks that before forwarding.
	 */
	protected ShellProcessExecutor iShell;

	public ShellConsoleCommandExecutor(ShellProcessExecutor shell) {
		iShell = shell;
	}

	public boolean execute(String command) {
		return (iShell != null) && iShell.execute(command);
	}

	public boolean execute(List<String> commands) {
		return (iShell != null) && iShell.execute(commands);
	}

	public String getStandardOutput() {
		return (iShell != null) ? iShell.getStandardOutput() : null;
	}

	public String getErrorOutput() {
		return (iShell != null) ? iShell.getErrorOutput() : null;
	}
}
