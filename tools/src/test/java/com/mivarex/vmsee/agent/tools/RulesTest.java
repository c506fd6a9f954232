/*
 * Calls the program's rules directly without launching it: duration parsing and formatting, agent
 * name validation and tenant URL building from the cloud section's root-url.
 */
package com.mivarex.vmsee.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sshtools.jini.INI;

import java.time.Duration;
import java.time.format.DateTimeParseException;

import org.junit.jupiter.api.Test;

class RulesTest {

	@Test
	void parseTime() {
		assertEquals(Duration.ofDays(2), AgentDo.parseTime("2d"));
		// Parts add up: 1 day and 4 hours is 28 hours, and 4h 30min is 270 minutes.
		assertEquals(Duration.ofHours(28), AgentDo.parseTime("1d 4h"));
		assertEquals(Duration.ofMinutes(270), AgentDo.parseTime("4h 30min"));
		assertThrows(DateTimeParseException.class, () -> AgentDo.parseTime("xyz"));
	}

	@Test
	void formatDuration() {
		assertEquals("1 millisecond", Formatters.formatDuration(Duration.ofMillis(1)));
		// Shows the two largest non-zero units, so 5001 ms is 5 seconds 1 millisecond.
		assertEquals("5 seconds 1 millisecond", Formatters.formatDuration(Duration.ofMillis(5001)));
		assertEquals("1 minute 1 second", Formatters.formatDuration(Duration.ofSeconds(61)));
		// A zero second unit is still shown, as in 2 hours 0 minutes, but 14 days is just 2 weeks.
		assertEquals("2 hours 0 minutes", Formatters.formatDuration(Duration.ofHours(2)));
		assertEquals("1 day 4 hours", Formatters.formatDuration(Duration.ofHours(28)));
		assertEquals("2 weeks", Formatters.formatDuration(Duration.ofDays(14)));
		assertEquals("2 weeks 1 day", Formatters.formatDuration(Duration.ofDays(15)));
		// PRECISE shows h:mm:ss: 3665 s is 1 h, 1 min, 5 s.
		assertEquals("1:01:05", Formatters.formatDuration(Duration.ofSeconds(3665), Formatters.Style.PRECISE));
	}

	@Test
	void validateAgentName() {
		// Letters, digits, underscore and hyphen pass; a space or an empty name throws.
		AgentDo.validateAgentName("box_1-A");
		assertThrows(IllegalArgumentException.class, () -> AgentDo.validateAgentName("a b"));
		assertThrows(IllegalArgumentException.class, () -> AgentDo.validateAgentName(""));
	}

	@Test
	void formatTenantUrl() {
		var cmd = new AgentDo.Rename();
		cmd.cloudConfig = INI.create().obtainSection("cloud");
		cmd.cloudConfig.put("root-url", "https://cloud.example:8443/base");
		assertEquals("http://127.0.0.1:8080", cmd.formatTenantUrl("http://127.0.0.1:8080"));
		// A name with a dot is taken as a host and gets https.
		assertEquals("https://acme.example", cmd.formatTenantUrl("acme.example"));
		// A bare name becomes a subdomain of the root-url host, keeping its port and path.
		assertEquals("https://acme.cloud.example:8443/base", cmd.formatTenantUrl("acme"));
		cmd.cloudConfig.put("root-url", "https://cloud.example:443");
		// With port 443 the port is left out of the result.
		assertEquals("https://acme.cloud.example", cmd.formatTenantUrl("acme"));
	}
}
