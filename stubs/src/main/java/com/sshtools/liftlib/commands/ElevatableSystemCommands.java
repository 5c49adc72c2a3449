/* Stand-in for the privilege elevation library (liftlib): system commands that would run through an elevator (none are run here). */
package com.sshtools.liftlib.commands;

import com.sshtools.liftlib.Elevator;

public class ElevatableSystemCommands implements SystemCommands {

	public ElevatableSystemCommands(Elevator elevator) {
	}
}
