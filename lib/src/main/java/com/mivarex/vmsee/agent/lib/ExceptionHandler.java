package com.mivarex.vmsee.agent.lib;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import picocli.CommandLine;
import picocli.CommandLine.IExecutionExceptionHandler;
import picocli.CommandLine.ParseResult;

/**
 * Turns an exception from a picocli command into one line on standard error, prefixed with the
 * command name, and exit code 1.
 */
public final class ExceptionHandler implements IExecutionExceptionHandler {

	private final BooleanSupplier verbose;
	private final Supplier<String> commandName;

	public ExceptionHandler(BooleanSupplier verbose, Supplier<String> commandName) {
		this.verbose = verbose;
		this.commandName = commandName;
	}

	@Override
	public int handleExecutionException(Exception ex, CommandLine commandLine, ParseResult parseResult) {
		// An exception without a message shows its class name instead. The stack trace follows
		// only when verbose is true at the time of the call.
		System.err.println(commandName.get() + ": " + Objects.requireNonNullElse(ex.getMessage(), ex.getClass().getName()));
		if (verbose.getAsBoolean())
			ex.printStackTrace();
		return 1;
	}
}
