/*
 * D-Bus interface through which the agent publishes its status as bound properties: state, last
 * error and trace, callback details, server reconnection timing, start time and API version. It
 * also carries two signals, one for state transitions and one for expiry changes. The interface
 * name is shared, while a separate bus name is declared for the guest variant.
 */
package com.mivarex.vmsee.agent.tools;

import com.mivarex.vmsee.agent.lib.AgentState;

import org.freedesktop.dbus.annotations.DBusBoundProperty;
import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.messages.DBusSignal;

@DBusInterfaceName(AgentStatus.DBUS_INTERFACE_NAME)
public interface AgentStatus extends DBusInterface {

	public final static String DBUS_INTERFACE_NAME = "com.mivarex.vmsee.agent.AgentStatus";
	public final static String BUS_NAME = "com.mivarex.vmsee.agent.AgentStatus";
	public final static String GUEST_BUS_NAME = "com.mivarex.vmsee.agent.GuestAgentStatus";

	@DBusBoundProperty
	AgentState getState();

	@DBusBoundProperty
	String getLastError();

	@DBusBoundProperty
	String getLastErrorTrace();

	@DBusBoundProperty
	boolean isCallbackActive();

	@DBusBoundProperty
	String getClientIdentifier();

	@DBusBoundProperty
	String getCallbackId();

	@DBusBoundProperty
	String getCallbackUser();

	@DBusBoundProperty
	String getMemo();

	@DBusBoundProperty
	long getRemainingTimeBeforeNextServerConnectionAttempt();

	@DBusBoundProperty
	long getServerConnectionRetryInterval();

	@DBusBoundProperty
	long getStartedTime();

	/**
	 * This getter has no bound-property annotation, so it is exposed as a D-Bus method rather than
	 * a property.
	 */
	String getObjectPath();

	@DBusBoundProperty
	int getAPIVersion();

	public static class StateChange extends DBusSignal {
		public final AgentState oldState;
		public final AgentState newState;

		public StateChange(String path, AgentState oldState, AgentState newState) throws DBusException {
			// The signal body carries the old state then the new state, in that order, and the
			// fields keep copies for direct access.
			super(path, new Object[] { oldState, newState });
			this.oldState = oldState;
			this.newState = newState;
		}

		public AgentState getOldState() {
			return oldState;
		}

		public AgentState getNewState() {
			return newState;
		}

	}

	public static class ExpiryChanged extends DBusSignal {
		public final long newExpiry;

		public ExpiryChanged(String path, long newExpiry) throws DBusException {
			// The signal body holds the single expiry value, which is also kept in a field.
			super(path, new Object[] { newExpiry });
			this.newExpiry = newExpiry;
		}

		public long getNewExpiry() {
			return newExpiry;
		}

	}
}
