/*
 * Unchecked error for failures while reading or changing /etc/hosts mappings. The ResponseStatus
 * annotation makes Spring MVC answer an escaping instance with HTTP 500 and the reason "Server
 * error".
 */
package com.seldevel.vmdkbackup.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value=HttpStatus.INTERNAL_SERVER_ERROR, reason="Server error")
public class HostIpMappingException extends RuntimeException {

	private static final long serialVersionUID = 9146027654158010801L;

	public HostIpMappingException() {}

	public HostIpMappingException(String msg) {
		super(msg);
	}

	public HostIpMappingException(Throwable e) {
		super(e);
	}

	public HostIpMappingException(String msg, Throwable e) {
		super(msg, e);
	}
}
