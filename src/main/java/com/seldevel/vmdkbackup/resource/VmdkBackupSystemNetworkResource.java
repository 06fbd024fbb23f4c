package com.seldevel.vmdkbackup.resource;

import com.seldevel.vmdkbackup.domain.VmdkBackupSystemNetworkInterface;

import java.util.List;

/**
 * The network interfaces of this machine.
 */
public class VmdkBackupSystemNetworkResource {

  private String id;
  private String name;
  private List<Interface> interfaces;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<Interface> getInterfaces() {
    return interfaces;
  }

  public void setInterfaces(List<Interface> interfaces) {
    this.interfaces = interfaces;
  }

  /**
   * One interface, with the properties of the domain interface that ResourceUtility copies.
   */
  public static class Interface extends VmdkBackupSystemNetworkInterface {
  }

}
