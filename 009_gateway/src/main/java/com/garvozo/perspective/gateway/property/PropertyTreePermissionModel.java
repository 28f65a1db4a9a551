package com.garvozo.perspective.gateway.property;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.common.property.PropertyAccess;

import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Defines what origins are allowed to write to specific paths, and which paths are allowed to
 * synchronize with the browser. This model is used to decide if the following {@link
 * PropertyTreeChangeEvent} should be applied, and result in client-facing updates.
 */
public abstract class PropertyTreePermissionModel {

    /**
     * A model that allows all writes and synchronization, regardless of origin;
     */
    public static final PropertyTreePermissionModel ALLOW_ALL = new PropertyTreePermissionModel() {
        // ALLOW_ALL overrides both checks, so the restriction list is never read.
        @Override
        protected Stream<Pair<JsonPath, PropertyAccess>> getRestrictions() {
            // not called
            throw new IllegalStateException();
        }

        @Override
        public boolean allowWrite(JsonPath path, Origin source) {
            return true;
        }

        @Override
        public boolean allowSync(JsonPath path) {
            return true;
        }
    };

    private static LoggerEx LOG = PerspectiveModule.getLogger("PropertyTreePermissionModel");

    protected abstract Stream<Pair<JsonPath, PropertyAccess>> getRestrictions();

    /**
     * Returns whether the write from the given origin is allowed.
     *
     * @param path   the path being written
     * @param source the origin of the write
     * @return true if the write is allowed
     */
    public boolean allowWrite(JsonPath path, Origin source) {
        boolean allow;

        // SYSTEM restrictions are checked first, so a path related to both a SYSTEM and a PUBLIC
        // entry is still limited to Session, Delegate or Project writes.
        if (getRestrictions().filter(r -> r.getRight() == PropertyAccess.SYSTEM)
            .anyMatch(r -> path.isRelatedTo(r.getLeft()))
        ) {
            // Browser writes are always refused here, even though the Browser branch below is
            // never reached.
            allow = source == Origin.Session || source == Origin.Delegate || source == Origin.Project;
        } else if (source == Origin.Browser && getRestrictions().filter(r -> r.getRight() != PropertyAccess.PUBLIC)
            .anyMatch(r -> path.isRelatedTo(r.getLeft()))
        ) {
            allow = false;
        } else {
            allow = true;
        }

        if (!allow) {
            LOG.warnf("Write from %s rejected: \"%s\"", source, path);
        }

        return allow;
    }

    /**
     * Returns whether this path is allowed to synchronize with the browser.
     *
     * @param path the path of a write event
     * @return true if the path can sync
     */
    public boolean allowSync(JsonPath path) {
        // A path is synced unless it relates to a PRIVATE entry; an empty restriction list allows
        // every path.
        return getRestrictions().filter(r -> r.getRight() == PropertyAccess.PRIVATE)
            .noneMatch(r -> path.isRelatedTo(r.getLeft()));
    }
}
