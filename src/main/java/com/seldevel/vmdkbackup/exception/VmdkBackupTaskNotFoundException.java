/*
 * VmdkBackupException subtype that only carries a message and/or cause. Its type lets handlers
 * react to this case specifically, and it adds no logic.
 */
package com.seldevel.vmdkbackup.exception;

public class VmdkBackupTaskNotFoundException extends VmdkBackupException {

	private static final long serialVersionUID = 8186747721358351847L;

	public VmdkBackupTaskNotFoundException() {}

	public VmdkBackupTaskNotFoundException(String msg) {
		super(msg);
	}

	public VmdkBackupTaskNotFoundException(Throwable e) {
		super(e);
	}
	
	public VmdkBackupTaskNotFoundException(String msg, Throwable e) {
		super(msg, e);
	}
}
