/*
 * Root command base. call() refuses to run when the effective scope is GLOBAL and the process
 * lacks administrator rights, then runs initCommand and onCall. initCommand applies -D system
 * properties, sets up logging with java.util.logging bridged to SLF4J, and opens the jline
 * terminal. When --elevate is given, it instead runs the elevated helper on the given socket and
 * exits the JVM. initCommand is public so that child commands can run the same setup through their
 * parent.
 */
package com.mivarex.vmsee.agent.tools;

import com.mivarex.vmsee.agent.lib.Logging;
import com.sshtools.jini.config.INISet;
import com.sshtools.liftlib.Helper;
import com.sshtools.liftlib.OS;
import com.sshtools.slf4jtty.RecursiveStyleExpression;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.utils.AttributedStringBuilder;
import org.slf4j.bridge.SLF4JBridgeHandler;

import picocli.CommandLine;

public abstract class AbstractCommand implements Callable<Integer> {
	
	@CommandLine.Option(names = { "-L", "--log-level" }, paramLabel = "LEVEL", description = "Logging level for trouble-shooting.")
	private Optional<Logging.Level> level;
	
	@CommandLine.Option(names = { "--elevate" }, paramLabel = "SOCKET_PATH", hidden = true, description = "Run this as an elevated helper")
	private Optional<String> socketPath;
	
	@CommandLine.Option(names = { "-X", "--verbose-exceptions" }, description = "Show verbose exception traces on errors.")
	private boolean verboseExceptions;
	
	@CommandLine.Option(names = { "-D", "--sysprop" }, description = "Set a system property.")
	private List<String> systemProperties;
	
	@CommandLine.Option(names = {"--scope"}, paramLabel = "SCOPE", description = "Scope of configuration. Ordinarily, this would be SYSTEM as the agent itself will be running with administrative privileges.")
	protected Optional<INISet.Scope> configurationScope;
	
	@CommandLine.Spec
	CommandLine.Model.CommandSpec spec;

	protected Terminal terminal;

	@Override
	public Integer call() throws Exception {
		
		// A missing --scope counts as GLOBAL, so by default the command needs administrator
		// rights. The error message suggests sudo with the current executable's path, or a
		// placeholder if that path is unknown.
		if(configurationScope.orElse(INISet.Scope.GLOBAL) ==  INISet.Scope.GLOBAL && !OS.isAdministrator()) {
			throw new Exception ("This command must be run as root. Try `sudo " + ProcessHandle.current().info().command().orElse("<this-command>") + " .....`");
		}
				
		initCommand();
		return onCall();
	}

	public final void initCommand() throws Exception {
		if (systemProperties != null) {
			for (var str : systemProperties) {
				// The value is split at the first '='. "a=b=c" sets property a to "b=c", and a
				// bare "flag" sets flag to "true".
				var idx = str.indexOf('=');
				if (idx == -1)
					System.setProperty(str, "true");
				else
					System.setProperty(str.substring(0, idx), str.substring(idx + 1));
			}
		}
		Logging.init(level, Optional.empty());

		// Root handlers are removed before the bridge is installed, so java.util.logging records
		// go only through SLF4J rather than also through the default console handler.
		SLF4JBridgeHandler.removeHandlersForRootLogger();
		SLF4JBridgeHandler.install();
		terminal = TerminalBuilder.terminal();

		// In helper mode, logging and the terminal are already set up, and exit(0) ensures that no
		// command logic runs after the helper returns.
		if (socketPath.isPresent()) {
			Helper.main(new String[] { socketPath.get() });
			System.exit(0);
		}
	}

	protected abstract Integer onCall() throws Exception;

	/**
	 * Expands the style-expression markup in text and renders it as ANSI for the current terminal.
	 * The terminal is only assigned by initCommand, so this method must run after it.
	 */
	protected String styled(String text) {
		var astr = new AttributedStringBuilder();
		var se = new RecursiveStyleExpression();
		se.evaluate(astr, text);
		return astr.toAnsi(terminal);
	}

	boolean verboseExceptions() {
		return verboseExceptions;
	}
}
