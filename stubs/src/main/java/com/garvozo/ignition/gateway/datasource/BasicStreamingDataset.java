// Stand-in for the host platform's com.garvozo.ignition.gateway.datasource.BasicStreamingDataset (not in the repository).
package com.garvozo.ignition.gateway.datasource;

public class BasicStreamingDataset {
}
