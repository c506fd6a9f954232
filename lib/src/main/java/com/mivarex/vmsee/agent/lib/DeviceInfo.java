package com.mivarex.vmsee.agent.lib;

import com.sshtools.jini.INI;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Gathers a JSON description of the machine: host name, operating system, processor count and
 * total memory from the platform MXBean, plus the resources and product sections flattened to
 * strings. Builder holds the two optional sections until build() takes every reading at once.
 */
public final class DeviceInfo {

	private final JsonObject json;

	private DeviceInfo(JsonObject json) {
		this.json = json;
	}

	public JsonObject toJson() {
		return json;
	}

	public final static class Builder {
		private INI.Section resources;
		private INI.Section product;

		public Builder withResourcesConfig(INI.Section resources) {
			this.resources = resources;
			return this;
		}

		public Builder withProductConfig(INI.Section product) {
			this.product = product;
			return this;
		}

		public DeviceInfo build() throws UnknownHostException {
			// The cast to the com.sun.management interface gives access to getTotalMemorySize,
			// which is why the module requires jdk.management.
			var os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			return new DeviceInfo(Json.createObjectBuilder().add("hostname", InetAddress.getLocalHost().getHostName())
					.add("osName", os.getName()).add("osVersion", os.getVersion()).add("osArch", os.getArch())
					.add("processors", os.getAvailableProcessors()).add("memory", os.getTotalMemorySize())
					.add("resources", toJson(resources)).add("product", toJson(product)).build());
		}

		/**
		 * A section that was never set gives an empty object. A key with several values becomes
		 * one comma-joined string, so values a and b read the same as a single value a,b.
		 */
		private static JsonObject toJson(INI.Section section) {
			var bldr = Json.createObjectBuilder();
			if (section != null)
				section.values().forEach((key, values) -> bldr.add(key, String.join(",", values)));
			return bldr.build();
		}
	}
}
