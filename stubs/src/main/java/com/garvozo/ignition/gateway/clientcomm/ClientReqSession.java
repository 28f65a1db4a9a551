// Stand-in for the host platform's com.garvozo.ignition.gateway.clientcomm.ClientReqSession (not in the repository).
package com.garvozo.ignition.gateway.clientcomm;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * The gateway session of a connected designer or client. Like a servlet container's session it tells an
 * attribute value that listens when it is bound and unbound.
 */
@SuppressWarnings("deprecation")
public class ClientReqSession implements HttpSession {

    private final String id;
    private final String publicId = UUID.randomUUID().toString();
    private final long creationTime = System.currentTimeMillis();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private volatile long lastAccessedTime = creationTime;
    private volatile int maxInactiveInterval = 1800;
    private volatile Locale locale;
    private volatile boolean valid = true;

    public ClientReqSession(String id, Locale locale) {
        this.id = id;
        this.locale = locale;
    }

    /** An id of the session that may be shown, unlike the session id itself. */
    public String getPublicId() {
        return publicId;
    }

    public Locale getLocale() {
        return locale;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public long getLastAccessedTime() {
        // Never changes after creation in this stub, while a servlet container moves it to the
        // time of each request in the session.
        return lastAccessedTime;
    }

    @Override
    public ServletContext getServletContext() {
        // Null in this stub; under the HttpSession contract it is the servlet context the session
        // belongs to.
        return null;
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
    }

    @Override
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    @Override
    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return null;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Object getValue(String name) {
        return getAttribute(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public String[] getValueNames() {
        return attributes.keySet().toArray(new String[0]);
    }

    @Override
    public void setAttribute(String name, Object value) {
        if (value == null) {
            removeAttribute(name);
            return;
        }
        Object old = attributes.put(name, value);
        if (old != value) {
            if (value instanceof HttpSessionBindingListener) {
                ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name, value));
            }
            unbound(name, old);
        }
    }

    @Override
    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    @Override
    public void removeAttribute(String name) {
        unbound(name, attributes.remove(name));
    }

    @Override
    public void removeValue(String name) {
        removeAttribute(name);
    }

    private void unbound(String name, Object old) {
        if (old instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener) old).valueUnbound(new HttpSessionBindingEvent(this, name, old));
        }
    }

    @Override
    public void invalidate() {
        // No method reads this flag, so later calls do not throw IllegalStateException as the
        // HttpSession contract requires.
        valid = false;
        for (String name : attributes.keySet()) {
            removeAttribute(name);
        }
    }

    @Override
    public boolean isNew() {
        // Always false in this stub; a servlet container answers true until the client joins the
        // session.
        return false;
    }

    /**
     * The signed-in user of a session, kept under the "authUser" attribute.
     */
    public static class User {
        private final com.garvozo.ignition.common.user.User user;
        private final ImmutableCollection<SecurityLevelConfig> securityLevels;

        public User(com.garvozo.ignition.common.user.User user, ImmutableCollection<SecurityLevelConfig> securityLevels) {
            this.user = user;
            this.securityLevels = securityLevels == null ? ImmutableSet.of() : securityLevels;
        }

        public Optional<com.garvozo.ignition.common.user.User> getUser() {
            return Optional.ofNullable(user);
        }

        public ImmutableCollection<SecurityLevelConfig> getSecurityLevels() {
            return securityLevels;
        }
    }
}
