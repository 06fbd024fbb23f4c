/*
 * Collects task resources together with a count and the inherited links.
 */
package com.seldevel.vmdkbackup.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Resource class for running tasks
 *
 */
public class VmdkBackupTasksResource extends BaseResourceSupport {
  private List<VmdkBackupTaskResource> runningTasks = new ArrayList<VmdkBackupTaskResource>();
  /**
   * Set separately from the list. ResourceAssembler sets it to the input size, so it matches
   * runningTasks only while nothing else adds or replaces entries.
   */
  private int count;

  public List<VmdkBackupTaskResource> getRunningTasks() {
    return runningTasks;
  }

  public void setRunningTasks(List<VmdkBackupTaskResource> runningTasks) {
    this.runningTasks = runningTasks;
  }

  /**
   * Adds to whichever list is current, including one stored by setRunningTasks.
   */
  public void addRunningTask(VmdkBackupTaskResource t) {
    runningTasks.add(t);
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

}
