/*
 * Enumerates four connection states in their declared order, idle first.
 */
package com.mivarex.vmsee.agent.lib;

public enum AgentState {
	IDLE, CONNECTING, CONNECTED, DISCONNECTING
}
