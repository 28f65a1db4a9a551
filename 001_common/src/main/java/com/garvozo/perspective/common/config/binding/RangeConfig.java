/*
 * A numeric range with optional bounds, where each bound is inclusive or exclusive. It is read
 * from JSON, written back to JSON and printed in interval notation.
 */
package com.garvozo.perspective.common.config.binding;

import com.garvozo.ignition.common.gson.JsonObject;

import java.math.BigDecimal;

public class RangeConfig {
	public final BigDecimal min;
	public final BigDecimal max;
	public final boolean exclusiveMin;
	public final boolean exclusiveMax;
	
	public static RangeConfig fromJson(JsonObject jsonObject) {
		// Bounds are parsed from their string form into BigDecimal, so "0.1" stays exactly 0.1; a
		// missing bound is null.
		BigDecimal min = jsonObject.has("min") ? new BigDecimal(jsonObject.get("min").getAsString()) : null;
		BigDecimal max = jsonObject.has("max") ? new BigDecimal(jsonObject.get("max").getAsString()) : null;
		
		boolean exclusiveMin = jsonObject.has("exclusiveMin") ? jsonObject.get("exclusiveMin").getAsBoolean() : false;
		boolean exclusiveMax = jsonObject.has("exclusiveMax") ? jsonObject.get("exclusiveMax").getAsBoolean() : false;
		
		return new RangeConfig(min, max, exclusiveMin, exclusiveMax);
	}
	
	public RangeConfig(BigDecimal min, BigDecimal max, boolean exclusiveMin, boolean exclusiveMax) {
		this.min = min;
		this.max = max;
		this.exclusiveMin = exclusiveMin;
		this.exclusiveMax = exclusiveMax;
	}
	
	/**
	 * Only non-null bounds and true flags are written, so fromJson on the output rebuilds the same
	 * values.
	 */
	public JsonObject toJsonObject() {
		JsonObject o = new JsonObject();
		if (min != null){
			o.addProperty("min", min);
		}
		if (max != null) {
			o.addProperty("max", max);
		}
		
		if (exclusiveMin) {
			o.addProperty("exclusiveMin", true);
		}
		if (exclusiveMax) {
			o.addProperty("exclusiveMax", true);
		}
		return o;
	}
	
	/**
	 * For example, an exclusive min of 0 with no max prints as "(0, ]".
	 */
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(exclusiveMin ? "(" : "[");
		
		if (min != null) {
			b.append(min.toString());
		}
		
		b.append(", ");
		if (max != null) {
			b.append(max.toString());
		}
		b.append(exclusiveMax ? ")" : "]");
		
		return b.toString();
	}
}
