/*
 * Holds a snapshot of the host's memory, virtual environment, localVsnapVersion and free SCSI node
 * count, plus the inherited links. Null String fields are left out of the JSON.
 */
package com.seldevel.vmdkbackup.resource;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * POJO for system resource
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class VmdkBackupSystemResource extends BaseResourceSupport {

  // see VmdkBackupSystem
  private long totalMemoryKB;
  /**
   * Both memory values are in kilobytes and are copied from VmdkBackupSystem by the system
   * assembler. Because they are primitives they default to 0 and are always serialized, unlike the
   * String fields.
   */
  private long availableMemoryKB;
  private String virtualEnv;
  private String localVsnapVersion;
  /**
   * Filled from VmdkBackupSystem.getAvailableScsiNodes; as a primitive int it is always written,
   * even when it is 0.
   */
  private int availableNumOfScsiNodes;

  public long getTotalMemoryKB() {
    return totalMemoryKB;
  }

  public void setTotalMemoryKB(long totalMemoryKB) {
    this.totalMemoryKB = totalMemoryKB;
  }

  public long getAvailableMemoryKB() {
    return availableMemoryKB;
  }

  public void setAvailableMemoryKB(long availableMemoryKB) {
    this.availableMemoryKB = availableMemoryKB;
  }

  public String getVirtualEnv() {
    return virtualEnv;
  }

  public void setVirtualEnv(String virtualEnv) {
    this.virtualEnv = virtualEnv;
  }

  public String getLocalVsnapVersion() {
    return localVsnapVersion;
  }

  public void setLocalVsnapVersion(String localVsnapVersion) {
    this.localVsnapVersion = localVsnapVersion;
  }

  public int getAvailableNumOfScsiNodes() {
    return availableNumOfScsiNodes;
  }

  public void setAvailableNumOfScsiNodes(int availableNumOfScsiNodes) {
    this.availableNumOfScsiNodes = availableNumOfScsiNodes;
  }

}
