/*
 * Converts an object into another class by writing it to a JSON string with one shared Jackson
 * ObjectMapper, then reading that string back as the target type.
 */
package com.seldevel.vmdkbackup.resource;

import com.seldevel.vmdkbackup.exception.VmdkBackupException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ResourceUtility {

  private static ObjectMapper mapper = new ObjectMapper();

  static {
    // Properties in the JSON that the target class lacks are ignored instead of failing, so the
    // source object may carry extra fields.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  public static <T>T  buildResourceFromDomainObject(Object object,  Class<T> clazz) {
    try {
      String jsonString = mapper.writeValueAsString(object);
      return mapper.readValue(jsonString, clazz);
    } catch (Exception e) {
      // Any serialization or mapping failure is rethrown as VmdkBackupException, with the original
      // exception as its cause.
      throw new VmdkBackupException(e.getLocalizedMessage(), e);
    }
  }

}
