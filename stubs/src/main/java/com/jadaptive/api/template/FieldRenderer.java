/* Stand-in for the framework's field renderers. */
package com.jadaptive.api.template;

public enum FieldRenderer {
	DEFAULT, CHECKBOX, RADIO_BUTTON, COLOR_CHOOSER
}
