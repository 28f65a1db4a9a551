/*
 * Lists the supported symbols, each with a display name, a component type and an optional variant,
 * and turns them into CSS attribute selectors. Lookups go by display name or by type, and a fixed
 * set picks out every symbol except the valve.
 */
package com.garvozo.perspective.common.config.symbols;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public enum Symbols {
    TWO_WAY_VALVE("2 Way Valve", "ia.symbol.valve", ""),
    CENTRIFUGAL_PUMP("Centrifugal Pump", "ia.symbol.pump", "centrifugal"),
    VACUUM_PUMP("Vacuum Pump", "ia.symbol.pump", "vacuum"),
    MOTOR("Motor", "ia.symbol.motor", ""),
    SENSOR("Sensor", "ia.symbol.sensor", ""),
    CYLINDRICAL_TANK("Cylindrical Tank", "ia.symbol.vessel", "");

    private final String name;
    private final String type;
    private final String variant;

    Symbols(String name, String type, String variant) {
        this.name = name;
        this.type = type;
        this.variant = variant;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds the data-variant part only when the variant is not blank: CENTRIFUGAL_PUMP gives
     * [data-component="ia.symbol.pump"][data-variant="centrifugal"], MOTOR just
     * [data-component="ia.symbol.motor"].
     */
    public String getSelector() {
        return String.format("[data-component=\"%s\"]", type) +
            (StringUtils.isNotBlank(variant) ? String.format("[data-variant=\"%s\"]", variant) : "");
    }

    /**
     * Matches the display name exactly and case-sensitively, such as "Vacuum Pump", not the
     * constant name; any other string throws IllegalArgumentException.
     */
    public static Symbols ofName(String name) {
        return Stream.of(values())
            .filter(symbols -> symbols.name.equals(name))
            .findAny()
            .orElseThrow(() -> new IllegalArgumentException("Not a valid symbol - " + name));
    }

    public String getType() {
        return type;
    }

    public String getVariant() {
        return variant;
    }

    /**
     * Unlike ofName this never throws: "ia.symbol.pump" returns both pumps in declaration order
     * and an unknown type returns an empty list.
     */
    public static List<Symbols> ofType(String type) {
        return Stream.of(values())
            .filter(symbols -> symbols.type.equals(type))
            .collect(Collectors.toList());
    }

    /**
     * Listed by hand, so a new constant appears here only if added to this set; the returned set
     * is immutable.
     */
    public static Set<Symbols> nonValveSymbols() {
        return Set.of(CENTRIFUGAL_PUMP, VACUUM_PUMP, MOTOR, SENSOR, CYLINDRICAL_TANK);
    }
}
