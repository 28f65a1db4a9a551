// Stand-in for the host platform's com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager (not in the repository).
package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.gateway.messages.PushNotification;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The designer's link to its gateway. The host registers, per module, the object that answers
 * that module's RPC calls; notifications it pushes reach the listeners.
 */
public class GatewayConnectionManager implements GatewayConnection {
    private static final GatewayConnectionManager INSTANCE = new GatewayConnectionManager();

    private final Map<String, Object> rpcHandlers = new ConcurrentHashMap<>();
    private final List<FilteredPushNotificationListener> listeners = new CopyOnWriteArrayList<>();

    public static GatewayConnectionManager getInstance() {
        return INSTANCE;
    }

    private volatile com.garvozo.ignition.common.gateway.HttpURL gatewayAddress =
        new com.garvozo.ignition.common.gateway.HttpURL("localhost", 8088, 8043, false);
    private final GatewayInterface gatewayInterface = new GatewayInterface();

    /** The address the designer was launched against (the stand-in host: a local gateway). */
    @Override
    public com.garvozo.ignition.common.gateway.HttpURL getGatewayAddress() {
        return gatewayAddress;
    }

    /** The gateway's web root, e.g. "http://localhost:8088" (no trailing slash). */
    public String getGatewayWebURL() {
        return gatewayAddress.toString();
    }

    public void setGatewayAddress(com.garvozo.ignition.common.gateway.HttpURL gatewayAddress) {
        this.gatewayAddress = gatewayAddress;
    }

    @Override
    public List<com.garvozo.ignition.common.gateway.HttpURL> getAllAddresses() {
        return List.of(gatewayAddress);
    }

    @Override
    public GatewayInterface getGatewayInterface() {
        return gatewayInterface;
    }

    public void registerRpcHandler(String moduleId, Object handler) {
        rpcHandlers.put(moduleId, handler);
    }

    public Object getRpcHandler(String moduleId) {
        return rpcHandlers.get(moduleId);
    }

    /** Up once the host has connected at least one module's RPC handler. */
    public boolean isConnectionUp() {
        return !rpcHandlers.isEmpty();
    }

    public void addPushNotificationListener(FilteredPushNotificationListener listener) {
        listeners.add(listener);
    }

    /** Drops the listeners when the designer that holds this connection closes. */
    public void removePushNotificationListeners() {
        listeners.clear();
    }

    /** A notification the gateway pushed: each listener of its module id and message type receives it. */
    public void push(PushNotification notification) {
        listeners.forEach(listener -> listener.offer(notification));
    }

}
