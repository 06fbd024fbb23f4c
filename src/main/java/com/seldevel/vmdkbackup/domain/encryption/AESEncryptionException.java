/*
 * Thrown by AESSimple.encrypt when any step of encryption fails, wrapping every exception in this
 * fixed-message error.
 */
package com.seldevel.vmdkbackup.domain.encryption;

import com.seldevel.vmdkbackup.exception.VmdkBackupException;

public class AESEncryptionException extends VmdkBackupException {

	private static final long serialVersionUID = -9192890082481153153L;
	
	public AESEncryptionException(){
		super("The string could not be encrypted.");
	}

}
