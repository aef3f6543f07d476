/*
 * Reads a colon-separated listing with cat and caches the parsed map in a static field, so every
 * instance shares one read; initialize stores once whether the file path exists.
 */
package com.briravex.cputweaks.commands;

import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.HashMap;

public class CpuInfo extends ShellConsoleCommandExecutor {
	private static final String CAT_COMMAND = "cat";

	private static HashMap<String,String> iInfo = null;
	private static boolean iAvailable;
	private static boolean iInitialized = false;
	
	public CpuInfo(ShellProcessExecutor shell) {
		super(shell);
	}
	
	public HashMap<String,String> get() {
		// A failed read leaves iInfo null, so the next call retries; after a success the cached
		// map is returned without reading again.
		if (iInfo == null) {
			String cpuinfo_file_container = Constants.getCpuInfoFileContainer(iShell);
			if (cpuinfo_file_container != null) {
				if (execute(String.format("%s %s",CAT_COMMAND,cpuinfo_file_container))) {
					String output = getStandardOutput();
					if (output != null) {
						iInfo = new HashMap<String,String>();
						for (String entry : output.split("\n")) {
							// Limit 2 splits at the first colon only, so "a : b:c" gives key "a"
							// and value "b:c"; lines without a colon are skipped.
							String [] parsed = entry.split(":",2);
							if (parsed.length == 2) iInfo.put(parsed[0].trim(),parsed[1].trim());
						}
					}
				}
			}
		}
		return iInfo;
	}
	
	public static boolean initialize(ShellProcessExecutor shell) {
		if (iInitialized == false) {
			iAvailable = Constants.getCpuInfoFileContainer(shell) != null;
			iInitialized = true;
		}
		return iAvailable;
	}
}
