/*
 * Loads the settings as one INI document through INISet, using a single scope that is also the
 * write scope, with the bundled Defaults.ini resource as the defaults underneath. The section
 * accessors and name() all read from that one document.
 */
package com.mivarex.vmsee.agent.lib;

import com.sshtools.jini.INI;
import com.sshtools.jini.config.INISet;
import com.sshtools.jini.config.INISet.Scope;
import com.sshtools.jini.config.Monitor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;

/**
 * The agent's settings (or the guest's, which has a file of its own) for app
 * vmsee-agent in one scope, over the defaults shipped beside this class.
 */
public final class Configuration {

	private final INI document;

	public Configuration(Scope scope) {
		this(scope, null, false);
	}

	/**
	 * The guest flag only switches the file name from agent to guest. The monitor is optional and
	 * is passed on only when it is not null.
	 */
	public Configuration(Scope scope, Monitor monitor, boolean guest) {
		var bldr = new INISet.Builder(guest ? "guest" : "agent").withApp("vmsee-agent").withScopes(scope)
				.withWriteScope(scope);
		if (monitor != null)
			bldr.withMonitor(monitor);
		// The defaults stream stays open until the set is built and closes right after. An I/O
		// failure is rethrown as UncheckedIOException.
		try (var in = Configuration.class.getResourceAsStream("Defaults.ini")) {
			document = bldr.withDefault(in).build().document();
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	public INI.Section cloud() {
		return document.obtainSection("cloud");
	}

	public INI.Section agent() {
		return document.obtainSection("agent");
	}

	public INI.Section resources() {
		return document.obtainSection("resources");
	}

	public INI.Section product() {
		return document.obtainSection("product");
	}

	/**
	 * Falls back to the local host name when the agent section has no name key. A failed host
	 * lookup is rethrown unchecked.
	 */
	public String name() {
		return agent().getOr("name").orElseGet(() -> {
			try {
				return InetAddress.getLocalHost().getHostName();
			} catch (IOException ioe) {
				throw new UncheckedIOException(ioe);
			}
		});
	}
}
