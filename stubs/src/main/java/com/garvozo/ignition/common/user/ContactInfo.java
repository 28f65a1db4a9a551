// Stand-in for the host platform's com.garvozo.ignition.common.user.ContactInfo (not in the repository).
package com.garvozo.ignition.common.user;

public class ContactInfo {
}
