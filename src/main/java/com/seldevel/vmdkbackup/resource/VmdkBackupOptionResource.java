package com.seldevel.vmdkbackup.resource;

/**
 * One option of vmdkbackup.conf: its default from the schema and the value selected in the file.
 */
public class VmdkBackupOptionResource {

  private String name;
  private Object defaultValue;
  private Object selectedValue;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  public Object getSelectedValue() {
    return selectedValue;
  }

  public void setSelectedValue(Object selectedValue) {
    this.selectedValue = selectedValue;
  }

}
