// Stand-in for the host platform's com.garvozo.ignition.client.IgnitionLookAndFeel (not in the repository).
package com.garvozo.ignition.client;

public class IgnitionLookAndFeel {
    public static class Colors {
        public static class Base000 {
        }
        public static class Base900 {
        }
        public static class DisabledForeground {
        }
        public static class Primary {
        }
    }
}
