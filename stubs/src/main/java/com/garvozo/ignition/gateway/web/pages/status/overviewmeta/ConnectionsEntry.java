// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.status.overviewmeta.ConnectionsEntry (not in the repository).
package com.garvozo.ignition.gateway.web.pages.status.overviewmeta;

public class ConnectionsEntry {
}
