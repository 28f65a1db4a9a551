// Stand-in for the host platform's com.garvozo.ignition.common.alarming.evaluation.ShelvedPath (not in the repository).
package com.garvozo.ignition.common.alarming.evaluation;

public class ShelvedPath {
}
