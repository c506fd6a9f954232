/* Stand-in for the com.sshtools.slf4jtty module: only what vmsee-do calls. */
module com.sshtools.slf4jtty {
	exports com.sshtools.slf4jtty;

	requires transitive org.jline.terminal;
	requires org.jline.style;
}
