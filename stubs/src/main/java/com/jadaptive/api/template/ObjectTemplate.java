/* Stand-in for the framework's object template, handed to computed table columns. */
package com.jadaptive.api.template;

public final class ObjectTemplate {
}
