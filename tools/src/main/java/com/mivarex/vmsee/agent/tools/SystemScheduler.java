/*
 * Schedules one later run of the current process's own command line plus extra task arguments on
 * the host scheduler, and cancels that run by job name. On Linux it uses a systemd-run transient
 * timer or at, and saves the timer unit name or at job number in elevated preferences under the
 * package path plus "/jobs" so cancel can find it. Windows gets a schtasks task built from an XML
 * template, and macOS gets a launchd plist under /Library/LaunchDaemons. executeIn first cancels
 * any job with the same name, so rescheduling replaces it. Each scheduling command line goes to
 * the onCommand callback before it runs.
 */
package com.mivarex.vmsee.agent.tools;

import com.sshtools.liftlib.OS;
import com.sshtools.liftlib.commands.ElevatedPreferences;
import com.sshtools.liftlib.commands.SystemCommands;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class SystemScheduler {

	private final SystemCommands cmds;
	private final String jobName;
	/**
	 * Appended after the reconstructed own command line.
	 */
	private final String[] taskArgs;
	/**
	 * Receives each scheduling command line before it runs; it is used only through
	 * logCommandLine.
	 */
	private final Consumer<String[]> onCommand;

	public SystemScheduler(SystemCommands cmds, Consumer<String[]> onCommand, String jobName, String... taskArgs) {
		this.cmds = cmds;
		this.onCommand = onCommand;
		this.jobName = jobName;
		this.taskArgs = taskArgs;
	}

	public void cancel() throws IOException {
		cancel(true);
	}

	/**
	 * log only decides whether loggedCmds is used. On Linux the systemctl and rm steps always use
	 * cmds directly, and every exception is swallowed, so cancelling a missing or finished job is
	 * silent. Platforms other than Linux, Windows and macOS do nothing.
	 */
	public void cancel(boolean log) throws IOException {
		var loggedCmds = log ? cmds.logged() : cmds;
		if(OS.isLinux()) {
			if (OS.hasCommand("systemd-run")) {
				try {
					// This is the .timer unit name that executeIn stored; null means nothing is
					// scheduled under this name.
					var jobStr = (String) cmds.privileged().task(new ElevatedPreferences.GetValue(true,
							SystemScheduler.class.getPackageName().replace('.', '/') + "/jobs", jobName, null));
					if (jobStr != null) {
						try {
							// The transient unit files are deleted and systemd reloaded only if
							// the stop succeeds. The finally block still removes the stored key.
							if (cmds.result("systemctl", "--quiet", "stop", jobStr) == 0) {
								cmds.result("rm", "-f", "/var/run/systemd/transient/" + jobStr + ".timer");
								cmds.result("rm", "-f", "/var/run/systemd/transient/" + jobStr + ".service");
								cmds.result("systemctl", "daemon-reload");
								AgentDo.Logs.log.info("Expiry timer unit removed");
							}
						} finally {
							cmds.privileged().task(new ElevatedPreferences.RemoveKey(true,
									SystemScheduler.class.getPackageName().replace('.', '/') + "/jobs", jobName));
						}
					}
				} catch (Exception e) {
				}
			} else if (OS.hasCommand("at")) {
				try {
					var jobStr = (String) cmds.privileged().task(new ElevatedPreferences.GetValue(true,
							SystemScheduler.class.getPackageName().replace('.', '/') + "/jobs", jobName, null));
					if (jobStr != null) {
						long jobId = Long.parseLong(jobStr);
						try {
							loggedCmds.result("atrm", String.valueOf(jobId));
						} finally {
							cmds.privileged().task(new ElevatedPreferences.RemoveKey(true,
									SystemScheduler.class.getPackageName().replace('.', '/') + "/jobs", jobName));
						}
					}
				} catch (Exception e) {
				}
				
			} else {
				throw new UnsupportedOperationException("Expiry requires that the `at` command be installed on Linux.");
			}
		} else if(OS.isWindows()) {
			if (!OS.hasCommand("schtasks")) {
				throw new UnsupportedOperationException(
						"Expiry requires that the `schtasks` command be installed on Windows.");
			}

			// The task name matches the one executeIn creates; /f deletes without asking for
			// confirmation.
			loggedCmds.result("schtasks", "/delete", "/f", "/tn", "VMSeeAgent_" + jobName);
		}
		else if(OS.isMacOs()) {
			// AgentDo is in this same package, so this name equals the plist name that executeIn
			// builds.
			var task =SystemScheduler.class.getPackage().getName() + ".expire." + jobName;
			var file = "/Library/LaunchDaemons/" + task + ".plist";
			// stderr is discarded, so unloading a daemon that is not loaded prints nothing.
			loggedCmds.stderr(SystemCommands.ProcessRedirect.DISCARD).result("launchctl", "unload", file);
			loggedCmds.result("rm", "-f", file);
		}
	}

	public void executeOn(Instant time) throws IOException {
		// A past instant gives a negative delay, which executeIn clamps to one second.
		executeIn(Duration.ofMillis(time.toEpochMilli() - Instant.now().toEpochMilli()));
	}

	public void executeIn(Duration delay) throws IOException {
		// Clears any earlier job of this name quietly, without logging.
		cancel(false);

		// Sub-second and negative delays become one second.
		long seconds = Math.max(1, delay.toSeconds());
		// getThisCommand returns a mutable list, so the extra arguments and the macOS flag can be
		// appended to it.
		var taskArgs = getThisCommand();
		taskArgs.addAll(Arrays.asList(this.taskArgs));

		if(OS.isLinux()) {
			if (OS.hasCommand("systemd-run")) {
				var fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				var cmdlist = new ArrayList<String>(Arrays.asList("systemd-run", "--description=Expire " + jobName,
						"--on-calendar=" + fmt.format(new Date(System.currentTimeMillis() + (seconds * 1000L)))));
				cmdlist.addAll(taskArgs);
				logCommandLine(cmdlist.toArray(new String[0]));

				// Stores the first output token ending in ".timer" and returns. If storing fails,
				// later tokens are tried before the warning below.
				for (var line : cmds.privileged().output(cmdlist.toArray(new String[0]))) {
					var split = line.split("\\s+");
					for (String arg : split) {
						if (arg.endsWith(".timer")) {
							try {
								cmds.privileged()
										.task(new ElevatedPreferences.PutValue(true,
												SystemScheduler.class.getPackageName().replace('.', '/') + "/jobs",
												jobName, arg, ElevatedPreferences.PrefType.STRING));
								return;
							} catch (Exception e) {
							}
						}
					}
				}

				AgentDo.Logs.log.warn("Failed to find timer ID for scheduled expiry, expiry may not work as expected");
			} else {
	
				if (!OS.hasCommand("at"))
					throw new UnsupportedOperationException(
							"Expiry requires that either `systemd` or the `at` command be installed on Linux.");
	
				// at works in whole minutes: seconds / 60 rounds down and is clamped to 1, so 30 s
				// and 90 s both become 1 minute.
				var time = Math.max(1, seconds / 60);
				var cmdlist = Arrays.asList("at", "-M", "now + " + time + " minutes");
				logCommandLine(cmdlist.toArray(new String[0]));
				// at reads the task from stdin as one shell line, so arguments containing a space
				// or semicolon are single-quoted.
				var taskCmd = String.join(" ", taskArgs.stream().map(SystemScheduler::wrapWithQuotes).collect(Collectors.toList()));
				for (var line : cmds.privileged().pipeTo(taskCmd, cmdlist.toArray(new String[0]))) {
					// Only a line starting with "job " whose second token parses as a number is
					// taken as the job ID.
					if (line.startsWith("job ")) {
						var args = line.split("\\s+");
						if (args.length > 1) {
							try {
								var jobId = Long.parseLong(args[1]);
								cmds.privileged().task(new ElevatedPreferences.PutValue(true,
										SystemScheduler.class.getPackageName().replace('.', '/') + "/jobs", jobName,
										jobId, ElevatedPreferences.PrefType.LONG));
								return;
							} catch (Exception e) {
							}
	
						}
					}
				}
	
				AgentDo.Logs.log.warn("Failed to find job ID for scheduled expiry, expiry may not work as expected");
			}

		} else if(OS.isWindows()) {
			if (!OS.hasCommand("schtasks")) {
				throw new UnsupportedOperationException(
						"Expiry requires that the `schtasks` command be installed on Windows.");
			}

			var fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

			// The temp file is deleted in the finally block even when schtasks fails.
			var xmlFile = Files.createTempFile("vmseetask", ".xml");
			try {

				var wrt = new StringWriter();
				// The template resource is decoded as UTF-16.
				try (var in = new InputStreamReader(AgentDo.class.getResourceAsStream("/windows-task.xml"), "UTF-16")) {
					in.transferTo(wrt);
				}

				var str = wrt.toString();
				str = str.replace("${author}", System.getenv("USERDOMAIN") + "\\" + System.getProperty("user.name"));
				str = str.replace("${uri}", "\\VMSeeAgent_" + jobName);
				str = str.replace("${start}", fmt.format(new Date(System.currentTimeMillis() + (seconds * 1000L))));
				// The first list element is the executable, and the rest become ${args}.
				str = str.replace("${cmd}", taskArgs.get(0));
				str = str.replace("${cwd}", System.getProperty("user.dir"));
				// Arguments go inside the XML template, so quotes around spaced arguments are
				// written as the &quot; entity.
				str = str.replace("${args}", String.join(" ",
						taskArgs.subList(1, taskArgs.size()).stream().map(SystemScheduler::wrapWithEncodedQuotes).collect(Collectors.toList())));
				try (var out = new PrintWriter(Files.newBufferedWriter(xmlFile))) {
					out.println(str);
				}

				var cmdarr = new String[] { "schtasks", "/create", "/f", "/tn", "VMSeeAgent_" + jobName, "/xml",
						xmlFile.toString() };
				logCommandLine(cmdarr);
				cmds.privileged().run(cmdarr);
			} finally {
				Files.delete(xmlFile);
			}
		} else if (OS.isMacOs()) {
			// Added after the task arguments, so it is the last argument of the launchd job.
			taskArgs.add("--delay-expire");

			var wrt = new StringWriter();
			try (var in = new InputStreamReader(AgentDo.class.getResourceAsStream("/macos-task.plist"), "UTF-8")) {
				in.transferTo(wrt);
			}

			var str = wrt.toString();
			var task = AgentDo.class.getPackage().getName() + ".expire." + jobName;
			str = str.replace("${task}", task);
			str = str.replace("${nativeName}", jobName);
			// Each argument becomes its own <string> element, one per line.
			str = str.replace("${args}", String.join(System.lineSeparator(), taskArgs.stream().map(s -> "<string>" + s + "</string>").toList()));
			var file = "/Library/LaunchDaemons/" + task + ".plist";
			// Escape single quotes so the content and path stay single shell words
			cmds.privileged().run("sh", "-c", "echo '" + str.replace("'", "'\\''") + "' > '" + file.replace("'", "'\\''") + "'");

			var cmdarr = new String[] { "launchctl", "load", file };
			logCommandLine(cmdarr);
			// Loading registers the plist with launchd so the daemon becomes active.
			cmds.privileged().run(cmdarr);
		} else
			throw new UnsupportedOperationException("Expiry is not supported on this platform.");
	}

	private void logCommandLine(String[] array) {
		onCommand.accept(array);
	}
	
	private static String wrapWithQuotes(String arg) {
		// Used only for the at command line; only spaces and semicolons trigger quoting.
		if(arg.contains(" ") || arg.contains(";"))
			return "'" + arg + "'";
		return arg;
	}

	/**
	 * Rebuilds the current launch as an absolute executable path plus arguments. For a java
	 * executable it copies JVM options up to and including "-m" with its value, or up to the first
	 * argument shaped like a lowercase dotted name, and drops everything after. For example "java
	 * -Xmx1g com.example.Main run" gives [java path, "-Xmx1g", "com.example.Main"]. Non-java
	 * executables get only their path.
	 */
	private static List<String> getThisCommand() {
		var info = ProcessHandle.current().info();
		var cmd = info.command()
				.orElseThrow(() -> new UnsupportedOperationException(
						"Expiry not supported, cannot determine own process details."));
		var args = info.arguments().orElse(new String[0]);
		var newArgList = new ArrayList<String>();

		/*
		 * Reconstruct what we are just running Assume a non-jdeps launch i.e. java
		 * [args] -jar something.jar [args] java [args] -m org.pkg.Module/org.pkg.Class
		 * [args]
		 */
		if (cmd.toLowerCase().contains("java")) {

			// Original command
			newArgList.add(Paths.get(cmd).toAbsolutePath().toString());

			if(OS.isWindows())
				throw new UnsupportedOperationException("Cannot reconstruct command line on Windows.");
			
			/*
			 * Go through the original command line, if there is a module with '-m', or a
			 * JAR, then stop and use that
			 */
			for (int i = 0; i < args.length; i++) {
				var arg = args[i];
				// Arguments containing spaces never end the scan; they are copied as is.
				if (!arg.contains(" ")) {
					if (arg.equals("-m")) {
						newArgList.add(arg);
						newArgList.add(args[i + 1]);
						// End of args, don't care if there is more preamble, don't care if there is a
						// mainclass after module, that is it
						return newArgList;
					} else if (arg.matches("[a-z]+[a-z\\.]*\\.[a-zA-Z\\.]*")) {
						// We have to assume a fully qualified class with lower case package name
						newArgList.add(arg);
						// End of JAR args, don't care if there are options to the mainclass, just stop.
						return newArgList;
					}
				}
				// Options before the main class are copied as is, arguments with spaces too.
				newArgList.add(arg);
			}

		} else {
			newArgList.add(Paths.get(cmd).toAbsolutePath().toString());
		}

		return newArgList;
	}

	/**
	 * Only spaces trigger quoting here.
	 */
	private static String wrapWithEncodedQuotes(String arg) {
		if (arg.contains(" "))
			return "&quot;" + arg + "&quot;";
		else
			return arg;
	}
}
