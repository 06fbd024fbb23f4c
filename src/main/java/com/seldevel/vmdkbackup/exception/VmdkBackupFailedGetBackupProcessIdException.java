/*
 * VmdkBackupException subtype that adds no state or behavior. Its own type lets callers catch this
 * failure apart from the others, and each constructor passes its message and cause to the parent.
 */
package com.seldevel.vmdkbackup.exception;

public class VmdkBackupFailedGetBackupProcessIdException extends VmdkBackupException {

	private static final long serialVersionUID = -4302253555997486276L;
	
	public VmdkBackupFailedGetBackupProcessIdException() {}
	
	public VmdkBackupFailedGetBackupProcessIdException(String message) {
		super(message);
	}
	
	public VmdkBackupFailedGetBackupProcessIdException(Throwable e) {
		super(e);
	}
	
	public VmdkBackupFailedGetBackupProcessIdException(String msg, Throwable e) {
		super(msg, e);
	}

}
