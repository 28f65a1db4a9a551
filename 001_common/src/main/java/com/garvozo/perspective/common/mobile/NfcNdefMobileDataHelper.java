/*
 * Converts an NFC NDEF JSON payload into Python values for a handler script. toPy pulls the
 * "messages" array, turns each object element into a dictionary through itemToDict, and converts
 * the collected dictionaries with Py.java2py. Elements that are not objects, or that lack required
 * tags, are dropped, so the result can hold fewer entries than the input.
 */
package com.garvozo.perspective.common.mobile;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.PerspectiveModule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyObject;

public class NfcNdefMobileDataHelper extends MobileDataHelper {

	public static final String MESSAGE_LIST_KEY = "messages";

	public NfcNdefMobileDataHelper(@Nonnull String scriptName) {
		super(scriptName);
	}

	/**
	 * Returns empty when type, payload or typeNameFormat is missing. If all three exist but
	 * payload is not a primitive, an empty dictionary is still returned, and the caller keeps it.
	 */
	private Optional<PyDictionary> itemToDict(JsonObject nfcMessage) {
		PyDictionary dict = null;

		if (nfcMessage.has("type") && nfcMessage.has("payload") && nfcMessage.has("typeNameFormat")) { // we require a "type", "payload" & "typeNameFormat" tag for assembly
			dict = new PyDictionary();
			if (nfcMessage.get("payload").isJsonPrimitive()) {
				String payload = nfcMessage.get("payload").getAsString();
				dict.put("type", nfcMessage.get("type").getAsString());
				dict.put("typeNameFormat", nfcMessage.get("typeNameFormat").getAsJsonPrimitive());
				dict.put("payload", payload);
				// provide common decodes so script authors don't have to do it
				byte[] decodedString = Base64.getDecoder().decode(payload.getBytes(StandardCharsets.UTF_8));
				String payloadString = new String(decodedString, StandardCharsets.UTF_8);
				dict.put("string", payloadString);
				dict.put("bytes", decodedString);
				// the ID is optional
				if (nfcMessage.has("id")) {
					JsonElement id = nfcMessage.get("id");
					// An id that is not a primitive is left out instead of rejecting the whole
					// message.
					if (id.isJsonPrimitive()) {
						dict.put("id", id.getAsString());
					}
				}
			}
		}
		return Optional.ofNullable(dict);
	}

	@Nullable
	@Override
	public PyObject toPy(@Nullable JsonElement dataObject) {
		List<PyDictionary> pyData = new ArrayList<>(2);

		// Data that is null or not an object is logged as a warning and still returns a converted
		// empty list. An object without a messages array gives the same empty result with no
		// warning.
		if (dataObject != null && dataObject.isJsonObject()) {
			JsonObject elem = dataObject.getAsJsonObject();
			if (elem.has(MESSAGE_LIST_KEY) && elem.get(MESSAGE_LIST_KEY).isJsonArray()) {
				JsonArray messages = elem.get(MESSAGE_LIST_KEY).getAsJsonArray();
				for (JsonElement msg : messages) {
					if (msg.isJsonObject()) {
						itemToDict(msg.getAsJsonObject()).ifPresent(pyData::add);
					}
				}
			}
		} else {
			PerspectiveModule.getLogger("Mobile.NfcNdef.Handler").warnf("Unable to apply nfc json data to handler, '%s' is not a JsonObject", String.valueOf(dataObject));
		}
		return Py.java2py(pyData);
	}
}
