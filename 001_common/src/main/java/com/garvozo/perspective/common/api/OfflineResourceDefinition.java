/*
 * Record describing a resource for offline use: its name, request path, storage path, extension,
 * version hash and whether it is required.
 */
package com.garvozo.perspective.common.api;

/** Definition of an offline resource. */
public record OfflineResourceDefinition(
    String name,
    String reqPath,
    String storagePath,
    String ext,
    String versionHash,
    Boolean isRequired) {

  /**
   * Shorter constructor that reuses reqPath as storagePath.
   */
  public OfflineResourceDefinition(
      String name,
      String reqPath,
      String ext,
      String versionHash,
      Boolean isRequired) {
    this(name, reqPath, reqPath, ext, versionHash, isRequired);
  }

}
