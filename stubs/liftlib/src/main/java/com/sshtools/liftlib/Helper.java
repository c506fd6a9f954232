/* Stand-in for liftlib's Helper, written from vmsee-do's calls: the elevated end of Elevator. */
package com.sshtools.liftlib;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Callable;

public final class Helper {

	private Helper() {
	}

	/**
	 * Connects to the socket args[0], runs each task read from it and writes
	 * back its result, until the other end closes.
	 */
	public static void main(String[] args) throws Exception {
		try (var channel = SocketChannel.open(UnixDomainSocketAddress.of(args[0]))) {
			var out = new ObjectOutputStream(Channels.newOutputStream(channel));
			out.flush();
			var in = new ObjectInputStream(Channels.newInputStream(channel));
			while (true) {
				Callable<?> task;
				try {
					task = (Callable<?>) in.readObject();
				} catch (EOFException eof) {
					return;
				}
				try {
					var result = task.call();
					out.writeBoolean(true);
					out.writeObject(result);
				} catch (Exception e) {
					out.writeBoolean(false);
					out.writeObject(e);
				}
				out.flush();
			}
		}
	}
}
