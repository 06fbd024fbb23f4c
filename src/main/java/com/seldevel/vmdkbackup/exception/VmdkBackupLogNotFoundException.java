/*
 * Subtype of VmdkBackupException with no fields or logic of its own. Callers can catch it by type,
 * and its constructors forward message and cause unchanged.
 */
package com.seldevel.vmdkbackup.exception;

public class VmdkBackupLogNotFoundException extends VmdkBackupException {

	private static final long serialVersionUID = 1955015989483697574L;

	public VmdkBackupLogNotFoundException() {}

	public VmdkBackupLogNotFoundException(String msg) {
		super(msg);
	}

	public VmdkBackupLogNotFoundException(Throwable e) {
		super(e);
	}
	
	public VmdkBackupLogNotFoundException(String msg, Throwable e) {
		super(msg, e);
	}
}
