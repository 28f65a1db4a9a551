// Stand-in for the host platform's com.garvozo.ignition.client.IgnitionLookAndFeel (not in the repository).
package com.garvozo.ignition.client;

import java.awt.Color;
import javax.swing.Icon;
import javax.swing.UIManager;

public class IgnitionLookAndFeel {
    /** The platform's palette, lightest (Base000) to darkest (Base900), and accent colours. */
    public static class Colors {
        public static final Color Active = new Color(0x47a9e6);
        public static final Color Base000 = new Color(0xffffff);
        public static final Color Base100 = new Color(0xf6f6f6);
        public static final Color Base300 = new Color(0xe4e4e4);
        public static final Color Base400 = new Color(0xd5d5d5);
        public static final Color Base500 = new Color(0xc9c9c9);
        public static final Color Base700 = new Color(0x797979);
        public static final Color Base800 = new Color(0x4d4d4d);
        public static final Color Base900 = new Color(0x2b2b2b);
        public static final Color Border = new Color(0xc9c9c9);
        public static final Color DisabledButtonForeground = new Color(0xa0a0a0);
        public static final Color DisabledForeground = new Color(0x9b9b9b);
        public static final Color IconDefault = new Color(0x5f5f5f);
        public static final Color IconNegative = new Color(0xd9423e);
        public static final Color IconPositive = new Color(0x3c9e46);
        public static final Color IconWarning = new Color(0xf0a500);
        public static final Color LiveValue = new Color(0x2f8fd1);
        public static final Color Primary = new Color(0x1b7fcc);
    }

    public static class StatusIcons {
        public static final Icon ErrorIcon = UIManager.getIcon("OptionPane.errorIcon");
    }
}
