/*
 * Captures a gateway's redundancy state, either from a live RedundancyManager or from JSON: its
 * own activity level and node role, plus one entry per peer HTTP address. A private static Gson
 * registers the two nested adapters, and the toJson, toJsonTree and fromJson helpers on both
 * classes go through it, so all reading and writing uses the hand-written snake_case key mapping.
 * Peers are collected into an ImmutableSet, so duplicates collapse. Both classes are immutable
 * values whose equals, hashCode and toString cover every field.
 */
package com.garvozo.perspective.gateway.messages.json;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.metro.api.ServerId;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Optional;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Snapshot of the entire redundancy configuration for the gateway that we're sending in
 * the HelloResponse message.
 */
public class RedundancyStatus {

    /**
     * Shared by the outer class and Peer. Because both adapters are registered here, Peer objects
     * met while reading a RedundancyStatus are handed to Peer.GsonAdapter through the
     * deserialization context.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Peer.class, new Peer.GsonAdapter())
            .registerTypeAdapter(RedundancyStatus.class, new GsonAdapter())
            .create();

    private final ActivityLevel activityLevel;
    private final NodeRole role;
    private final ImmutableCollection<Peer> peers;

    /**
     * Used by the public constructor and by the deserializer, both of which pass an ImmutableSet;
     * the collection is stored as given.
     */
    private RedundancyStatus(@Nonnull ActivityLevel activityLevel,
                             @Nonnull NodeRole role,
                             @Nonnull ImmutableCollection<Peer> peers) {
        this.activityLevel = activityLevel;
        this.role = role;
        this.peers = peers;
    }

    /**
     * Reads level and role from getCurrentState() and builds the peer set from the addresses on
     * the other side of the pair.
     */
    public RedundancyStatus(@Nonnull RedundancyManager redundancyManager) {
        this(redundancyManager.getCurrentState().getActivityLevel(),
                redundancyManager.getCurrentState().getRole(),
                createPeers(redundancyManager));
    }

    private static ImmutableCollection<Peer> createPeers(@Nonnull RedundancyManager redundancyManager) {
        List<HttpURL> peerAddresses;
        // A master lists the backup addresses as its peers, and any other node lists the master
        // addresses; an empty address list gives an empty peer set.
        if (redundancyManager.isMaster()) {
            peerAddresses = redundancyManager.getAllHttpAddresses().getBackupAddresses();
        } else {
            peerAddresses = redundancyManager.getAllHttpAddresses().getMasterAddresses();
        }

        // One Peer per URL, but only the address and ports come from the URL. The name, activity
        // level and connected flag come from the manager's single peer address and connection
        // status, so every Peer in the set shares them. For example, two backup URLs with
        // different addresses give two Peers with the same name and state, while two URLs with
        // equal address and ports give equal Peers that collapse into one set entry. Through the
        // Optional chain, a null peer address yields a null name.
        return peerAddresses.stream()
                .map(httpURL -> new Peer(Optional.of(redundancyManager)
                        .map(RedundancyManager::getPeerAddress)
                        .map(ServerId::getServerName)
                        .orElse(null),
                        httpURL.getAddress(),
                        httpURL.getHttpPort(),
                        httpURL.getHttpsPort(),
                        redundancyManager.getPeerConnectionStatus().getActivityLevel(),
                        redundancyManager.getPeerConnectionStatus().isConnected())
                )
                .collect(ImmutableSet.toImmutableSet());
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping hash codes consistent with equality; the
        // peer set hashes by its contents.
        return new HashCodeBuilder(17, 37)
                .append(activityLevel)
                .append(role)
                .append(peers)
                .toHashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Compares exact classes, so an instance of a subclass never equals a RedundancyStatus.
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }

        RedundancyStatus that = (RedundancyStatus) o;

        // Peers compare as a set, so two statuses holding the same peers in a different iteration
        // order are equal.
        return new EqualsBuilder()
                .append(activityLevel, that.activityLevel)
                .append(role, that.role)
                .append(peers, that.peers)
                .isEquals();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("activityLevel", activityLevel)
                .append("role", role)
                .append("peers", peers)
                .toString();
    }

    /**
     * Immutable; only the name may be null, which getName exposes as an Optional and the
     * serializer omits.
     */
    public static class Peer {

        /**
         * These keys are shared by serialize and deserialize, so the JSON written and the JSON
         * read always use the same names.
         */
        private static final String NAME_KEY = "name";
        private static final String ADDRESS_KEY = "address";
        private static final String HTTP_PORT_KEY = "http_port";
        private static final String HTTPS_PORT_KEY = "https_port";
        private static final String ACTIVITY_LEVEL_KEY = "activity_level";
        private static final String CONNECTED_KEY = "connected";

        private final String name;
        private final String address;
        private final int httpPort;
        private final int httpsPort;
        private final ActivityLevel activityLevel;
        private final boolean connected;

        public Peer(@Nullable String name,
                    @Nonnull String address,
                    int httpPort,
                    int httpsPort,
                    @Nonnull ActivityLevel activityLevel,
                    boolean connected) {
            this.name = name;
            this.address = address;
            this.httpPort = httpPort;
            this.httpsPort = httpsPort;
            this.activityLevel = activityLevel;
            this.connected = connected;
        }

        @Nonnull
        public Optional<String> getName() {
            return Optional.ofNullable(name);
        }

        @Nonnull
        public String getAddress() {
            return address;
        }

        public int getHttpPort() {
            return httpPort;
        }

        public int getHttpsPort() {
            return httpsPort;
        }

        @Nonnull
        public ActivityLevel getActivityLevel() {
            return activityLevel;
        }

        public boolean isConnected() {
            return connected;
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder(17, 37)
                    .append(name)
                    .append(address)
                    .append(httpPort)
                    .append(httpsPort)
                    .append(activityLevel)
                    .append(connected)
                    .toHashCode();
        }

        @Override
        public boolean equals(Object that) {
            if (this == that) {
                return true;
            }

            if ((that == null) || (getClass() != that.getClass())) {
                return false;
            }

            Peer peer = (Peer) that;

            return new EqualsBuilder()
                    .append(name, peer.name)
                    .append(address, peer.address)
                    .append(httpPort, peer.httpPort)
                    .append(httpsPort, peer.httpsPort)
                    .append(activityLevel, peer.activityLevel)
                    .append(connected, peer.connected)
                    .isEquals();
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("name", name)
                    .append("address", address)
                    .append("httpPort", httpPort)
                    .append("httpsPort", httpsPort)
                    .append("activityLevel", activityLevel)
                    .append("connected", connected)
                    .toString();
        }

        public static class GsonAdapter implements JsonSerializer<Peer>, JsonDeserializer<Peer> {

            @Nonnull
            @Override
            public Peer deserialize(JsonElement jsonElement,
                                    Type type,
                                    JsonDeserializationContext jsonDeserializationContext) {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // The name is the only optional key, matching serialize, which leaves it out when
                // absent. Every other key must be present; otherwise get returns null and the
                // following getAs call fails.
                String name = jsonObject.has(NAME_KEY) ? jsonObject.get(NAME_KEY).getAsString() : null;
                String address = jsonObject.get(ADDRESS_KEY).getAsString();
                int httpPort = jsonObject.get(HTTP_PORT_KEY).getAsInt();
                int httpsPort = jsonObject.get(HTTPS_PORT_KEY).getAsInt();
                // Round-tripping relies on ActivityLevel.toString, used on write, returning the
                // constant name that valueOf accepts; an unknown name throws
                // IllegalArgumentException.
                ActivityLevel activityLevel = ActivityLevel.valueOf(jsonObject.get(ACTIVITY_LEVEL_KEY).getAsString());
                boolean connected = jsonObject.get(CONNECTED_KEY).getAsBoolean();

                return new Peer(name, address, httpPort, httpsPort, activityLevel, connected);
            }

            @Nonnull
            @Override
            public JsonElement serialize(Peer peer,
                                         Type type,
                                         JsonSerializationContext jsonSerializationContext) {
                JsonObject jsonObject = new JsonObject();

                peer.getName().ifPresent(name -> jsonObject.addProperty(NAME_KEY, name));
                jsonObject.addProperty(ADDRESS_KEY, peer.getAddress());
                jsonObject.addProperty(HTTP_PORT_KEY, peer.getHttpPort());
                jsonObject.addProperty(HTTPS_PORT_KEY, peer.getHttpsPort());
                jsonObject.addProperty(ACTIVITY_LEVEL_KEY, peer.getActivityLevel().toString());
                jsonObject.addProperty(CONNECTED_KEY, peer.isConnected());

                return jsonObject;
            }
        }

        @Nonnull
        public String toJson() {
            // Goes through the outer GSON so the registered Peer.GsonAdapter decides the layout.
            return RedundancyStatus.GSON.toJson(this, Peer.class);
        }

        @Nonnull
        public JsonElement toJsonTree() {
            // Used by the RedundancyStatus serializer to build each element of the peers array.
            return RedundancyStatus.GSON.toJsonTree(this, Peer.class);
        }
    }

    @Nonnull
    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }

    @Nonnull
    public NodeRole getRole() {
        return role;
    }

    @Nonnull
    public ImmutableCollection<Peer> getPeers() {
        return peers;
    }

    public static class GsonAdapter implements JsonDeserializer<RedundancyStatus>, JsonSerializer<RedundancyStatus> {

        private static final String ACTIVITY_LEVEL_KEY = "activity_level";
        private static final String ROLE_KEY = "role";
        private static final String PEERS_KEY = "peers";

        @Nonnull
        @Override
        public RedundancyStatus deserialize(JsonElement jsonElement,
                                            Type type,
                                            JsonDeserializationContext jsonDeserializationContext) {

            JsonObject jsonObject = jsonElement.getAsJsonObject();

            ActivityLevel activityLevel = ActivityLevel.valueOf(jsonObject.get(ACTIVITY_LEVEL_KEY).getAsString());
            NodeRole role = NodeRole.valueOf(jsonObject.get(ROLE_KEY).getAsString());
            // A missing peers key reads as an empty array and so an empty set. Each element is
            // handed back to the context as a Peer, reaching Peer.GsonAdapter when the Gson in use
            // has it registered, as GSON does.
            ImmutableCollection<Peer> peers = StreamSupport.stream((
                    jsonObject.has(PEERS_KEY) ?
                            jsonObject.getAsJsonArray(PEERS_KEY) :
                            new JsonArray()).spliterator(), false)
                    .map(peer -> jsonDeserializationContext.<Peer>deserialize(peer, Peer.class))
                    .collect(ImmutableSet.toImmutableSet());

            return new RedundancyStatus(activityLevel, role, peers);
        }

        @Nonnull
        @Override
        public JsonElement serialize(RedundancyStatus redundancyStatus,
                                     Type type,
                                     JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            // Role and activity level are written with toString and read back with valueOf, so the
            // two must agree on the constant names.
            jsonObject.addProperty(ACTIVITY_LEVEL_KEY, redundancyStatus.getActivityLevel().toString());
            jsonObject.addProperty(ROLE_KEY, redundancyStatus.getRole().toString());
            // Builds the array with Peer.toJsonTree instead of the context, so peers always use
            // GSON's Peer adapter; elements follow the set's iteration order.
            jsonObject.add(PEERS_KEY, redundancyStatus.getPeers().stream()
                    .map(Peer::toJsonTree)
                    .collect(JsonArray::new, JsonArray::add, JsonArray::addAll));

            return jsonObject;
        }
    }

    @Nonnull
    public static RedundancyStatus fromJson(@Nonnull String jsonString) {
        // Inverse of toJson; relies on GSON's registered adapters for both the outer object and
        // the peers.
        return GSON.fromJson(jsonString, RedundancyStatus.class);
    }

    @Nonnull
    public String toJson() {
        return GSON.toJson(this, RedundancyStatus.class);
    }

    @Nonnull
    public JsonElement toJsonTree() {
        // Gives a JsonElement rather than a string so a caller can embed it in a larger object, as
        // the HelloResponse serializer does for its redundancy key.
        return GSON.toJsonTree(this, RedundancyStatus.class);
    }
}
