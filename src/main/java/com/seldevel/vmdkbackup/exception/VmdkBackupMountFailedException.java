/*
 * Distinct VmdkBackupException subtype carrying only a message and/or cause. It exists so handlers
 * can single out this failure, and it adds no behavior.
 */
package com.seldevel.vmdkbackup.exception;

public class VmdkBackupMountFailedException extends VmdkBackupException {

	private static final long serialVersionUID = 8563302730987149376L;
	
	public VmdkBackupMountFailedException() {}
	
	public VmdkBackupMountFailedException(String message) {
		super(message);
	}
	
	public VmdkBackupMountFailedException(Throwable e) {
		super(e);
	}
	
	public VmdkBackupMountFailedException(String msg, Throwable e) {
		super(msg, e);
	}

}
