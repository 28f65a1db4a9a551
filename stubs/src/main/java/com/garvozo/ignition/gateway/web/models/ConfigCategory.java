// Stand-in for the host platform's com.garvozo.ignition.gateway.web.models.ConfigCategory (not in the repository).
package com.garvozo.ignition.gateway.web.models;

public class ConfigCategory {
}
