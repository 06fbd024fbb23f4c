/*
 * Bean of three optional HATEOAS links. The class-level NON_NULL inclusion makes Jackson drop any
 * link left unset, so the JSON carries only the keys a resource filled in.
 */
package com.seldevel.vmdkbackup.resource;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.springframework.hateoas.Link;

/**
 * The links every resource may carry; links left null are not written.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class BaseResourceLinks {

  private Link self;
  private Link up;
  /**
   * Present on GET /conf, where tests check for it.
   */
  private Link edit;

  public Link getSelf() {
    return self;
  }

  public void setSelf(Link self) {
    this.self = self;
  }

  public Link getUp() {
    return up;
  }

  public void setUp(Link up) {
    this.up = up;
  }

  public Link getEdit() {
    return edit;
  }

  public void setEdit(Link edit) {
    this.edit = edit;
  }

}
