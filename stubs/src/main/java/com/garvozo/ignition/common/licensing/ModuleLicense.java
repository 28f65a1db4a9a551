// Stand-in for the host platform's module licence details (not in the repository).
package com.garvozo.ignition.common.licensing;

/**
 * The details that a module's licence key grants, by name.
 */
public interface ModuleLicense {

    String getLicenseDetail(String key);
}
