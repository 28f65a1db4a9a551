/*
 * Query result shapes; the lowercase names must match the JSON text exactly because valueOf is
 * used.
 */
package com.garvozo.perspective.common.config.binding;

public enum QueryReturnFormat {
    auto, json, dataset, scalar
}
