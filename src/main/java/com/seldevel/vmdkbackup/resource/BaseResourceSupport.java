package com.seldevel.vmdkbackup.resource;

/**
 * Superclass of the resources: holds the links written with each answer.
 */
public class BaseResourceSupport {

  private BaseResourceLinks links;

  public BaseResourceLinks getLinks() {
    return links;
  }

  public void setLinks(BaseResourceLinks links) {
    this.links = links;
  }

}
