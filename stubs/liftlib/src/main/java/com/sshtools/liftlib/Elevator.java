/*
 * Stand-in for liftlib's Elevator, written from vmsee-do's calls. Runs tasks
 * in a helper: this same program started under sudo with --elevate SOCKET,
 * where Helper.main connects back to the socket.
 */
package com.sshtools.liftlib;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class Elevator {

	private static Elevator elevator;

	private ObjectOutputStream out;
	private ObjectInputStream in;

	private Elevator() {
	}

	public static synchronized Elevator elevator() {
		if (elevator == null)
			elevator = new Elevator();
		return elevator;
	}

	public synchronized Object call(Callable<?> task) throws Exception {
		if (out == null)
			start();
		out.writeObject(task);
		out.flush();
		var ok = in.readBoolean();
		var result = in.readObject();
		if (!ok)
			throw (Exception) result;
		return result;
	}

	private void start() throws IOException {
		var path = Files.createTempDirectory("liftlib").resolve("helper.sock");
		try (var server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
			server.bind(UnixDomainSocketAddress.of(path));
			var cmd = new ArrayList<>(List.of("sudo", ProcessHandle.current().info().command().orElseThrow()));
			var module = System.getProperty("jdk.module.main");
			if (module == null)
				cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), System.getProperty("sun.java.command").split(" ")[0]));
			else
				cmd.addAll(List.of("-p", System.getProperty("jdk.module.path"), "-m", module + "/" + System.getProperty("jdk.module.main.class")));
			cmd.addAll(List.of("--elevate", path.toString()));
			new ProcessBuilder(cmd).inheritIO().start();
			var channel = server.accept();
			out = new ObjectOutputStream(Channels.newOutputStream(channel));
			out.flush();
			in = new ObjectInputStream(Channels.newInputStream(channel));
		} finally {
			Files.deleteIfExists(path);
		}
	}
}
