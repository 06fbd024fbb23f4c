/*
 * Holds the result of a configuration check, keyed by uuid, as a resource with links; fields that
 * are null are left out of the JSON.
 */
package com.seldevel.vmdkbackup.resource;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class VmdkBackupCheckConfigResource extends BaseResourceSupport {
  @Deprecated
  private String sppHost;
  private String uuid;
  @Deprecated
  private String sppUrl;
  private String result;
  /**
   * Returned by the static getId, so the value is the same for every instance.
   */
  private static final String ID = "CHECK_CONFIG";

  @Deprecated
  public VmdkBackupCheckConfigResource(String sppHost, String uuid, String sppUrl,
      String result) {
    this.sppHost = sppHost;
    this.uuid = uuid;
    this.sppUrl = sppUrl;
    this.result = result;
  }

  /**
   * With this constructor sppHost and sppUrl stay null, so under the NON_NULL rule they are
   * omitted from the serialized output.
   */
  public VmdkBackupCheckConfigResource(String uuid, String result) {
    this.uuid = uuid;
    this.result = result;
  }

  @Deprecated
  public String getSppHost() {
    return sppHost;
  }

  @Deprecated
  public void setSppHost(String sppHost) {
    this.sppHost = sppHost;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  @Deprecated
  public String getSppUrl() {
    return sppUrl;
  }

  @Deprecated
  public void setSppUrl(String sppUrl) {
    this.sppUrl = sppUrl;
  }

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public static String getId() {
    return ID;
  }
}
