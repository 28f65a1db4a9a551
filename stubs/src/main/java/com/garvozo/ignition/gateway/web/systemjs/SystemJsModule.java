// Stand-in for the host platform's com.garvozo.ignition.gateway.web.systemjs.SystemJsModule (not in the repository).
package com.garvozo.ignition.gateway.web.systemjs;

public class SystemJsModule {
}
