package com.seldevel.vmdkbackup.resource;

/**
 * One /etc/hosts mapping in the body of POST /system/hostipmapping.
 */
public class HostIpMapping {

  private String hostname;
  private String ip;

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }
}
