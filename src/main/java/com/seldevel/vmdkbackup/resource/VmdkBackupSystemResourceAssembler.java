/*
 * Builds the system resource by reading values from VmdkBackupSystem's static getters and
 * attaching the system links from VmdkBackupSystemResourceLinks.
 */
package com.seldevel.vmdkbackup.resource;

import com.seldevel.vmdkbackup.domain.VmdkBackupSystem;

import org.springframework.stereotype.Component;

@Component
public class VmdkBackupSystemResourceAssembler {

  public VmdkBackupSystemResourceAssembler() {
    // default constructor
  }

  /**
   * Each call creates a new resource and a new link set, and this assembler caches nothing between
   * calls.
   */
  public VmdkBackupSystemResource getSystemResource() {
    VmdkBackupSystemResource resource = new VmdkBackupSystemResource();
    resource.setAvailableMemoryKB(VmdkBackupSystem.getAvailableMemKB());
    resource.setTotalMemoryKB(VmdkBackupSystem.getPhysicalTotalMemKB());
    resource.setAvailableNumOfScsiNodes(VmdkBackupSystem.getAvailableScsiNodes());
    resource.setVirtualEnv(VmdkBackupSystem.getVirtualEnv());
    resource.setLocalVsnapVersion(VmdkBackupSystem.getLocalVsnapVersion());
    VmdkBackupSystemResourceLinks l = new VmdkBackupSystemResourceLinks();
    l.buildLinks();
    resource.setLinks(l);
    return resource;
  }

}
