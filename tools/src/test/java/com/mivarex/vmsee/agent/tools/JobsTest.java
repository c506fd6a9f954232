/*
 * Runs the packaged program as a child JVM against helper processes: a local cloud service over
 * HTTP and HTTPS, agent services that own session bus names, and commands on a PATH that starts
 * with stubs/bin and keeps its state under tmp/state. Each test builds an argument list with
 * command(), launches it through start(), writes its stdin and gathers merged output and exit code
 * into a Result. It then checks the output, the INI files under a fresh temp home, the cloud's
 * /agents JSON and the timer files. guest, setExpiry and noGuestByExpiry share guestHome, so
 * @Order runs them in that sequence. The cloud processes start once in startClouds and are
 * destroyed in stopStandIns.
 */
package com.mivarex.vmsee.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.common.publickey.SshKeyPairGenerator;
import com.sshtools.common.publickey.SshKeyUtils;
import com.sshtools.jini.INI;
import com.sshtools.jini.INIWriter;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job as a user runs it: the packaged program, with the stand-ins of stubs/ for the cloud,
 * the agent service (on the session bus) and systemctl / systemd-run.
 */
@Timeout(120)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {

	/**
	 * exit is the child's exit code; out is everything it wrote, with stderr merged into stdout.
	 */
	record Result(int exit, String out) {
	}

	/**
	 * Resolved against the working directory, so the tests expect to run where target/lib holds
	 * the packaged modules.
	 */
	static final Path LIB = Paths.get("target", "lib").toAbsolutePath();
	static final Path STUBS = Paths.get("..", "stubs").toAbsolutePath().normalize();
	static final String MAIN = "com.mivarex.vmsee.agent.tools/com.mivarex.vmsee.agent.tools.AgentDo";
	/**
	 * The child JVMs use the same java executable as the test JVM; orElseThrow fails class setup
	 * if the launcher path is unknown.
	 */
	static final String JAVA = ProcessHandle.current().info().command().orElseThrow();
	/**
	 * Every process started by standIn is added here so stopStandIns can destroy it.
	 */
	static final List<Process> STAND_INS = new ArrayList<>();

	/**
	 * One temp directory for the whole class holds every home, the keystore, the helper logs and
	 * the state directory.
	 */
	@TempDir
	static Path tmp;
	/**
	 * Base URLs set in startClouds; cloud is also used directly to approve user codes and to read
	 * /agents.
	 */
	static String cloud;
	static String httpsCloud;

	@BeforeAll
	static void startClouds() throws Exception {
		var port = freePort();
		// standIn blocks until the cloud's log contains "listening", so later tests never race its
		// startup.
		standIn("listening", "cloud/CloudService.java", String.valueOf(port));
		cloud = "http://127.0.0.1:" + port;
		var keystore = tmp.resolve("cloud.p12").toString();
		// Creates a self-signed RSA key with SAN localhost; keytool's output goes to the test
		// output, and a non-zero exit fails setup.
		assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "cloud", "-keyalg", "RSA", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost", "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "secret").inheritIO().start().waitFor());
		port = freePort();
		// The keystore path and password make the same source serve HTTPS; the host is localhost
		// to match the SAN, and the certificate is still untrusted, which the certificate tests
		// depend on.
		standIn("listening", "cloud/CloudService.java", String.valueOf(port), keystore, "secret");
		httpsCloud = "https://localhost:" + port;
	}

	@AfterAll
	static void stopStandIns() {
		STAND_INS.forEach(Process::destroy);
	}

	@Test
	void usageAndVersion() throws Exception {
		// An empty argument list prints the usage text.
		var usage = run(tmp, "").out();
		for (var cmd : List.of("authorize", "de-authorize", "status", "guest", "no-guest", "rename-to", "set-expiry"))
			assertTrue(usage.contains(cmd), cmd);
		assertFalse(usage.contains("shell"));
		var props = new Properties();
		try (var in = Files.newInputStream(Paths.get("target", "maven-archiver", "pom.properties"))) {
			props.load(in);
		}
		// The version is compared with pom.properties, so the jar must have been packaged before
		// this runs.
		assertEquals(props.getProperty("version"), run(tmp, "", "--version").out().strip());
	}

	@Test
	void renameLocally() throws Exception {
		var home = home();
		// Renaming works before any authorization and writes the name into agent.ini.
		var res = run(home, "", "rename-to", "box-1");
		assertEquals(0, res.exit(), res.out());
		assertTrue(res.out().contains("to box-1."));
		assertEquals("box-1", settings(home, "agent").section("agent").get("name"));
		// The space makes the name invalid, so the program exits 1 with the badName message.
		res = run(home, "", "rename-to", "bad name");
		assertEquals(1, res.exit());
		assertTrue(res.out().contains(AgentDo.BUNDLE.getString("badName")));
	}

	@Test
	void authorizeRenameDeauthorize() throws Exception {
		var home = home();
		var res = authorize(home, cloud, "box-a");
		assertEquals(0, res.exit(), res.out());
		assertTrue(res.out().contains("this agent is named box-a"), res.out());
		// The cloud's record for the new name holds the public key derived from the private key
		// saved in agent.ini.
		assertEquals(publicKey(home, "agent"), agents().getJsonObject("box-a").getString("pubkey"));
		assertEquals(1, authorize(home, cloud).exit());

		res = run(home, "", "rename-to", "box-b");
		assertEquals(0, res.exit(), res.out());
		// A rename while authorized moves the cloud entry from the old name to the new one.
		assertTrue(agents().containsKey("box-b") && !agents().containsKey("box-a"));

		res = run(home, "", "de-authorize");
		assertEquals(0, res.exit(), res.out());
		assertFalse(agents().containsKey("box-b"));
		assertFalse(settings(home, "agent").section("agent").contains("private-key"));
		// The private key was removed by the first de-authorize, so a second one reports
		// notAuthorized.
		res = run(home, "", "de-authorize");
		assertEquals(1, res.exit());
		assertTrue(res.out().contains(AgentDo.BUNDLE.getString("notAuthorized")));
	}

	@Test
	void refusedAndUnreachableCloud() throws Exception {
		var home = home();
		assertEquals(0, authorize(home, cloud, "box-c").exit());
		var file = settingsFile(home, "agent");
		var ini = INI.fromFile(file);
		var signedBy = ini.section("agent").get("private-key");
		// A fresh RSA key replaces the registered one, so the cloud rejects the signed rename and
		// the local name stays box-c.
		ini.section("agent").put("private-key", SshKeyUtils.getFormattedKey(SshKeyPairGenerator.generateKeyPair("ssh-rsa", 2048), ""));
		new INIWriter.Builder().build().write(ini, file);
		var res = run(home, "", "rename-to", "box-d");
		assertEquals(1, res.exit());
		assertTrue(res.out().contains("signature does not verify"), res.out());
		assertEquals("box-c", settings(home, "agent").section("agent").get("name"));

		ini.section("agent").put("private-key", signedBy);
		// A port that was just free has nothing listening, so the cloud cannot be reached; -f then
		// removes the key anyway.
		ini.section("cloud").put("url", "http://127.0.0.1:" + freePort());
		new INIWriter.Builder().build().write(ini, file);
		res = run(home, "", "de-authorize");
		assertEquals(1, res.exit());
		assertTrue(res.out().contains("De-authorization failed"), res.out());
		res = run(home, "", "de-authorize", "-f");
		assertEquals(0, res.exit(), res.out());
		assertFalse(settings(home, "agent").section("agent").contains("private-key"));
		assertTrue(Files.exists(tmp.resolve("state/vmsee-agent.active")));

		/* A cloud that answers every poll with an unexpected error is polled once an interval. */
		var polls = new AtomicInteger();
		var odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		odd.createContext("/", ex -> {
			// Closing the exchange after each reply ends that response.
			try (ex) {
				// Requests whose path ends in "token" are polls and always get an error; any other
				// request gets a device code that expires in 3 seconds with a 1 second interval.
				var token = ex.getRequestURI().getPath().endsWith("token");
				if (token)
					polls.incrementAndGet();
				var body = (token ? "{\"error\":\"temporarily_unavailable\"}"
						: "{\"device_code\":\"d\",\"user_code\":\"U\",\"verification_uri\":\"v\",\"verification_uri_complete\":\"v\",\"expires_in\":3,\"interval\":1}").getBytes();
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
			}
		});
		odd.start();
		try {
			res = run(home, "", "authorize", "http://127.0.0.1:" + odd.getAddress().getPort());
		} finally {
			odd.stop(0);
		}
		assertEquals(1, res.exit());
		// A 3 second lifetime at one poll a second gives about 3 polls, and the bound of 4 leaves
		// room for one more; a client that retried at once after each error would go past it.
		assertTrue(polls.get() <= 4, polls + " polls");
	}

	static Path guestHome;

	@Test
	@Order(1)
	void guest() throws Exception {
		guestHome = home();
		// The JVM option with a space checks that it reaches the timer's command line as one
		// argument.
		Files.writeString(settingsFile(guestHome, "guest"), "[cloud]\nroot-url = " + cloud + "\n");
		var res = exec("", command(guestHome, List.of("-Dvmsee.test=with space"), "guest", "-e", "2h"));
		assertEquals(0, res.exit(), res.out());
		assertTrue(res.out().contains("for 2 hours"), res.out());
		var name = settings(guestHome, "guest").section("agent").get("name");
		assertEquals(publicKey(guestHome, "guest"), agents().getJsonObject(name).getString("pubkey"));
		assertEquals(List.of(JAVA, "-Dvmsee.test=with space", "-p", LIB.toString(), "-m", MAIN, "no-guest"), timer().subList(1, 8));
		assertTrue(Files.exists(tmp.resolve("state/vmsee-guest.enabled")) && Files.exists(tmp.resolve("state/vmsee-guest.active")));
		// A second guest on the same home exits 1.
		assertEquals(1, run(guestHome, "", "guest").exit());
	}

	@Test
	@Order(2)
	void setExpiry() throws Exception {
		// Paths of the timer files before the change.
		var before = timers();
		var res = run(guestHome, "", "set-expiry", "1d 4h");
		assertEquals(0, res.exit(), res.out());
		assertTrue(res.out().contains("in 1 day 4 hours"), res.out());
		// None of the earlier timer files remain after the change.
		assertFalse(timers().stream().anyMatch(before::contains));
		var name = settings(guestHome, "guest").section("agent").get("name");
		var expiry = Instant.ofEpochMilli(agents().getJsonObject(name).getJsonNumber("expiry").longValue());
		// The cloud stores the expiry in epoch milliseconds; "1d 4h" is 28 hours from now, with a
		// minute allowed for run time.
		assertTrue(Duration.between(Instant.now().plus(Duration.ofHours(28)), expiry).abs().toMinutes() < 1);
		assertTrue(run(guestHome, "", "set-expiry", "xyz").out().contains("cannot be parsed"));
	}

	@Test
	@Order(3)
	void noGuestByExpiry() throws Exception {
		var name = settings(guestHome, "guest").section("agent").get("name");
		var timer = timer();
		// Replays the timer's command as if it fired, adding --scope USER and this home before the
		// final argument so it acts on guestHome.
		var expire = new ArrayList<>(timer.subList(1, timer.size()));
		expire.addAll(expire.size() - 1, List.of("--scope", "USER", "-Duser.home=" + guestHome));
		var res = exec("", expire);
		assertEquals(0, res.exit(), res.out());
		assertFalse(agents().containsKey(name));
		assertTrue(timers().isEmpty());
		// Expiry removes the cloud entry, every timer and both guest state files.
		assertFalse(Files.exists(tmp.resolve("state/vmsee-guest.enabled")) || Files.exists(tmp.resolve("state/vmsee-guest.active")));
		res = run(guestHome, "", "no-guest");
		assertEquals(1, res.exit());
		assertTrue(res.out().contains(AgentDo.BUNDLE.getString("guestNotAuthorized")));
	}

	@Test
	void status() throws Exception {
		var home = home();
		Files.writeString(settingsFile(home, "agent"),
				"[cloud]\nurl = https://tenant.example:8443\nusername = alice\n[agent]\nname = box-s\nprivate-key = key\n");
		// An expiry in 2000 is already past, so the guest section shows Expired.
		Files.writeString(settingsFile(home, "guest"), "[agent]\nprivate-key = key\nexpiry = 2000-01-01T00:00:00Z\n");
		var out = run(home, "", "status").out();
		assertTrue(out.contains("Name: box-s on tenant.example") && out.contains("Authorized as alice") && out.contains("Expired"), out);
		// Counts occurrences of the text; with no agent service running, both agents report
		// inactive.
		assertEquals(2, out.split("Service: inactive").length - 1, out);

		// standIn waits for "owns" in the service's log before the status call, so the bus names
		// are held when the program queries them.
		standIn("owns", "agent/AgentService.java", AgentStatus.BUS_NAME, "CONNECTED", "boom", "at trace line");
		standIn("owns", "agent/AgentService.java", AgentStatus.GUEST_BUS_NAME, "IDLE", "", "", "5000");
		// The test expects the IDLE service started with 5000 to show as reconnecting, and VERBOSE
		// to include the trace line.
		out = run(home, "", "status", "-o", "VERBOSE").out();
		assertTrue(out.contains("Service: connected") && out.contains("Last error: boom") && out.contains("at trace line")
				&& out.contains("Service: reconnecting"), out);
		out = run(home, "", "status").out();
		// The default output shows the last error but not its trace.
		assertTrue(out.contains("Last error: boom") && !out.contains("at trace line"), out);
		out = run(home, "", "status", "-o", "COMPACT").out();
		// COMPACT drops the banner and the always-on agent heading.
		assertFalse(out.contains("Cloud Management") || out.contains("always-on agent"), out);
	}

	@Test
	void certificateSaved() throws Exception {
		var home = home();
		Files.writeString(settingsFile(home, "guest"), "[cloud]\nroot-url = " + httpsCloud + "\n");
		// "save" answers the trust prompt for the untrusted localhost certificate.
		var res = run(home, "save\n", "guest");
		assertEquals(0, res.exit(), res.out());
		assertTrue(res.out().contains("WARNING\n-------\n") && res.out().contains("localhost is not trusted"), res.out());
		// The saved host signature is 64 lowercase hex digits.
		assertTrue(settings(home, "guest").section("cloud").get("host-signatures").matches("[0-9a-f]{64}"));
		res = run(home, "", "set-expiry", "2h");
		assertEquals(0, res.exit(), res.out());
		// Later runs match the saved signature and no longer warn.
		assertFalse(res.out().contains("WARNING"));
	}

	@Test
	void certificateRefused() throws Exception {
		var home = home();
		Files.writeString(settingsFile(home, "guest"), "[cloud]\nroot-url = " + httpsCloud + "\n");
		// Refusing the certificate fails the run and saves neither a key nor a signature.
		var res = run(home, "no\n", "guest");
		assertEquals(1, res.exit(), res.out());
		assertTrue(res.out().contains("Trust this certificate?"), res.out());
		var settings = settings(home, "guest");
		assertFalse(settings.section("agent").contains("private-key") || settings.section("cloud").get("host-signatures", "").length() > 0);
	}

	@Test
	void shell() throws Exception {
		var process = start(command(tmp, List.of(), "shell"));
		try (var rdr = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			// lines() stops at the first banner line; if no banner appears it reads until the
			// child exits or the class timeout ends the test.
			assertTrue(rdr.lines().anyMatch(line -> line.contains("--== Cloud Management ==--")));
		} finally {
			process.destroy();
		}
	}

	static Path home() throws Exception {
		// Creates tmp/homeN/.config/vmsee-agent and returns tmp/homeN, two levels up.
		return Files.createDirectories(Files.createTempDirectory(tmp, "home").resolve(".config/vmsee-agent")).getParent().getParent();
	}

	static List<String> command(Path home, List<String> jvm, String... args) {
		var cmd = new ArrayList<>(List.of(JAVA));
		cmd.addAll(jvm);
		// --scope and -Duser.home come after the main module, so they reach the program as
		// arguments, not as JVM options; jvm options go before -p.
		cmd.addAll(List.of("-p", LIB.toString(), "-m", MAIN, "--scope", "USER", "-Duser.home=" + home));
		cmd.addAll(List.of(args));
		return cmd;
	}

	static Process start(List<String> cmd) throws Exception {
		var builder = new ProcessBuilder(cmd).redirectErrorStream(true);
		// stubs/bin comes first so its commands take precedence over the system ones.
		builder.environment().put("PATH", STUBS.resolve("bin") + File.pathSeparator + System.getenv("PATH"));
		// The stubs/bin commands keep their files under tmp/state, which the tests inspect.
		builder.environment().put("VMSEE_STUB_STATE", tmp.resolve("state").toString());
		return builder.start();
	}

	static Result run(Path home, String input, String... args) throws Exception {
		return exec(input, command(home, List.of(), args));
	}

	static Result exec(String input, List<String> cmd) throws Exception {
		var process = start(cmd);
		try (var in = process.getOutputStream()) {
			// Closing stdin after the input means a prompt reads end of input rather than waiting;
			// empty input closes it at once.
			in.write(input.getBytes());
		}
		// Reads to end of stream before waitFor, so the child cannot block on a full output pipe.
		var out = new String(process.getInputStream().readAllBytes());
		return new Result(process.waitFor(), out);
	}

	/* Approves the user code on the cloud stand-in as soon as it is printed, as the user would. */
	static Result authorize(Path home, String... args) throws Exception {
		var cmd = new ArrayList<>(List.of("authorize"));
		cmd.addAll(List.of(args));
		var process = start(command(home, List.of(), cmd.toArray(new String[0])));
		var out = new StringBuilder();
		try (var rdr = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			// Reads lines as they arrive so the code is approved while the child is still polling.
			for (String line; (line = rdr.readLine()) != null;) {
				out.append(line).append('\n');
				var code = Pattern.compile("code is (\\w+)").matcher(line);
				if (code.find())
					URI.create(cloud + "/device?user_code=" + code.group(1)).toURL().openStream().close();
			}
		}
		return new Result(process.waitFor(), out.toString());
	}

	static void standIn(String ready, String source, String... args) throws Exception {
		var log = Files.createTempFile(tmp, "stand-in", ".log");
		// Runs a single-file Java source with every jar in LIB on the class path.
		var cmd = new ArrayList<>(List.of(JAVA, "-cp", LIB + File.separator + "*", STUBS.resolve(source).toString()));
		cmd.addAll(List.of(args));
		STAND_INS.add(new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start());
		// Polls the log every 100 ms up to 300 times, about 30 seconds, for the ready marker.
		for (int i = 0; i < 300 && !Files.readString(log).contains(ready); i++)
			Thread.sleep(100);
		assertTrue(Files.readString(log).contains(ready), Files.readString(log));
	}

	static int freePort() throws Exception {
		// Binding port 0 picks a free port; it is closed again before return, so the number is
		// only known to be free at that moment.
		try (var socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static JsonObject agents() throws Exception {
		try (var in = URI.create(cloud + "/agents").toURL().openStream()) {
			return Json.createReader(in).readObject();
		}
	}

	static INI settings(Path home, String name) {
		return INI.fromFile(settingsFile(home, name));
	}

	static Path settingsFile(Path home, String name) {
		return home.resolve(".config/vmsee-agent/" + name + ".ini");
	}

	static String publicKey(Path home, String name) throws Exception {
		// Derives the OpenSSH public key from the private key saved in the settings, read with an
		// empty passphrase.
		return SshKeyUtils.getOpenSSHFormattedKey(SshKeyUtils.getPrivateKey(settings(home, name).section("agent").get("private-key"), "").getPublicKey());
	}

	static List<Path> timers() throws Exception {
		try (var files = Files.list(tmp.resolve("state"))) {
			return files.filter(file -> file.toString().endsWith(".timer")).toList();
		}
	}

	/* The only timer's lines: the calendar time, then the command line. */
	static List<String> timer() throws Exception {
		var timers = timers();
		// Fails unless there is exactly one timer.
		assertEquals(1, timers.size());
		return Files.readAllLines(timers.get(0));
	}
}
