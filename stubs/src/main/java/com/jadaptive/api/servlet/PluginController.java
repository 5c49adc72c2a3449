/* Stand-in for the framework's marker of a plugin's request handler. */
package com.jadaptive.api.servlet;

public interface PluginController {
}
