/*
 * Unchecked base error for backup operations. The more specific backup exceptions extend it, so a
 * single catch of this type also handles them.
 */
package com.seldevel.vmdkbackup.exception;

public class VmdkBackupException extends RuntimeException {

	private static final long serialVersionUID = -4310325069665535449L;

	public VmdkBackupException() {}

	public VmdkBackupException(String msg) {
		super(msg);
	}

	public VmdkBackupException(Throwable e) {
		super(e);
	}
	
	public VmdkBackupException(String msg, Throwable e) {
		super(msg, e);
	}
}
