package com.garvozo.perspective.common.config.symbols;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The symbol states that have built-in themes. A state's name is also its CSS class suffix, e.g.
 * ".ia_symbolComponent--running". Valve states apply to the two-way valve, the others to every
 * other symbol. A state name that matches none of these is a user-defined state (CUSTOM), styled
 * from the default theme and applicable to all symbols.
 */
public enum SymbolStates {
    RUNNING("running", Symbols.nonValveSymbols()),
    STOPPED("stopped", Symbols.nonValveSymbols()),
    FAULTED("faulted", Symbols.nonValveSymbols()),
    OPEN("open", Set.of(Symbols.TWO_WAY_VALVE)),
    CLOSED("closed", Set.of(Symbols.TWO_WAY_VALVE)),
    PARTIALLY_CLOSED("partiallyClosed", Set.of(Symbols.TWO_WAY_VALVE)),
    FAILED_TO_OPEN("failedToOpen", Set.of(Symbols.TWO_WAY_VALVE)),
    FAILED_TO_CLOSE("failedToClose", Set.of(Symbols.TWO_WAY_VALVE)),
    /**
     * CUSTOM applies to every symbol.
     */
    CUSTOM("custom", Set.copyOf(Arrays.asList(Symbols.values())));

    private final String name;
    private final Set<Symbols> applicableSymbols;

    SymbolStates(String name, Set<Symbols> applicableSymbols) {
        this.name = name;
        this.applicableSymbols = applicableSymbols;
    }

    public String getName() {
        return name;
    }

    public Set<Symbols> getApplicableSymbols() {
        return applicableSymbols;
    }

    /**
     * Exact, case-sensitive match on the state name; any other name is a user-defined state and
     * gives CUSTOM.
     */
    public static SymbolStates ofName(String name) {
        // Matches the state name such as "running", not the constant name "RUNNING". Null or
        // unknown names give CUSTOM.
        return Stream.of(values())
            .filter(state -> state.name.equals(name))
            .findAny()
            .orElse(CUSTOM);
    }
}
