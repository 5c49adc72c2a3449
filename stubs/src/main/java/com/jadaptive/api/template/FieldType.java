/* Stand-in for the framework's field types. */
package com.jadaptive.api.template;

public enum FieldType {
	BOOL, TEXT, TEXT_AREA, PASSWORD, INTEGER, LONG, ENUM, TIME, OBJECT_REFERENCE, OBJECT_EMBEDDED
}
