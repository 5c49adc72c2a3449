/* Stand-in for the framework's event handler. */
package com.jadaptive.api.events;

@FunctionalInterface
public interface EventHandler<E> {

	void handle(E event);
}
