/*
 * Stand-in for liftlib's SystemCommands, written from vmsee-do's calls.
 * Privileged commands run under sudo and privileged tasks in the elevated
 * helper, unless this already runs as administrator.
 */
package com.sshtools.liftlib.commands;

import com.sshtools.liftlib.Elevator;
import com.sshtools.liftlib.OS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SystemCommands {

	public enum ProcessRedirect {
		INHERIT, DISCARD
	}

	private final Elevator elevator;
	private final boolean privileged;
	private final boolean logged;
	private final ProcessRedirect stderr;

	SystemCommands(Elevator elevator, boolean privileged, boolean logged, ProcessRedirect stderr) {
		this.elevator = elevator;
		this.privileged = privileged;
		this.logged = logged;
		this.stderr = stderr;
	}

	public SystemCommands privileged() {
		return new SystemCommands(elevator, true, logged, stderr);
	}

	/**
	 * Echoes each command line before it runs.
	 */
	public SystemCommands logged() {
		return new SystemCommands(elevator, privileged, true, stderr);
	}

	public SystemCommands stderr(ProcessRedirect stderr) {
		return new SystemCommands(elevator, privileged, logged, stderr);
	}

	/**
	 * Runs the command, failing when it exits non-zero.
	 */
	public void run(String... args) throws IOException {
		var exit = result(args);
		if (exit != 0)
			throw new IOException(String.join(" ", args) + " exited with " + exit);
	}

	/**
	 * Runs the command, returning its exit code.
	 */
	public int result(String... args) throws IOException {
		var process = start(args, Redirect.INHERIT);
		process.getOutputStream().close();
		return waitFor(process);
	}

	public List<String> output(String... args) throws IOException {
		return pipeTo("", args);
	}

	/**
	 * Runs the command with input on its stdin, returning the lines of its stdout.
	 */
	public List<String> pipeTo(String input, String... args) throws IOException {
		var process = start(args, Redirect.PIPE);
		try (var out = process.getOutputStream()) {
			out.write(input.getBytes());
		}
		List<String> lines;
		try (var rdr = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			lines = rdr.lines().toList();
		}
		var exit = waitFor(process);
		if (exit != 0)
			throw new IOException(String.join(" ", args) + " exited with " + exit);
		return lines;
	}

	public Object task(Callable<?> task) throws Exception {
		return privileged && !OS.isAdministrator() ? elevator.call(task) : task.call();
	}

	private Process start(String[] args, Redirect output) throws IOException {
		var cmd = new ArrayList<String>();
		if (privileged && !OS.isAdministrator())
			cmd.add("sudo");
		cmd.addAll(List.of(args));
		if (logged)
			System.out.println("[#] " + String.join(" ", cmd));
		return new ProcessBuilder(cmd).redirectOutput(output)
				.redirectError(stderr == ProcessRedirect.DISCARD ? Redirect.DISCARD : Redirect.INHERIT).start();
	}

	private static int waitFor(Process process) throws IOException {
		try {
			return process.waitFor();
		} catch (InterruptedException ie) {
			throw new IOException(ie);
		}
	}
}
