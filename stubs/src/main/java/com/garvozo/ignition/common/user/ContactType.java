// Stand-in for the host platform's com.garvozo.ignition.common.user.ContactType (not in the repository).
package com.garvozo.ignition.common.user;

/** The kinds of contact info. */
public enum ContactType {
    EMAIL("email"), PHONE("phone"), SMS("sms");

    private final String contactType;

    ContactType(String contactType) {
        this.contactType = contactType;
    }

    /** The type name a ContactInfo carries. */
    public String getContactType() {
        return contactType;
    }
}
