// Stand-in for the host platform's com.garvozo.ignition.gateway.alarming.AlarmManager (not in the repository).
package com.garvozo.ignition.gateway.alarming;

public class AlarmManager {
}
