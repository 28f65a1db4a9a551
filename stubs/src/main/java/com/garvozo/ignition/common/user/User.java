// Stand-in for the host platform's com.garvozo.ignition.common.user.User (not in the repository).
package com.garvozo.ignition.common.user;

public class User {
}
