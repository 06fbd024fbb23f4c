/*
 * Holds the links of the system resource: self at base/system, up at the controller base, and four
 * related links to sub-paths of system. The public PATH_ constants supply those segment names. The
 * four fields declared here start null until buildLinks runs.
 */
package com.seldevel.vmdkbackup.resource;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo;

import com.seldevel.vmdkbackup.VmdkBackupController;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;

public class VmdkBackupSystemResourceLinks extends BaseResourceLinks {

  private Link availablememory;
  private Link cpucore;
  private Link workinfo;
  private Link network;
  
  public static final String PATH_AVAILABLEMEMORY = "availablememory";
  public static final String PATH_CPUCORE    = "cpucore";
  public static final String PATH_WORKINFO   = "workinfo";
  public static final String PATH_NETWORK    = "network";
  
  public Link getAvailablememory() {
    return availablememory;
  }

  public void setAvailablememory(Link availablememory) {
    this.availablememory = availablememory;
  }

  public Link getCpucore() {
    return cpucore;
  }

  public void setCpucore(Link cpucore) {
    this.cpucore = cpucore;
  }

  public Link getWorkinfo() {
    return workinfo;
  }

  public void setWorkinfo(Link workinfo) {
    this.workinfo = workinfo;
  }
  
  public Link getNetwork() {
    return network;
  }

  public void setNetwork(Link network) {
    this.network = network;
  }


  public void buildLinks() {
    // self link - the '/system' URI
    WebMvcLinkBuilder builder = linkTo(VmdkBackupController.class);
    Link selfLink = builder.slash("system").withRel("self");
    // Up goes to the controller base, one level above base/system.
    Link upLink = builder.withRel("up");
    setSelf(selfLink);
    setUp(upLink);

    // other links
    Link availablememoryLink = builder.slash("system").slash(PATH_AVAILABLEMEMORY).withRel("related");
    Link cpucoreLink = builder.slash("system").slash(PATH_CPUCORE).withRel("related");
    Link workinfoLink = builder.slash("system").slash(PATH_WORKINFO).withRel("related");
    Link networkLink = builder.slash("system").slash(PATH_NETWORK).withRel("related");
    
    setAvailablememory(availablememoryLink);
    setCpucore(cpucoreLink);
    setWorkinfo(workinfoLink);
    setNetwork(networkLink);
  }
  
}
