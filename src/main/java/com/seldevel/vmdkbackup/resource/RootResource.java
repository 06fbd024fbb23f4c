package com.seldevel.vmdkbackup.resource;

/**
 * Carries only links, which ResourceAssembler.toRootResource sets.
 */
public class RootResource extends BaseResourceSupport {

  // no additional field for RootResource

}
