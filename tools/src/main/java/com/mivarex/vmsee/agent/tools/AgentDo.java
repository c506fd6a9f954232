/*
 * Implements the `vmsee-do` command line, whose picocli subcommands authorize, de-authorize,
 * rename, set guest expiry, start or stop the guest agent, show status, or run a hidden idle
 * shell. Each subcommand overrides `doHttpCall` and reads and writes the agent and cloud
 * configuration sections. An empty stored `private-key` is treated as "not authorized" throughout.
 * `Authorize` runs an OAuth2 device flow and then exchanges keys, while `Guest` registers
 * directly; both generate an RSA key pair first and force a de-authorization if anything fails.
 * `Status` combines stored settings with live state read over D-Bus.
 */
package com.mivarex.vmsee.agent.tools;

import static com.mivarex.vmsee.agent.tools.Formatters.formatDuration;
import static com.mivarex.vmsee.agent.tools.Formatters.formatInstant;

import com.mivarex.vmsee.agent.lib.AgentState;
import com.mivarex.vmsee.agent.lib.ArtifactVersion;
import com.mivarex.vmsee.agent.lib.Configuration;
import com.mivarex.vmsee.agent.lib.DeviceInfo;
import com.mivarex.vmsee.agent.lib.ExceptionHandler;
import com.mivarex.vmsee.agent.lib.OAuth2Objects.BearerToken;
import com.mivarex.vmsee.agent.lib.OAuth2Objects.ConfigurationPayload;
import com.mivarex.vmsee.agent.lib.OAuth2Objects.DeviceCode;
import com.mivarex.vmsee.agent.lib.OAuth2Objects.NameValuePair;
import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.common.ssh.components.SshKeyPair;
import com.sshtools.jini.config.INISet.Scope;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.IVersionProvider;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "vmsee-do", description = "Instruct the agent to perform  various setup and configuration actions.", versionProvider = AgentDo.Version.class, mixinStandardHelpOptions = true, subcommands = { AgentDo.Authorize.class,
		AgentDo.Deauthorize.class, AgentDo.Status.class, AgentDo.Guest.class, AgentDo.NoGuest.class, AgentDo.Rename.class, AgentDo.Expire.class, AgentDo.Shell.class })
public class AgentDo extends AbstractCommand {

	// Supplies the `--version` text for picocli by delegating to `version()`.
	public static final class Version implements IVersionProvider {

		@Override
		public String[] getVersion() throws Exception {
			return version();
		}
	}

	// Returns a one-element array holding the version looked up for the agent artifact
	// coordinates.
	static String[] version() {
		return new String[] { ArtifactVersion.getVersion("vmsee-agent", "com.mivarex", "vmsee-agent") };
	}

	// Used by `Guest` when no `--expiry` option is given.
	private final static Duration DEFAULT_EXPIRY = Duration.ofDays(1);
	// Printed by `Shell`, `Authorize`, `Guest` and `Status` only when the verbosity is `NORMAL` or
	// higher.
	private static final String BANNER = "██╗   ██╗███╗   ███╗███████╗███████╗███████╗\n" + 
			"██║   ██║████╗ ████║██╔════╝██╔════╝██╔════╝\n" + 
			"██║   ██║██╔████╔██║███████╗█████╗  █████╗\n" + 
			"╚██╗ ██╔╝██║╚██╔╝██║╚════██║██╔══╝  ██╔══╝\n" + 
			" ╚████╔╝ ██║ ╚═╝ ██║███████║███████╗███████╗\n" + 
			"  ╚═══╝  ╚═╝     ╚═╝╚══════╝╚══════╝╚══════╝\n" + 
			"         --== Cloud Management ==--\n";
	

	// Verbosity levels compared by ordinal, so the declaration order QUIET < COMPACT < NORMAL <
	// VERBOSE decides which messages print; reordering the constants would change every check of
	// the form `ordinal() >= NORMAL.ordinal()`.
	public enum Output {
		QUIET, COMPACT, NORMAL, VERBOSE
	}
	
	// Never returns normally: it loops forever, reprinting the banner, and leaves only when the
	// sleep throws (for example on interruption).
	@Command(hidden = true, name = "shell", aliases = { "shl", "shell" }, description = { "Intended for use as a shell in our virtual machines." })
	public final static class Shell extends AbstractHttpCommand {

		@Override
		protected Integer doHttpCall() throws Exception {

			PrintWriter wtr = parent.terminal.writer();
			while (true) {
				if (output.ordinal() >= Output.NORMAL.ordinal()) {
					wtr.println();
					wtr.println(BANNER);
					wtr.flush();
				}
				// 1000 * 60 * 15 = 900000 ms, that is 15 minutes between banners, which fits
				// easily in an int.
				Thread.sleep(1000 * 60 * 15);
			}

		}

	}

	
	
	@Command(name = "authorize", aliases = { "a", "auth", "authenticate", "login", "logon" }, description = {
			"Authorize this agent with the cloud service. After this point, this host will be able to be remotely managed" + " from the cloud service." })
	public final static class Authorize extends AbstractHttpCommand {

		// Allows authorizing again when a private key is already stored; the same value is also
		// sent to the exchange-keys endpoint as the `force` field.
		@Option(names = { "-f", "--force" }, description = { "Force authorization, even if agent with the same name already exists." })
		private boolean force;

		// Turned into the tenant URL by `formatTenantUrl`, which `overrideTenantUrl` returns and
		// every request in this command uses.
		@Parameters(index = "0", arity = "1", description = { "Your tenant name on VMSee Cloud. May either be short tenant name, "
				+ "the tenane domain or a full URL." })
		private String tenantOrUrl;

		// When present, it is validated before anything else and applied with a rename request
		// only after registration succeeds.
		@Parameters(index = "1", arity = "0..1", description = { "This agent name on VMSee Cloud. If not supplied, will be generated. "
				+ "May contain A-Z, a-z, 0-9, or '_', or '-'." })
		private Optional<String> agentName;

		@Override
		protected Optional<String> overrideTenantUrl() {
			return Optional.of(formatTenantUrl(tenantOrUrl));
		}

		// The heading line prints only at `NORMAL` or higher, but the verification link and the
		// user code always print, even in `QUIET` mode, because the user needs them to grant
		// access.
		public void prompt(DeviceCode code) {
			PrintWriter ou = parent.terminal.writer();

			if (output.ordinal() >= Output.NORMAL.ordinal()) {
				ou.println(parent.styled(BUNDLE.getString("prompt")));
				ou.println();
			}
			ou.println(link(code.verification_uri_complete(), code.verification_uri()));
			ou.println(parent.styled(MessageFormat.format(BUNDLE.getString("userCode"), code.user_code())));
			ou.flush();
		}

		@Override
		protected Integer doHttpCall() throws Exception {

			// Runs before the `try` block, so a bad name throws `IllegalArgumentException` without
			// generating keys, contacting the server or triggering the forced de-authorization.
			agentName.ifPresent(i -> validateAgentName(i));
			var agentPrivateKey = agentConfig.get("private-key", "");
			if (agentPrivateKey.equals("") || force) {
				try {
					// A fresh 3192-bit RSA pair; the formatted private key stays in memory and is
					// written to the configuration only after the key exchange succeeds.
					SshKeyPair pair = SshKeyPairGenerator.generateKeyPair("ssh-rsa", 3192);
					agentPrivateKey = SshKeyUtils.getFormattedKey(pair, "");
					var pubkey = SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey());

					// Starts the device flow asking for the `exchangeKeys` scope; the response
					// supplies the device code, the user code, the verification URIs, the poll
					// interval and the lifetime.
					var device = new DeviceCode(parseJSON(doPost(tenantUrl().get(), "oauth2/device", new NameValuePair[0],
							new NameValuePair("scope", "exchangeKeys"))));
					PrintWriter wtr = parent.terminal.writer();
					if (output.ordinal() >= Output.NORMAL.ordinal()) {
						wtr.println();
						wtr.println(BANNER);
						wtr.flush();
					}

					// A zero interval from the server falls back to polling every 5 seconds.
					long interval = device.interval() == 0 ? 5 : device.interval();

					prompt(device);

					// Absolute deadline in epoch milliseconds; for example, `expires_in` = 600
					// puts it 600000 ms after now.
					var expire = System.currentTimeMillis() + (device.expires_in() * 1000);
					if (Logs.log.isInfoEnabled())
						Logs.log.info("Awaiting authorization for device {} [{}]", device.device_code(), pubkey);
					// Polls the token endpoint until granted, denied, expired or past the
					// deadline. "slow_down" raises the interval by 5 seconds and sleeps that;
					// "authorization_pending", like any other error code, sleeps the interval.
					while (System.currentTimeMillis() < expire) {
						// Polls the token endpoint with the standard device-code grant type and
						// the device code obtained above.
						var response = new BearerToken(parseJSON(doPost(tenantUrl().get(), "/oauth2/token?", new NameValuePair[0],
								new NameValuePair("grant_type", "urn:ietf:params:oauth:grant-type:device_code"),
								new NameValuePair("device_code", device.device_code()))));

						// A null error means the token was granted, so the agent can register.
						if (response.error() == null) {
							// Describes this host's resources and product; it is sent as a JSON
							// string in the `deviceInfo` field.
							var deviceInfo = new DeviceInfo.Builder().withResourcesConfig(config.resources())
									.withProductConfig(config.product()).build();

							/* Exchange keys with the cloud service using the granted token */
							var configPayload = new ConfigurationPayload(
									parseJSON(doPost(tenantUrl().get(), "vmsee/exchange-keys",
											new NameValuePair[] { new NameValuePair("Authentication",
													response.token_type() + " " + response.access_token()) },
											new NameValuePair("force", String.valueOf(force)), new NameValuePair("pubkey", pubkey),
											new NameValuePair("deviceInfo", deviceInfo.toJson().toString()),
											new NameValuePair("name", config.name()))));

							Logs.log.info("Device registered.");
							if (Logs.log.isDebugEnabled())
								Logs.log.debug(configPayload.pubkey());

							// Cloud settings are persisted only after the exchange succeeded; the
							// stored URL is the formatted tenant URL.
							cloudConfig.put("public-key", configPayload.pubkey());
							cloudConfig.put("username", configPayload.username());
							cloudConfig.put("hostname", configPayload.hostname());
							cloudConfig.put("tenant", configPayload.tenant());
							cloudConfig.put("port", configPayload.port());
							cloudConfig.put("url", overrideTenantUrl().get());

							// Storing the private key is what marks the agent as authorized for
							// every other subcommand.
							agentConfig.put("private-key", agentPrivateKey);

							// Done after the keys are stored; the rename goes to the server first
							// and is then recorded locally.
							if (agentName.isPresent()) {
								command(tenantUrl().get(), "rename", new NameValuePair("newName", agentName.get()));
								agentConfig.put("name", agentName.get());
							}

							// The success line prints at `COMPACT` and above; the blank line after
							// it prints only at `NORMAL` and above.
							if (output.ordinal() >= Output.COMPACT.ordinal()) {
								wtr.println(parent.styled(
										MessageFormat.format(BUNDLE.getString("authorized"), configPayload.username(), config.name())));
								if (output.ordinal() >= Output.NORMAL.ordinal()) {
									wtr.println();
								}
							}
							wtr.flush();
							return 0;
						} else if (response.error().equals("authorization_denied")) {
							break;
						} else if (response.error().equals("expired_token")) {
							break;
						} else if (response.error().equals("slow_down")) {
							// The raised interval also applies to later polls; for example, 5
							// becomes 10, and a second `slow_down` makes it 15.
							interval += 5;
							Thread.sleep(1000 * interval);
						} else {
							Thread.sleep(1000 * interval);
						}
					}

					// Reached when the deadline passes or the server denies or expires the code,
					// so all three cases report the `authorizeTimeout` message.
					throw new IOException(BUNDLE.getString("authorizeTimeout"));

				} catch (Exception e) {
					/* Something went wrong, forcefully de-authorize */
					deauth(tenantUrl().get(), true, true);
					// Rethrows the original failure after the forced de-authorization above, so
					// the caller still sees why authorization failed.
					throw e;
				}
			} else
				throw new IllegalStateException(BUNDLE.getString("alreadyAuthorized"));
		}

	}

	// Logs the raw text at debug level, then reads exactly one JSON object; the reader is closed
	// by try-with-resources, and malformed or non-object input makes `readObject` throw.
	protected static JsonObject parseJSON(String json) {
		if (Logs.log.isDebugEnabled())
			Logs.log.debug(json);
		try (JsonReader rdr = Json.createReader(new StringReader(json))) {
			return rdr.readObject();
		}
	}

	// Stops guest mode. It tries a server-side de-authorization, always cancels the scheduler and
	// stops the `vmsee-guest` service, and fails only when no guest key is stored.
	@Command(name = "no-guest", aliases = { "n", "ng", "nog", "no-guest", "noguest", "stop-support-tunnel", "stop-support" }, description = {
			"De-authenticate any guest agent from the cloud service." })
	public final static class NoGuest extends AbstractHttpCommand {

		@Override
		protected Integer doHttpCall() throws Exception {

			var agentPrivateKey = agentConfig.get("private-key", "");
			if (!agentPrivateKey.equals("")) {
				try {
					// Not forced, and it contacts the root URL rather than a tenant URL, matching
					// how `Guest` registered.
					deauth(rootUrl(), false, output.ordinal() >= Output.NORMAL.ordinal());
				} catch (Exception e) {
					if (Logs.log.isDebugEnabled())
						Logs.log.warn("Failed to deauthorize. This is non-fatal, the server will de-authorize itself anyway.", e);
					else
						Logs.log.warn("Failed to deauthorize. This is non-fatal, the server will de-authorize itself anyway.");
					// When the server call fails, the failure is only logged and the local
					// configuration is cleared instead.
					clearConfig();
				} finally {
					// The nested `finally` makes sure the `vmsee-guest` service is stopped and
					// disabled even if cancelling the scheduler throws.
					try {
						scheduler().cancel(true);
					} finally {
						systemServices().stopAndDisable("vmsee-guest");
					}
				}

				if (output.ordinal() >= Output.NORMAL.ordinal()) {
					PrintWriter wtr = parent.terminal.writer();
					wtr.println(parent.styled(BUNDLE.getString("deauthorizedGuest")));
					wtr.flush();
				}

				return 0;
			} else
				throw new IllegalStateException(BUNDLE.getString("guestNotAuthorized"));

		}

		// Also drops the stored name, which `Guest` set from the server-assigned agent name.
		@Override
		protected void clearConfig() {
			super.clearConfig();
			agentConfig.remove("name");
		}

		// Uses the same construction that `Status` uses for the guest agent, with the scope
		// defaulting to `GLOBAL`.
		@Override
		protected Configuration createConfiguration() {
			return new Configuration(parent.configurationScope.orElse(Scope.GLOBAL), null, true);
		}
	}

	// Validates the new name, notifies the server only if the agent is authorized, and always
	// records the name locally.
	@Command(name = "rename-to", aliases = { "r", "rn", "ren", "rename" }, description = {
			"Rename this agent. Only Always-on agents may be renamed." })
	public final static class Rename extends AbstractHttpCommand {

		@Parameters(arity = "1", description = { "The new name of this agent. May contain A-Z, a-z, 0-9, or '_', or '-'" })
		private String newName;

		@Override
		protected Integer doHttpCall() throws Exception {

			// Captured before the update so the message can show both the old and the new name.
			String was = config.name();
			validateAgentName(newName);

			var agentPrivateKey = agentConfig.get("private-key", "");
			// For an authorized agent, a missing tenant URL throws before anything is stored; an
			// unauthorized agent is renamed locally only.
			if (!agentPrivateKey.equals("")) {
				command(tenantUrl().orElseThrow(() -> new IllegalStateException("Tenant URL is not known, cannot rename.")),
						"rename", new NameValuePair("newName", newName));
			}
			agentConfig.put("name", newName);
			if (output.ordinal() >= Output.NORMAL.ordinal()) {
				PrintWriter wtr = parent.terminal.writer();
				wtr.println(parent.styled(MessageFormat.format(BUNDLE.getString("renamed"), was, newName)));
				wtr.flush();
			}

			return 0;
		}

	}

	// Reschedules guest expiry. The duration is sent to the server, the local scheduler is
	// restarted with it, and the absolute expiry instant is stored.
	@Command(name = "set-expiry", aliases = { "exp", "e", "expire", "expiry" }, description = {
			"Set the expiry time or duration of the guest agent." })
	public final static class Expire extends AbstractHttpCommand {

		@Parameters(arity = "1", description = { "How long to wait before expiring the guest, e.g. '4h 30m' would expire in 4 hours and 30 minutes." })
		private String newExpiry;

		@Override
		protected Integer doHttpCall() throws Exception {
			// Parsed first, so malformed input fails before the authorization check or any network
			// call.
			var expiryDuration = parseTime(newExpiry);
			var agentPrivateKey = agentConfig.get("private-key", "");
			if (agentPrivateKey.equals(""))
				throw new IllegalStateException(BUNDLE.getString("notAuthorized"));

			// Sent in milliseconds; for example, "4h 30m" is 16200 s, which is sent as "16200000".
			command(rootUrl(), "expiry", new NameValuePair("newExpiry", String.valueOf(expiryDuration.toMillis())));

			var scheduler = scheduler();
			// The existing schedule is cancelled before the new one starts. The stored instant is
			// in ISO-8601 form, which is what `Status` parses back with `Instant.parse`.
			scheduler.cancel();
			var expireAt = Instant.now().plus(expiryDuration);
			agentConfig.put("expiry", expireAt.toString());
			scheduler.executeIn(expiryDuration);

			if (output.ordinal() >= Output.NORMAL.ordinal()) {
				PrintWriter wtr = parent.terminal.writer();
				wtr.println(parent.styled(MessageFormat.format(BUNDLE.getString("rescheduled"), formatInstant(expireAt), formatDuration(expiryDuration))));
				wtr.flush();
			}

			return 0;
		}

		@Override
		protected Configuration createConfiguration() {
			return new Configuration(parent.configurationScope.orElse(Scope.GLOBAL), null, true);
		}
	}

	// Removes this agent's authorization. With `--force` it is de-authorized forcibly and the
	// agent service is then restarted.
	@Command(name = "de-authorize", aliases = { "d", "deauth", "deauthorize", "de-authorise", "deauthorise", "deauthenticate",
			"logoff", "logout" }, description = {
					"De-authenticate this agent from the cloud service. It will no longer be able to be managed remotely until re-authorized." })
	public final static class Deauthorize extends AbstractHttpCommand {

		@Option(names = { "-f", "--force" }, description = { "Force de-authorization, even if the cloud services are not contactable." })
		private boolean force;

		@Override
		protected Integer doHttpCall() throws Exception {

			var agentPrivateKey = agentConfig.get("private-key", "");
			if (agentPrivateKey.equals(""))
				throw new IllegalStateException(BUNDLE.getString("notAuthorized"));
			else {

				// Unlike `NoGuest`, this requires the full tenant URL and throws when none is
				// known.
				var tenantUrl = tenantUrl().orElseThrow(() -> new IllegalStateException("De-authorization requires full tenant URL"));

				// Forced de-authorization lets exceptions propagate unchanged. A non-forced
				// failure is logged and rethrown as an `IOException` carrying the original
				// message.
				if (force)
					deauth(tenantUrl, true, output.ordinal() >= Output.NORMAL.ordinal());
				else {
					try {
						deauth(tenantUrl, false, output.ordinal() >= Output.NORMAL.ordinal());
					} catch (Exception e) {
						if (Logs.log.isInfoEnabled())
							Logs.log.error("Failed to deauthorize.", e);
						throw new IOException(MessageFormat.format(BUNDLE.getString("deauthorizationFailed"), e.getMessage()));
					}
				}

				// Restarting `vmsee-agent` happens only on the forced path and only after `deauth`
				// has returned.
				if (force)
					systemServices().restart("vmsee-agent");

				if (output.ordinal() >= Output.NORMAL.ordinal()) {
					PrintWriter wtr = parent.terminal.writer();
					wtr.println(parent.styled(BUNDLE.getString("deauthorized")));
					wtr.flush();
				}

				return 0;
			}
		}

	}

	// Prints the main agent's status, then the guest agent's status, each from its own
	// configuration and D-Bus name.
	@Command(name = "status", aliases = { "s", "st", "stat", "status" }, description = {
			"Show the current state of the VMSee Agent." })
	public final static class Status extends AbstractHttpCommand {

		@Override
		protected Integer doHttpCall() throws Exception {

			PrintWriter ou = parent.terminal.writer();
			if (output.ordinal() >= Output.NORMAL.ordinal()) {
				ou.println();
				ou.println(BANNER);
				ou.flush();
			}

			agentStatus(config, AgentStatus.BUS_NAME, ou);
			ou.println();
			agentStatus(new Configuration(parent.configurationScope.orElse(Scope.GLOBAL), null, true), AgentStatus.GUEST_BUS_NAME,
					ou);

			ou.flush();

			return 0;
		}

		// Message keys are built from the bus name, so each bus name needs matching `statusTitle.`
		// and `statusText.` entries in the bundle.
		private void agentStatus(Configuration config, String busName, PrintWriter ou) throws DBusException, IOException {
			ou.println(parent.styled(BUNDLE.getString("statusTitle." + busName)));
			if (output.ordinal() >= Output.NORMAL.ordinal()) {
				ou.println();
				ou.println(parent.styled(BUNDLE.getString("statusText." + busName)));
				ou.println();
			}

			var agentConfig = config.agent();
			var cloudConfig = config.cloud();

			// When a cloud URL is stored, only its host is shown next to the agent name.
			cloudConfig.getOr("url").ifPresentOrElse(
					ten -> ou.println("\t" + parent
							.styled(MessageFormat.format(BUNDLE.getString("agentNameWithTenant"), config.name(), URI.create(ten).getHost()))),
					() -> ou.println("\t" + parent.styled(MessageFormat.format(BUNDLE.getString("agentName"), config.name()))));

			if (output.ordinal() >= Output.NORMAL.ordinal())
				ou.println();
			var agentPrivateKey = agentConfig.get("private-key", "");
			if (agentPrivateKey.equals("")) {
				ou.println("\t" + parent.styled(BUNDLE.getString("authorizationStatus.notAuthorized")));
			} else {
				ou.println("\t" + parent.styled(MessageFormat.format(BUNDLE.getString("authorizationStatus.authorized"),
						cloudConfig.get("username", BUNDLE.getString("unknown")))));

				// An expiry in the past prints as expired, otherwise the instant and the remaining
				// time print; an unparseable stored value prints nothing.
				agentConfig.getOr("expiry").ifPresent(exp -> {
					try {
						var expAt = Instant.parse(exp);
						var diff = Duration.between(Instant.now(), expAt);
						if (diff.isNegative()) {
							ou.println("\t" + parent.styled(BUNDLE.getString("authorizationStatus.expired")));
						} else {
							ou.println("\t" + parent.styled(MessageFormat.format(BUNDLE.getString("authorizationStatus.expiry"),
									formatInstant(expAt), formatDuration(diff))));
						}
					} catch (DateTimeParseException dtpe) {
					}
				});

			}

			// The `GLOBAL` scope uses the system bus and any other scope uses the session bus; the
			// connection is closed by try-with-resources.
			try (var dbusConx = ( parent.configurationScope.orElse(Scope.GLOBAL).equals(Scope.GLOBAL) ? DBusConnectionBuilder.forSystemBus() : DBusConnectionBuilder.forSessionBus() ).build()) {
				var status = dbusConx.getRemoteObject(busName, "/", AgentStatus.class);
				var state = status.getState();
				// An `IDLE` state with a remaining reconnect time above -1 is shown as
				// reconnecting; otherwise the lowercased state name picks the key, for example
				// `serviceStatus.idle`.
				if (state == AgentState.IDLE && status.getRemainingTimeBeforeNextServerConnectionAttempt() > -1L)
					ou.println("\t" + parent.styled(BUNDLE.getString("serviceStatus." + "reconnecting")));
				else
					ou.println("\t" + parent.styled(BUNDLE.getString("serviceStatus." + state.name().toLowerCase())));
				if (status.getLastError().length() > 0) {
					ou.println("\t\t"
							+ parent.styled(MessageFormat.format(BUNDLE.getString("serviceStatus." + "lastError"), status.getLastError())));

					// Uses a strict comparison, so the error trace prints only at `VERBOSE`.
					if (output.ordinal() > Output.NORMAL.ordinal())
						ou.println("\t\t"
								+ parent.styled(MessageFormat.format(BUNDLE.getString("serviceStatus." + "lastErrorTrace"), status.getLastErrorTrace())));
				}
			}
			catch(DBusExecutionException dse) {
				/* Definitely inactive */
				ou.println("\t" + parent.styled(BUNDLE.getString("serviceStatus." + "inactive")));
			}
		}

	}

	// Registers this host as a guest on the root URL without any user authorization. It stores the
	// issued settings, schedules automatic expiry and enables the `vmsee-guest` service.
	@Command(name = "guest", aliases = { "g", "gu", "guest", "support-tunnel", "start-support-tunnel", "start-support" }, description = {
			"Start the VMSee agent as a guest. This is to allow our support staff to access\n"
			+ "your system for diagnosis or maintainance. You may choose how long this ability\n"
			+ "remains active. You do\n" })
	public final static class Guest extends AbstractHttpCommand {
		
		@Option(names = { "-e", "--expiry" }, description = {
				"How long this guest may access this system before it is automatically de-authorized." })
		private Optional<String> expiryTime;

		@Option(names = { "-f", "--force" }, description = {
				"Force use of guest, even if enable / start of the service fails." })
		private boolean force;
		
		// When absent, any stored cloud URL is removed after registration, so the guest uses the
		// root URL.
		@Parameters(arity = "0..1", description = { "An alternative URL for cloude services. This must be the URL of the system tenant, e.g. https://cloud.example." })
		private Optional<String> url;

		
		
		@Override
		protected Optional<String> overrideTenantUrl() {
			return url;
		}

		@Override
		protected Integer doHttpCall() throws Exception {
			// Only proceeds when no private key is stored; otherwise it throws
			// `alreadyAuthorized`.
			var agentPrivateKey = agentConfig.get("private-key", "");
			if (agentPrivateKey.equals("")) {
				try { 
					var deviceInfo = new DeviceInfo.Builder().withResourcesConfig(config.resources())
							.withProductConfig(config.product()).build();
	
					// Both are obtained before the key is generated and the server is contacted,
					// so a failure there aborts before registration; the `systemServices()` result
					// is not kept.
					var sched = scheduler();
					systemServices();
					// Uses `--expiry` parsed by `parseTime` when given, otherwise one day.
					var expiryDuration = expiryTime.map(AgentDo::parseTime).orElse(DEFAULT_EXPIRY);
	
					SshKeyPair pair = SshKeyPairGenerator.generateKeyPair("ssh-rsa", 3192);
					agentPrivateKey = SshKeyUtils.getFormattedKey(pair, "");
					var pubkey = SshKeyUtils.getOpenSSHFormattedKey(pair.getPublicKey());
	
					PrintWriter wtr = parent.terminal.writer();
					if (output.ordinal() >= Output.NORMAL.ordinal()) {
						wtr.println();
						wtr.println(BANNER);
						wtr.flush();
					}
	
					/* Register our key with the cloud server as a guest */
					var configPayload = new ConfigurationPayload(parseJSON(doPost(rootUrl(), "vmsee/guest", new NameValuePair[0],
							new NameValuePair("pubkey", pubkey), new NameValuePair("expiry", String.valueOf(expiryDuration.toMillis())),
							new NameValuePair("deviceInfo", deviceInfo.toJson().toString()))));
	
					Logs.log.info("Guest Device registered.");
					if (Logs.log.isDebugEnabled())
						Logs.log.debug(configPayload.pubkey());
	
					// Expiry is scheduled right after a successful registration, before the local
					// configuration is written.
					sched.executeIn(expiryDuration);
	
					cloudConfig.put("public-key", configPayload.pubkey());
					cloudConfig.put("username", configPayload.username());
					cloudConfig.put("hostname", configPayload.hostname());
					cloudConfig.put("port", configPayload.port());
					// Keeps the stored URL consistent with this run: it is set when an override
					// URL was given and removed otherwise.
					overrideTenantUrl().ifPresentOrElse(url -> cloudConfig.put("url", url), () -> cloudConfig.remove("url"));
	
					agentConfig.put("private-key", agentPrivateKey);
					agentConfig.put("name", configPayload.agentName());
					// Computed after registration, so it can fall slightly after the server's own
					// deadline; `Status` reads this stored value.
					var expiresAt = Instant.now().plus(expiryDuration);
					agentConfig.put("expiry", expiresAt.toString());
	
					// With `--force`, an `UncheckedIOException` from the service is only logged
					// and the guest stays registered; other exceptions still reach the catch
					// below.
					try {
						systemServices().enableAndStart("vmsee-guest");
					}
					catch(UncheckedIOException ioe) {
						if(force)
							Logs.log.warn("Failed to enable and start the service.", ioe);
						else
							throw ioe;
					}
	
					if (output.ordinal() >= Output.COMPACT.ordinal()) {
						wtr.println(parent.styled(MessageFormat.format(BUNDLE.getString("guestAuthorized"), configPayload.agentName(),
							formatDuration(expiryDuration))));
						if (output.ordinal() >= Output.NORMAL.ordinal()) {
							wtr.println();
						}
					}
	
					wtr.flush();
					return 0;
				} catch (Exception e) {
					// Any failure, including one after the settings were stored, forces a
					// de-authorization against the root URL and then rethrows the original
					// exception.
					deauth(rootUrl(), true, true);
					throw e;
				}
			}
			else
				throw new IllegalStateException(BUNDLE.getString("alreadyAuthorized"));
		}

		@Override
		protected Configuration createConfiguration() {
			return new Configuration(parent.configurationScope.orElse(Scope.GLOBAL), null, true);
		}

	}
	

	// Holds the shared logger in a nested class so all subcommands can reach it as `Logs.log`.
	static class Logs {
		static Logger log = LoggerFactory.getLogger(AgentDo.class);
	}

	// All user-facing text comes from this bundle, named after the class; a missing key throws
	// `MissingResourceException` when it is looked up.
	public final static ResourceBundle BUNDLE = ResourceBundle.getBundle(AgentDo.class.getName());

	// The exit code is whatever picocli returns. The exception handler reads the verbosity flag
	// and the command name through suppliers, so they are evaluated after parsing.
	public static void main(String[] args) throws Exception {
		var cmd = new AgentDo();
		System.exit(new CommandLine(cmd)
				.setExecutionExceptionHandler(new ExceptionHandler(() -> cmd.verboseExceptions(), () -> cmd.spec.commandLine().getCommandName()))
				.execute(args));
	}

	// Prints the command line with an absolute program path cut down to its file name; for
	// example, "/usr/bin/vmsee-do status" prints "[#] vmsee-do status". An empty array throws at
	// `get(0)`.
	static void logCommandLine(String... args) {
		var largs = new ArrayList<>(Arrays.asList(args));
		var path = Paths.get(largs.get(0));
		if (path.isAbsolute()) {
			largs.set(0, path.getFileName().toString());
		}
		System.out.format("[#] %s%n", String.join(" ", largs));
	}

	// Returns an empty string when `times` is zero or negative.
	static String repeat(int times, char ch) {
		var l = new StringBuilder();
		for (int i = 0; i < times; i++)
			l.append(ch);
		return l.toString();
	}

	// The whole name must match, and the `+` rejects an empty name; for example, "web-01" passes,
	// while "web 01" and "web.01" throw.
	static void validateAgentName(String newName) {
		if (!newName.matches("[A-Za-z0-9\\-_]+")) {
			throw new IllegalArgumentException(BUNDLE.getString("badName"));
		}
	}

	// Returns a line of '=' characters of the given length, for underlining titles.
	static String titleUnderline(int len) {
		return repeat(len, '=');
	}

	// Formats the message with `MessageFormat` and prints it to standard output with a "[+]"
	// prefix.
	public void alert(String message, Object... args) {
		System.out.format("[+] %s%n", MessageFormat.format(message, args));
	}

	// Runs when no subcommand is given: it prints usage and exits with 0.
	@Override
	protected Integer onCall() throws Exception {
		CommandLine.usage(this, System.out);
		return 0;
	}

	// `Duration.parse` accepts lowercase unit letters and a day component, so "2d 3h" gives
	// "P2dT3h", which is 51 hours; it throws `DateTimeParseException` on anything it cannot read.
	static Duration parseTime(String duration) {
		// Strips all whitespace, then turns a leading day count into an ISO-8601 period prefix:
		// "4h 30m" becomes "4h30m", and "2d 3h" becomes "P2dT3h". Only the first "Nd" group is
		// rewritten, and a trailing "T" is dropped, so "2d" alone becomes "P2d".
		duration = duration.replaceAll("\\s+", "").replaceFirst("(\\d+d)", "P$1T").replaceFirst("T$", "");
		// A leading 'P' means a day group was rewritten above; "min" is still shortened, so "2d
		// 90min" becomes "P2dT90m".
		if (duration.charAt(0) == 'P') {
			duration = duration.replace("min", "m");

		} else {
			// "min" is rewritten to "m" so "90min" parses as "PT90m". An empty input throws at
			// charAt(0) above.
			duration = "PT" + duration.replace("min", "m");
		}
		// For example, "4h 30m" reaches this line as "PT4h30m" and yields 4 hours 30 minutes,
		// while "4x" throws `DateTimeParseException`.
		return Duration.parse(duration);
	}

}
