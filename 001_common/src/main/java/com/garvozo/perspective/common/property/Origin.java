/*
 * Seven origin constants, with ANY holding all of them and allBut building a fresh set of every
 * constant except the given one.
 */
package com.garvozo.perspective.common.property;

import java.util.EnumSet;
import java.util.Set;

public enum Origin {

    Browser,
    Binding,
    BindingWriteback,
    Script,
    Delegate,
    Session,
    Project;

    public static final Set<Origin> ANY = EnumSet.allOf(Origin.class);

    public static Set<Origin> allBut(Origin origin) {
        return EnumSet.complementOf(EnumSet.of(origin));
    }

}
