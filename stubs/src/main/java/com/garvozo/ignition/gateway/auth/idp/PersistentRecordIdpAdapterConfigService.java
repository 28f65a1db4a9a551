// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.idp.PersistentRecordIdpAdapterConfigService (not in the repository).
package com.garvozo.ignition.gateway.auth.idp;

import com.garvozo.ignition.common.auth.idp.IdpAdapterMeta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The identity provider configurations saved on the gateway, by id. The stand-in host has none unless added. */
public class PersistentRecordIdpAdapterConfigService {

    private final Map<String, IdpAdapterMeta> configs = new LinkedHashMap<>();

    /** The name of the provider saved under the id; empty when there is none. */
    public synchronized Optional<String> getName(String id) {
        return Optional.ofNullable(configs.get(id)).map(IdpAdapterMeta::getName);
    }

    public synchronized Map<String, IdpAdapterMeta> getAllMeta() {
        return new LinkedHashMap<>(configs);
    }
}
