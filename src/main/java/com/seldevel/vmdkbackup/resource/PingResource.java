/*
 * Immutable answer: the two values are fixed in the constructor and only read back; tests expect
 * them from the VADP_VERSION and INSTANCE_ID properties.
 */
package com.seldevel.vmdkbackup.resource;

/**
 * The answer of GET /ping.
 */
public class PingResource {

  private final String version;
  private final String instanceId;

  public PingResource(String version, String instanceId) {
    this.version = version;
    this.instanceId = instanceId;
  }

  public String getVersion() {
    return version;
  }

  public String getInstanceId() {
    return instanceId;
  }

}
