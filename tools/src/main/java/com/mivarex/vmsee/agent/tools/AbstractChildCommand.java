/*
 * Base for subcommands that run under an AgentDo parent command. call() runs the parent's shared
 * initialisation, then builds a Configuration for the chosen scope, then hands control to the
 * subclass's doCall. The elevatable system-commands object is created on first use and then reused
 * by every scheduler and services helper built from this command.
 */
package com.mivarex.vmsee.agent.tools;

import com.mivarex.vmsee.agent.lib.Configuration;
import com.sshtools.jini.config.INISet;
import com.sshtools.liftlib.Elevator;
import com.sshtools.liftlib.commands.ElevatableSystemCommands;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import picocli.CommandLine;

abstract class AbstractChildCommand implements Callable<Integer> {

	@CommandLine.ParentCommand
	protected AgentDo parent;

	@CommandLine.Option(names = { "--output", "-o" }, description = "The type of output to produce.")
	protected AgentDo.Output output = AgentDo.Output.NORMAL;

	private ElevatableSystemCommands systemCommands;
	protected Configuration config;

	/**
	 * Prints the command line only when the output level is above NORMAL. An absolute program path
	 * is shortened to its file name, so "/usr/bin/systemctl start x" prints "[#] systemctl start
	 * x". At least one argument is required.
	 */
	protected final void logCommandLine(String... args) {

		var largs = new ArrayList<>(Arrays.asList(args));
		var path = Paths.get(largs.get(0));
		if (path.isAbsolute())
			largs.set(0, path.getFileName().toString());

		if (output.ordinal() > AgentDo.Output.NORMAL.ordinal())
			System.out.format("[#] %s%n", String.join(" ", largs));
	}

	@Override
	public final Integer call() throws Exception {
		// Parent initialisation sets properties, logging and the terminal before the configuration
		// is created and before doCall runs.
		parent.initCommand();
		config = createConfiguration();
		return doCall();
	}

	protected abstract Integer doCall() throws Exception;

	protected final SystemScheduler scheduler() {
		// A new scheduler is built on each call, and it reports the commands it runs through
		// logCommandLine.
		return new SystemScheduler(systemCommands(), this::logCommandLine, "guest", "no-guest");
	}

	protected final SystemServices systemServices() {
		return new SystemServices(systemCommands());
	}

	public final ElevatableSystemCommands systemCommands() {
		if (systemCommands == null)
			systemCommands = new ElevatableSystemCommands(Elevator.elevator());
		return systemCommands;
	}

	protected Configuration createConfiguration() {
		// When --scope is not given, the configuration uses the GLOBAL scope.
		return new Configuration(parent.configurationScope.orElse(INISet.Scope.GLOBAL));
	}
}
