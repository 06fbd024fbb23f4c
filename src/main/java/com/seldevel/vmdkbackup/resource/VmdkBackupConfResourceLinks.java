/*
 * Fills the inherited self, edit and up links of the configuration resource: self and edit both
 * point at base/conf, and up points at the controller base.
 */
package com.seldevel.vmdkbackup.resource;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo;

import com.seldevel.vmdkbackup.VmdkBackupController;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;

public class VmdkBackupConfResourceLinks extends BaseResourceLinks {
  
  public void buildLinks() {
    // self link
    WebMvcLinkBuilder builder = linkTo(VmdkBackupController.class);
    Link selfLink = builder.slash("conf").withRel("self");
    // Up is taken from the builder without the conf segment, so it stays at the controller base.
    Link upLink = builder.withRel("up");
    Link editLink = builder.slash("conf").withRel("edit");
    setSelf(selfLink);
    setEdit(editLink);
    setUp(upLink);
  }
  
}
