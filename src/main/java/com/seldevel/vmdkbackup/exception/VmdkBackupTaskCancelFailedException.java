/*
 * Unchecked VmdkBackupException subtype without extra fields. Callers can catch it separately from
 * other backup failures, and its constructors simply hand message and cause to the parent.
 */
package com.seldevel.vmdkbackup.exception;

public class VmdkBackupTaskCancelFailedException extends VmdkBackupException {

	private static final long serialVersionUID = -5007926605205607827L;
	
	public VmdkBackupTaskCancelFailedException() {}
	
	public VmdkBackupTaskCancelFailedException(String message) {
		super(message);
	}
	
	public VmdkBackupTaskCancelFailedException(Throwable e) {
		super(e);
	}
	
	public VmdkBackupTaskCancelFailedException(String msg, Throwable e) {
		super(msg, e);
	}

}
