// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.NavLocation (not in the repository).
package com.garvozo.ignition.gateway.web.pages;

public enum NavLocation {
    Home, Status, Config
}
