/* Stand-in for liftlib's ElevatableSystemCommands, written from vmsee-do's calls. */
package com.sshtools.liftlib.commands;

import com.sshtools.liftlib.Elevator;

public class ElevatableSystemCommands extends SystemCommands {

	public ElevatableSystemCommands(Elevator elevator) {
		super(elevator, false, false, ProcessRedirect.INHERIT);
	}
}
