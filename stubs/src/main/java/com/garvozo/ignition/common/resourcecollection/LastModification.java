// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.LastModification (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

import com.google.gson.JsonObject;

import java.time.Instant;

/** Who last changed a resource, and when; kept in the resource's "lastModification" attribute. */
public class LastModification {

    /** The resource stamped as changed now by the actor. */
    public static Resource update(Resource resource, String actor) {
        JsonObject lastModification = new JsonObject();
        lastModification.addProperty("actor", actor);
        lastModification.addProperty("timestamp", Instant.now().toString());
        return resource.toBuilder().putAttribute("lastModification", lastModification).build();
    }
}
