/*
 * Thrown by AESSimple.decrypt for every failure, including bad length or digest mismatch, always
 * with this fixed message.
 */
package com.seldevel.vmdkbackup.domain.encryption;

import com.seldevel.vmdkbackup.exception.VmdkBackupException;

public class AESDecryptionException extends VmdkBackupException {

	private static final long serialVersionUID = 8488952547911189201L;
	
	public AESDecryptionException(){
		super("The string could not be decrypted.");
	}

}
