/*
 * Describes one backup task (job session id, server, VM name and disks) for JSON output along with
 * the inherited links; null fields are dropped.
 */
package com.seldevel.vmdkbackup.resource;

import com.seldevel.vmdkbackup.domain.VmdkBackupProcessManager;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class VmdkBackupTaskResource extends BaseResourceSupport {

  private Long jobSessionId;
  /**
   * ResourceAssembler.getTaskResource never sets server, so on that path it stays null and is
   * omitted from the JSON.
   */
  private String server;
  private String vmName;
  /**
   * Starts as an empty list, but setDisks stores whatever list it is given without copying it,
   * including null, which would then be omitted.
   */
  private List<VmdkBackupProcessManager.Disk> disks = new ArrayList<>();

  public Long getJobSessionId() {
    return jobSessionId;
  }

  public void setJobSessionId(Long jobSessionId) {
    this.jobSessionId = jobSessionId;
  }

  public String getServer() {
    return server;
  }

  public void setServer(String server) {
    this.server = server;
  }

  public String getVmName() {
    return vmName;
  }

  public void setVmName(String vmName) {
    this.vmName = vmName;
  }

  public List<VmdkBackupProcessManager.Disk> getDisks() {
    return disks;
  }

  public void setDisks(List<VmdkBackupProcessManager.Disk> disks) {
    this.disks = disks;
  }

}
