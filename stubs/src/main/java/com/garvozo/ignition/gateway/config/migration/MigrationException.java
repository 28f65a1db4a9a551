// Stand-in for the host platform's com.garvozo.ignition.gateway.config.migration.MigrationException (not in the repository).
package com.garvozo.ignition.gateway.config.migration;

public class MigrationException extends Exception {

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
