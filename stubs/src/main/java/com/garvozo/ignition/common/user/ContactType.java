// Stand-in for the host platform's com.garvozo.ignition.common.user.ContactType (not in the repository).
package com.garvozo.ignition.common.user;

public class ContactType {
}
