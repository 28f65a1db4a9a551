// Stand-in for the host platform's com.garvozo.ignition.common.user.User (not in the repository).
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A user of a user source: id, user name, named properties (first name, ...), contact info and roles. */
public class User {

    public static final Property<String> FirstName = new BasicProperty<>("firstname");
    public static final Property<String> LastName = new BasicProperty<>("lastname");

    private final Object id;
    private final String username;
    private final Map<Property<?>, Object> properties = new HashMap<>();
    private final List<ContactInfo> contactInfo = new ArrayList<>();
    private final List<String> roles = new ArrayList<>();

    public User(Object id, String username, Collection<String> roles, Collection<ContactInfo> contactInfo) {
        this.id = id;
        this.username = username;
        this.roles.addAll(roles);
        this.contactInfo.addAll(contactInfo);
    }

    public Object getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> property) {
        // Nothing fills properties here, so get gives null for every property in this stub, unlike
        // a real user, which returns its stored values.
        return (T) properties.get(property);
    }

    public List<ContactInfo> getContactInfo() {
        return contactInfo;
    }

    public Collection<String> getRoles() {
        return roles;
    }
}
