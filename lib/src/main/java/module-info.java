/**
 * Exports the one library package and passes the INI, JSON, picocli and SSH-utility modules on to
 * its users.
 */
module com.mivarex.vmsee.agent.lib {
	exports com.mivarex.vmsee.agent.lib;

	requires transitive com.sshtools.jini;
	requires transitive com.sshtools.jini.config;
	requires transitive com.sshtools.common.util;
	requires transitive jakarta.json;
	requires transitive info.picocli;
	requires java.net.http;
	requires jdk.management;
}
