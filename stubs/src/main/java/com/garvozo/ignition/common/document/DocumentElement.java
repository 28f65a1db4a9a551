// Stand-in for the host platform's com.garvozo.ignition.common.document.DocumentElement (not in the repository).
package com.garvozo.ignition.common.document;

public class DocumentElement {
}
