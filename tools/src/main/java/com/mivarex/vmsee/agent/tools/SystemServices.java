/*
 * Wraps systemd service control on Linux: enable and start, restart, or stop and disable a unit by
 * name, each through privileged, logged systemctl calls. Other operating systems get
 * UnsupportedOperationException, and IOExceptions are rethrown as UncheckedIOException.
 */
package com.mivarex.vmsee.agent.tools;

import com.sshtools.liftlib.OS;
import com.sshtools.liftlib.commands.SystemCommands;

import java.io.IOException;
import java.io.UncheckedIOException;

public class SystemServices {

	private final SystemCommands cmds;

	public SystemServices(SystemCommands cmds) {
		this.cmds = cmds;
	}

	public void enableAndStart(String name) {
		try {
			if (OS.isLinux()) {
				var priv = cmds.privileged().logged();
				priv.run("systemctl", "enable", "--quiet", name);
				// is-active exits 0 when the unit is running, so start runs only when it is not
				// active and an already running service is not restarted.
				var res = priv.result("systemctl", "is-active", "--quiet", name);
				if (res != 0) {
					priv.run("systemctl", "start", "--quiet", name);
				}
			} else
				throw new UnsupportedOperationException();
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	public void restart(String name) {
		try {
			if (OS.isLinux()) {
				var priv = cmds.privileged().logged();
				priv.run("systemctl", "restart", "--quiet", name);
			} else
				throw new UnsupportedOperationException();
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}

	public void stopAndDisable(String name) {
		try {
			if (OS.isLinux()) {
				var priv = cmds.privileged().logged();
				// Stop only when active; disable always runs.
				var res = priv.result("systemctl", "is-active", "--quiet", name);
				if (res == 0) {
					priv.run("systemctl", "stop", "--quiet", name);
				}
				priv.run("systemctl", "disable", "--quiet", name);
			} else
				throw new UnsupportedOperationException();
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
	}
}
