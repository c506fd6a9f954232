/*
 * Stand-in for the VMSee agent service, another program: it owns a bus name on the session bus
 * and exports at "/" the AgentStatus that vmsee-do's status reads, with the state, last error,
 * its trace and the time to the next reconnection taken from the command line.
 *
 *   java -cp 'tools/target/lib/*' stubs/agent/AgentService.java BUS_NAME STATE [LAST_ERROR [TRACE [RECONNECT_MS]]]
 *
 * BUS_NAME is com.mivarex.vmsee.agent.AgentStatus or com.mivarex.vmsee.agent.GuestAgentStatus;
 * RECONNECT_MS defaults to -1, no reconnection pending.
 */
import com.mivarex.vmsee.agent.lib.AgentState;
import com.mivarex.vmsee.agent.tools.AgentStatus;

import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;

public class AgentService implements AgentStatus {

	private final String[] args;
	private final long started = System.currentTimeMillis();

	AgentService(String[] args) {
		this.args = args;
	}

	private String arg(int index, String defaultValue) {
		return args.length > index ? args[index] : defaultValue;
	}

	public static void main(String[] args) throws Exception {
		var conn = DBusConnectionBuilder.forSessionBus().build();
		conn.requestBusName(args[0]);
		conn.exportObject("/", new AgentService(args));
		System.out.println("Agent service stand-in owns " + args[0]);
		Thread.sleep(Long.MAX_VALUE);
	}

	@Override
	public AgentState getState() {
		return AgentState.valueOf(arg(1, "IDLE"));
	}

	@Override
	public String getLastError() {
		return arg(2, "");
	}

	@Override
	public String getLastErrorTrace() {
		return arg(3, "");
	}

	@Override
	public long getRemainingTimeBeforeNextServerConnectionAttempt() {
		return Long.parseLong(arg(4, "-1"));
	}

	@Override
	public boolean isCallbackActive() {
		return false;
	}

	@Override
	public String getClientIdentifier() {
		return "";
	}

	@Override
	public String getCallbackId() {
		return "";
	}

	@Override
	public String getCallbackUser() {
		return "";
	}

	@Override
	public String getMemo() {
		return "";
	}

	@Override
	public long getServerConnectionRetryInterval() {
		return 60000;
	}

	@Override
	public long getStartedTime() {
		return started;
	}

	@Override
	public String getObjectPath() {
		return "/";
	}

	@Override
	public int getAPIVersion() {
		return 1;
	}
}
