/*
 * Reads an artifact's version from the pom.properties that Maven packages into the jar, looking it
 * up through the system class loader.
 */
package com.mivarex.vmsee.agent.lib;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class ArtifactVersion {

	private ArtifactVersion() {
	}

	/**
	 * The version Maven packaged into META-INF/maven/GROUP/ARTIFACT/pom.properties.
	 */
	public static String getVersion(String installerShortName, String groupId, String artifactId) {
		var props = new Properties();
		try (var in = ClassLoader.getSystemResourceAsStream("META-INF/maven/" + groupId + "/" + artifactId + "/pom.properties")) {
			if (in != null)
				props.load(in);
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
		// When the resource is absent, props stays empty and DEV_VERSION is returned instead of
		// failing.
		return props.getProperty("version", "DEV_VERSION");
	}
}
