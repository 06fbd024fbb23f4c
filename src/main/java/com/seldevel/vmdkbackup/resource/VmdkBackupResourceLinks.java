/*
 * Holds the links of the API root: self and up both point at the controller base URL, and four
 * related links name the conf, task, system and logcollect sub-paths. The four fields declared
 * here start null, so buildLinks must run before they are read.
 */
package com.seldevel.vmdkbackup.resource;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo;

import com.seldevel.vmdkbackup.VmdkBackupController;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;

/**
 * Captures all the links
 * @see BaseResourceLinks
 *
 */
public class VmdkBackupResourceLinks extends BaseResourceLinks {

  private Link tasks;
  private Link conf;
  private Link system;
  private Link logcollect;

  public Link getTasks() {
    return tasks;
  }

  public void setTasks(Link tasks) {
    this.tasks = tasks;
  }

  public Link getConf() {
    return conf;
  }

  public void setConf(Link conf) {
    this.conf = conf;
  }

  public Link getSystem() {
    return system;
  }

  public void setSystem(Link system) {
    this.system = system;
  }

  public Link getLogcollect() {
    return logcollect;
  }

  public void setLogcollect(Link logcollect) {
    this.logcollect = logcollect;
  }

  public void buildLinks() {
    // self link
    WebMvcLinkBuilder builder = linkTo(VmdkBackupController.class);
    // Self and up are the same URL because the root has no parent above it.
    Link selfLink = builder.withRel("self");
    Link upLink = builder.withRel("up");
    setSelf(selfLink);
    setUp(upLink);

    // other links
    Link conf = builder.slash("conf").withRel("related");
    Link tasks = builder.slash("task").withRel("related");
    Link system = builder.slash("system").withRel("related");
    Link logcollect = builder.slash("logcollect").withRel("related");
    setConf(conf);
    setTasks(tasks);
    setSystem(system);
    setLogcollect(logcollect);
  }

}
