// Stand-in for the host platform's com.garvozo.ignition.common.tags.model.SecurityContext (not in the repository).
package com.garvozo.ignition.common.tags.model;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/** The security levels that tag reads and writes run with. */
public class SecurityContext {

    /** The context of the code running on this thread. */
    public static final ThreadLocal<SecurityContext> THREAD_LOCAL = new ThreadLocal<>();

    private static final SecurityContext SYSTEM = new SecurityContext(ImmutableList.of(), true);

    private final ImmutableList<SecurityLevelConfig> securityLevels;
    private final boolean system;

    private SecurityContext(Collection<SecurityLevelConfig> securityLevels, boolean system) {
        this.securityLevels = ImmutableList.copyOf(securityLevels);
        this.system = system;
    }

    public static SecurityContext fromSecurityLevels(Collection<SecurityLevelConfig> securityLevels) {
        return new SecurityContext(securityLevels, false);
    }

    /** The gateway's own context, not limited by any user's levels. */
    public static SecurityContext systemContext() {
        return SYSTEM;
    }
}
