// Stand-in for the host platform's com.garvozo.ignition.common.user.ContactInfo (not in the repository).
package com.garvozo.ignition.common.user;

/** One way to reach a user, e.g. type "email" with an address as value. */
public class ContactInfo {

    private final String contactType;
    private final String value;

    public ContactInfo(String contactType, String value) {
        this.contactType = contactType;
        this.value = value;
    }

    public String getContactType() {
        return contactType;
    }

    public String getValue() {
        return value;
    }
}
