/* Stand-in for liftlib's OS, written from vmsee-do's calls. */
package com.sshtools.liftlib;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.sun.security.auth.module.UnixSystem;

public final class OS {

	private static final String NAME = System.getProperty("os.name").toLowerCase();

	private OS() {
	}

	public static boolean isLinux() {
		return NAME.contains("linux");
	}

	public static boolean isWindows() {
		return NAME.contains("windows");
	}

	public static boolean isMacOs() {
		return NAME.contains("mac");
	}

	public static boolean isAdministrator() {
		return !isWindows() && new UnixSystem().getUid() == 0;
	}

	/**
	 * Whether an executable of this name is on the PATH.
	 */
	public static boolean hasCommand(String command) {
		return Arrays.stream(System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
				.anyMatch(dir -> !dir.isEmpty() && Files.isExecutable(Paths.get(dir, command)));
	}
}
