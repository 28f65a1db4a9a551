// Stand-in for the host platform's com.garvozo.ignition.common.alarming.evaluation.ShelvedPath (not in the repository).
package com.garvozo.ignition.common.alarming.evaluation;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;

import java.util.Date;

/** An alarm source path that is shelved (its alarms hidden) until the expiration, and who shelved it. */
public class ShelvedPath {

    private final Path path;
    private final QualifiedPath user;
    private final Date expiration;

    public ShelvedPath(Path path, QualifiedPath user, Date expiration) {
        this.path = path;
        this.user = user;
        this.expiration = expiration;
    }

    public Path getPath() {
        return path;
    }

    public QualifiedPath getUser() {
        return user;
    }

    public Date getExpiration() {
        return expiration;
    }
}
