/* Stand-in for the privilege elevation library (liftlib): system commands (none are run here). */
package com.sshtools.liftlib.commands;

public interface SystemCommands {
}
