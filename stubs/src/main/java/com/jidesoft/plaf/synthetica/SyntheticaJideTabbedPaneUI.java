// Stand-in for JIDE's com.jidesoft.plaf.synthetica.SyntheticaJideTabbedPaneUI (not in jide-oss).
package com.jidesoft.plaf.synthetica;

import com.jidesoft.plaf.basic.BasicJideTabbedPaneUI;

/**
 * Draws as BasicJideTabbedPaneUI, not Synthetica.
 */
public class SyntheticaJideTabbedPaneUI extends BasicJideTabbedPaneUI {
}
