package com.seldevel.vmdkbackup.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * The options of vmdkbackup.conf, as GET /conf answers them and PUT /conf takes them.
 */
public class VmdkBackupConfResource extends BaseResourceSupport {

  private List<VmdkBackupOptionResource> options = new ArrayList<VmdkBackupOptionResource>();

  public List<VmdkBackupOptionResource> getOptions() {
    return options;
  }

  public void setOptions(List<VmdkBackupOptionResource> options) {
    this.options = options;
  }

}
