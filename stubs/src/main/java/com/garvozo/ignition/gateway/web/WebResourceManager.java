// Stand-in for the host platform's com.garvozo.ignition.gateway.web.WebResourceManager (not in the repository).
package com.garvozo.ignition.gateway.web;

public class WebResourceManager {
}
