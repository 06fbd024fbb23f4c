/*
 * Turns exceptions from the controllers into JSON bodies of the form {id, description}, where id
 * is the exception's simple class name and description is its message. Task and log not-found
 * exceptions become 404, and every other exception becomes 400.
 */
package com.seldevel.vmdkbackup;

import com.seldevel.vmdkbackup.exception.VmdkBackupLogNotFoundException;
import com.seldevel.vmdkbackup.exception.VmdkBackupTaskNotFoundException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

@ControllerAdvice
public class VmdkBackupControllerExceptionHandler extends ResponseEntityExceptionHandler {
	/**
	 * For these two types Spring picks this handler over the Exception one, since it is the closer
	 * match.
	 */
	@ExceptionHandler({VmdkBackupTaskNotFoundException.class, VmdkBackupLogNotFoundException.class})
	public HttpEntity<Object> handleNotFoundException(Exception ex) {
		Map<String, String> jsonException = new HashMap<String, String>();
    	jsonException.put("id",  ex.getClass().getSimpleName());
    	jsonException.put("description",  ex.getMessage());
		return new ResponseEntity<Object>(jsonException, HttpStatus.NOT_FOUND);
	}
	
	/**
	 * Catch-all for every other exception, whatever its cause, which all answer 400 with the same
	 * body shape.
	 */
	@ExceptionHandler(Exception.class)
	public HttpEntity<Object> handleIOException(Exception ex) {
		Map<String, String> jsonException = new HashMap<String, String>();
    	jsonException.put("id",  ex.getClass().getSimpleName());
    	jsonException.put("description",  ex.getMessage());
		return new ResponseEntity<Object>(jsonException, HttpStatus.BAD_REQUEST);
	}
}
