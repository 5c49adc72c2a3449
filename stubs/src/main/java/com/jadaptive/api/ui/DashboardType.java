/* Stand-in for the framework's dashboard type. */
package com.jadaptive.api.ui;

public interface DashboardType {

	int weight();

	String bundle();
}
