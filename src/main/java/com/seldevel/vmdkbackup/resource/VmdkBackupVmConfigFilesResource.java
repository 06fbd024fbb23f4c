/*
 * Holds a VM's configuration files for one job session, the path and content of its vmx, vmxf and
 * nvram files, plus the VM id and host. Null entries are dropped from the JSON.
 */
package com.seldevel.vmdkbackup.resource;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class VmdkBackupVmConfigFilesResource extends BaseResourceSupport {

  /**
   * Boxed, so it can be null and then be omitted. The assembler, however, always parses a value
   * from its input map or throws.
   */
  private Long jobSessionId;
  private String vmId;
  /**
   * Each file is stored as a path and data pair, and the data is kept as a String exactly as it
   * was supplied.
   */
  private String vmxPath;
  private String vmxData;
  private String vmxfPath;
  private String vmxfData;
  private String nvramPath;
  private String nvramData;
  /**
   * The assembler fills this from the map's "host" key.
   */
  private String host;

  public Long getJobSessionId() {
    return jobSessionId;
  }

  public void setJobSessionId(Long jobSessionId) {
    this.jobSessionId = jobSessionId;
  }

  public String getVmId() {
    return vmId;
  }

  public void setVmId(String vmId) {
    this.vmId = vmId;
  }

  public String getVmxPath() {
    return vmxPath;
  }

  public void setVmxPath(String vmxPath) {
    this.vmxPath = vmxPath;
  }

  public String getVmxData() {
    return vmxData;
  }

  public void setVmxData(String vmxData) {
    this.vmxData = vmxData;
  }

  public String getVmxfPath() {
    return vmxfPath;
  }

  public void setVmxfPath(String vmxfPath) {
    this.vmxfPath = vmxfPath;
  }

  public String getVmxfData() {
    return vmxfData;
  }

  public void setVmxfData(String vmxfData) {
    this.vmxfData = vmxfData;
  }

  public String getNvramPath() {
    return nvramPath;
  }

  public void setNvramPath(String nvramPath) {
    this.nvramPath = nvramPath;
  }

  public String getNvramData() {
    return nvramData;
  }

  public void setNvramData(String nvramData) {
    this.nvramData = nvramData;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

}
