// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.KeyEditorField (not in the repository).
package com.garvozo.ignition.client.jsonedit;

public class KeyEditorField {
}
