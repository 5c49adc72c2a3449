/*
 * Client operating systems, each mapped to Font Awesome icon classes. OSX and IOS share the Apple
 * icon, and OTHER gets a generic device icon.
 */
package com.mivarex.plugins.vpn;

public enum OperatingSystem {
	WINDOWS, LINUX, OSX, ANDROID, IOS, OTHER;
	
	public String toIcon() {
		switch(this) {
		case LINUX:
			return "fa-brands fa-linux";
		case WINDOWS:
			return "fa-brands fa-windows";
		case OSX:
			return "fa-brands fa-apple";
		case IOS:
			return "fa-brands fa-apple";
		case ANDROID:
			return "fa-brands fa-android";
		default:
			return "fa-solid fa-laptop-mobile";
		}
	}
}
