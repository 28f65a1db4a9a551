// Stand-in for the host platform's com.garvozo.ignition.common.project.GlobalProps (not in the repository).
package com.garvozo.ignition.common.project;

public class GlobalProps {
}
