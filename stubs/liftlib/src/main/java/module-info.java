/* Stand-in for the com.sshtools.liftlib module: only what vmsee-do calls. */
module com.sshtools.liftlib {
	exports com.sshtools.liftlib;
	exports com.sshtools.liftlib.commands;

	requires java.prefs;
	requires jdk.security.auth;
}
