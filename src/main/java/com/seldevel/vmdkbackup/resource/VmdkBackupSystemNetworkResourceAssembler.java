/*
 * Turns a list of network interface domain objects into one network resource whose id and name are
 * both "network". Each interface entry is copied through ResourceUtility's JSON round trip into a
 * VmdkBackupSystemNetworkResource.Interface.
 */
package com.seldevel.vmdkbackup.resource;

import com.seldevel.vmdkbackup.domain.VmdkBackupSystemNetworkInterface;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class VmdkBackupSystemNetworkResourceAssembler {

  /**
   * Returns the built resource without adding any links.
   */
  public VmdkBackupSystemNetworkResource toResource (List<VmdkBackupSystemNetworkInterface> networkInterfaces) {
    VmdkBackupSystemNetworkResource resource = buildNetworkResource(networkInterfaces);
    //network has no links
    
    return resource;
  }
  
  public VmdkBackupSystemNetworkResource buildNetworkResource(List<VmdkBackupSystemNetworkInterface> networkInterfaces) {
    VmdkBackupSystemNetworkResource resource = new VmdkBackupSystemNetworkResource();
    resource.setId("network");
    resource.setName("network");
    List<VmdkBackupSystemNetworkResource.Interface> innerResource = new ArrayList<VmdkBackupSystemNetworkResource.Interface> ();
    // Input order is kept. An empty list gives an empty interfaces list, and any conversion
    // failure comes out as VmdkBackupException.
    for(VmdkBackupSystemNetworkInterface networkInterface : networkInterfaces) {
      VmdkBackupSystemNetworkResource.Interface iface = ResourceUtility.buildResourceFromDomainObject (networkInterface, VmdkBackupSystemNetworkResource.Interface.class);
      innerResource.add(iface);
    }
    resource.setInterfaces(innerResource);
    return resource;
  }
  
}
