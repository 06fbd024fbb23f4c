/*
 * Distinct unchecked subtype of VmdkBackupException with no state of its own. Its constructors
 * forward message and cause, and catching it by type separates this failure from the rest.
 */
package com.seldevel.vmdkbackup.exception;

public class VmdkBackupTaskStopFailedException extends VmdkBackupException {

	private static final long serialVersionUID = -1402099180198220104L;
	
	public VmdkBackupTaskStopFailedException() {}
	
	public VmdkBackupTaskStopFailedException(String message) {
		super(message);
	}
	
	public VmdkBackupTaskStopFailedException(Throwable e) {
		super(e);
	}
	
	public VmdkBackupTaskStopFailedException(String msg, Throwable e) {
		super(msg, e);
	}
}
