/*
 * Unchecked error for a rejected host-mapping request, such as unparseable JSON or a value with
 * disallowed characters. Spring MVC turns an escaping instance into HTTP 400 with the reason "Bad
 * Request".
 */
package com.seldevel.vmdkbackup.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value=HttpStatus.BAD_REQUEST, reason="Bad Request")
public class HostIpMappingRequestException extends RuntimeException {

	private static final long serialVersionUID = 2949588455288313621L;

	public HostIpMappingRequestException() {}

	public HostIpMappingRequestException(String msg) {
		super(msg);
	}

	public HostIpMappingRequestException(Throwable e) {
		super(e);
	}

	public HostIpMappingRequestException(String msg, Throwable e) {
		super(msg, e);
	}
}
