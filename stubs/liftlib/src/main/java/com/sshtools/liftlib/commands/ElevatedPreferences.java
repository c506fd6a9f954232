/* Stand-in for liftlib's ElevatedPreferences, written from vmsee-do's calls: tasks on java.util.prefs. */
package com.sshtools.liftlib.commands;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.prefs.Preferences;

public final class ElevatedPreferences {

	public enum PrefType {
		STRING, LONG
	}

	private ElevatedPreferences() {
	}

	private static Preferences node(boolean system, String path) {
		return (system ? Preferences.systemRoot() : Preferences.userRoot()).node(path);
	}

	@SuppressWarnings("serial")
	public static final class GetValue implements Callable<String>, Serializable {
		private final boolean system;
		private final String path;
		private final String key;
		private final String defaultValue;

		public GetValue(boolean system, String path, String key, String defaultValue) {
			this.system = system;
			this.path = path;
			this.key = key;
			this.defaultValue = defaultValue;
		}

		@Override
		public String call() {
			return node(system, path).get(key, defaultValue);
		}
	}

	@SuppressWarnings("serial")
	public static final class PutValue implements Callable<Void>, Serializable {
		private final boolean system;
		private final String path;
		private final String key;
		private final Serializable value;
		private final PrefType type;

		public PutValue(boolean system, String path, String key, Serializable value, PrefType type) {
			this.system = system;
			this.path = path;
			this.key = key;
			this.value = value;
			this.type = type;
		}

		@Override
		public Void call() throws Exception {
			var node = node(system, path);
			if (type == PrefType.LONG)
				node.putLong(key, (Long) value);
			else
				node.put(key, value.toString());
			node.flush();
			return null;
		}
	}

	@SuppressWarnings("serial")
	public static final class RemoveKey implements Callable<Void>, Serializable {
		private final boolean system;
		private final String path;
		private final String key;

		public RemoveKey(boolean system, String path, String key) {
			this.system = system;
			this.path = path;
			this.key = key;
		}

		@Override
		public Void call() throws Exception {
			var node = node(system, path);
			node.remove(key);
			node.flush();
			return null;
		}
	}
}
