/*
 * Builds the REST response objects for the API root and for backup tasks, and attaches up and self
 * links taken from the VmdkBackupController base URL. toRootResource gets its links from
 * VmdkBackupResourceLinks.buildLinks. getTasksResource turns each Task into a task resource
 * through getTaskResource, and both task methods get their links from createUpSelfLinks.
 */
package com.seldevel.vmdkbackup.resource;

import static org.springframework.hateoas.server.mvc.WebMvcLinkBuilder.linkTo;

import com.seldevel.vmdkbackup.VmdkBackupController;
import com.seldevel.vmdkbackup.domain.VmdkBackupProcessManager.Task;

import java.util.List;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.server.mvc.WebMvcLinkBuilder;
import org.springframework.stereotype.Component;

/**
 * This class implements the logic of copying fields from classes representing
 * domain objects to resources.Resource contains links while domain object
 * doesn't contain any links
 *
 */

@Component
public class ResourceAssembler {

  public ResourceAssembler() {
  }

  public RootResource toRootResource() {
    RootResource r = new RootResource();
    VmdkBackupResourceLinks l = new VmdkBackupResourceLinks();
    l.buildLinks();
    r.setLinks(l);
    return r;
  }

  /**
   * The collection's up link is the controller base and its self link is base/task. Count comes
   * from the input list size, so an empty list gives count 0 and no tasks.
   */
  public VmdkBackupTasksResource getTasksResource(List<Task> listTask) {
    VmdkBackupTasksResource retVal = new VmdkBackupTasksResource();

    for (Task t : listTask) {
      retVal.addRunningTask(getTaskResource(t));
    }
    retVal.setCount(listTask.size());
    retVal.setLinks(createUpSelfLinks(
        linkTo(VmdkBackupController.class), "task"));
    return retVal;
  }

  public VmdkBackupTaskResource getTaskResource(Task task) {
    VmdkBackupTaskResource retVal = new VmdkBackupTaskResource();
    retVal.setJobSessionId(task.getJobSessionId());
    retVal.setVmName(task.getVmName());
    retVal.setDisks(task.getDisks());
    // For job session id 42, up points at base/task and self at base/task/42. A null job session
    // id makes toString throw.
    retVal.setLinks(createUpSelfLinks(linkTo(VmdkBackupController.class)
        .slash("task"), task.getJobSessionId().toString()));
    return retVal;
  }

  private BaseResourceLinks createUpSelfLinks(WebMvcLinkBuilder startLinkBuilder,
      String resourceId) {
    BaseResourceLinks links = new BaseResourceLinks();
    // The up link is built from the builder before slash is called, so it stays at the starting
    // URL while self adds resourceId as one more segment.
    Link upLink = startLinkBuilder.withRel("up");
    Link selfLink = startLinkBuilder.slash(resourceId).withRel("self");
    links.setUp(upLink);
    links.setSelf(selfLink);
    return links;
  }

}
