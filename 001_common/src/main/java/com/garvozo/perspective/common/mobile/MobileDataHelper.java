package com.garvozo.perspective.common.mobile;

import com.garvozo.ignition.common.gson.JsonElement;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * Pairs a handler function name with the conversion of incoming JSON data into a Python object for
 * that handler.
 */
public class MobileDataHelper {

	@Nonnull
	private final String scriptName;

	/**
	 * Package-private, so outside this package only subclasses such as the NFC helper can create
	 * helpers.
	 */
	MobileDataHelper(@Nonnull String scriptName) {
		this.scriptName = scriptName;
	}

	// Determines the function name of the handler
	@Nonnull
	public String scriptName() {
		return scriptName;
	}

	// Constructs a PyObject based on the provided JsonData
	@Nullable
	public PyObject toPy(@Nullable JsonElement jsonData) {
		// Generic conversion of the whole element; a subclass overrides this for shaped data.
		return Py.java2py(jsonData);
	}
}
