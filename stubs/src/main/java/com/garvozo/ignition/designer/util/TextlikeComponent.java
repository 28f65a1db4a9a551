// Stand-in for the host platform's com.garvozo.ignition.designer.util.TextlikeComponent (not in the repository).
package com.garvozo.ignition.designer.util;

public class TextlikeComponent {
}
