// Stand-in for the host platform's com.garvozo.ignition.designer.findreplace.SearchReplaceDialog (not in the repository).
package com.garvozo.ignition.designer.findreplace;

public class SearchReplaceDialog {
}
