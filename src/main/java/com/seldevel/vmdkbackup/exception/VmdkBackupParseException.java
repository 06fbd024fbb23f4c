/*
 * VmdkBackupException subtype with no added state. Its type alone distinguishes it, and each of
 * its four constructors delegates directly to the parent constructor.
 */
package com.seldevel.vmdkbackup.exception;

public class VmdkBackupParseException extends VmdkBackupException {

	private static final long serialVersionUID = 8502658335135038287L;
	
	public VmdkBackupParseException() {}
	
	public VmdkBackupParseException(String message) {
		super(message);
	}
	
	public VmdkBackupParseException(Throwable e) {
		super(e);
	}
	
	public VmdkBackupParseException(String msg, Throwable e) {
		super(msg, e);
	}

}
