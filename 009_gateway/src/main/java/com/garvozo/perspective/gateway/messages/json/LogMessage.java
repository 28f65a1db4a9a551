/*
 * Holds one log entry, made up of a numeric level, its text and a timestamp, and the nested
 * Deserializer builds it from a JSON object with short keys.
 */
package com.garvozo.perspective.gateway.messages.json;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

public class LogMessage {
  public final int level;
  public final String message;
  public final Date timestamp;

  public LogMessage(int level, String message, Date timestamp) {
    this.level = level;
    this.message = message;
    this.timestamp = timestamp;
  }

  public static class Deserializer implements JsonDeserializer<LogMessage> {

    @Override
    public LogMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
      JsonObject obj = json.getAsJsonObject();

      String message = obj.get("m").getAsString();
      int level = obj.get("l").getAsInt();
      // "t" is read as milliseconds since the epoch, which is what the Date(long) constructor
      // expects; for example, a value of 1500 gives a Date 1.5 seconds after the epoch.
      Date timestamp = new Date(obj.get("t").getAsLong());

      return new LogMessage(level, message, timestamp);
    }
  }
}
