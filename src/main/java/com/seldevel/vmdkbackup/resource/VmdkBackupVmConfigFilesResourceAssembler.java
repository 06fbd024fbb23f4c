/*
 * Builds a VM config files resource from a map of strings keyed by field name, copying each key
 * into the matching setter.
 */
package com.seldevel.vmdkbackup.resource;

import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class VmdkBackupVmConfigFilesResourceAssembler {

  /**
   * Returns the resource without adding any links.
   */
  public VmdkBackupVmConfigFilesResource toResource(Map<String,String> vmdkBackupVmConfigFiles) {
    VmdkBackupVmConfigFilesResource resource = buildVmConfigFilesResource(vmdkBackupVmConfigFiles);
    // need to add the links to the resource
    return resource;
  }

  public VmdkBackupVmConfigFilesResource buildVmConfigFilesResource(Map<String,String> vmdkBackupVmConfigFiles) {
    VmdkBackupVmConfigFilesResource resource = new VmdkBackupVmConfigFilesResource();
    // jobSessionId must be present and must be a decimal long: "1234" becomes 1234. A missing key
    // (null passed to parseLong) or a non-numeric value throws NumberFormatException.
    resource.setJobSessionId(Long.parseLong(vmdkBackupVmConfigFiles.get("jobSessionId")));
    // The remaining keys are optional. A missing key leaves its field null, so that field is
    // omitted from the JSON.
    resource.setVmId(vmdkBackupVmConfigFiles.get("vmId"));
    resource.setVmxPath(vmdkBackupVmConfigFiles.get("vmxPath"));
    resource.setVmxData(vmdkBackupVmConfigFiles.get("vmxData"));
    resource.setVmxfPath(vmdkBackupVmConfigFiles.get("vmxfPath"));
    resource.setVmxfData(vmdkBackupVmConfigFiles.get("vmxfData"));
    resource.setNvramPath(vmdkBackupVmConfigFiles.get("nvramPath"));
    resource.setNvramData(vmdkBackupVmConfigFiles.get("nvramData"));
    resource.setHost(vmdkBackupVmConfigFiles.get("host"));
    return resource;
  }

}
