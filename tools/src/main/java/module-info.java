/**
 * Declared open, so every package is available to reflection at run time. The transitive requires
 * let modules that read this one also read the agent library, terminal, line reader and logging
 * bridge.
 */
open module com.mivarex.vmsee.agent.tools {
	requires transitive com.mivarex.vmsee.agent.lib;

	requires info.picocli;
	requires static uk.co.bithatch.nativeimage.annotations;
	requires com.sshtools.liftlib;
	requires transitive org.jline.terminal;
	requires transitive org.jline.reader;
	requires jakarta.json;
	requires transitive jul.to.slf4j;
	requires com.sshtools.slf4jtty;
	requires java.logging;
	requires org.slf4j;
	requires java.net.http;
	requires com.sshtools.maverick.base;
	requires org.jline.style;
	requires org.freedesktop.dbus;
	requires org.freedesktop.dbus.transport.jre;

}
