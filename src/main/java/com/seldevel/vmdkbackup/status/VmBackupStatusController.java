/*
 * Accepts backup status updates over HTTP and ping messages over STOMP, and passes each to
 * VmBackupStatusService, which decides how the status is delivered. The uuid in each path names
 * the backup whose destinations receive the message.
 */
package com.seldevel.vmdkbackup.status;

import com.seldevel.vmdkbackup.resource.VmdkBackupCheckConfigResource;
import com.seldevel.vmdkbackup.status.message.PingMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class VmBackupStatusController {

	@Autowired
	private VmBackupStatusService service;

	@PostMapping("/vmbackupstatus/{uuid}")
	@ResponseStatus(HttpStatus.OK)
	public void notifyStatusUpdate(@PathVariable String uuid, @RequestBody String request) {
		service.updateStatus(uuid, request);
	}

	@RequestMapping(method=RequestMethod.POST, value={"/vmbackupstatus/{spphost}/{sessionid}/{uuid}"}, produces = { "application/json;charset=UTF-8" })
	@ResponseBody
	public HttpEntity pushStatusUpdate(@PathVariable String spphost, @PathVariable String uuid, @PathVariable String sessionid, @RequestBody String request) {
		service.updateStatus(spphost, sessionid, uuid, request);
		return new ResponseEntity(HttpStatus.OK);
	}

	

	/**
	 * Matches only when the query has action=checkconfig. The call can block for about 110 seconds
	 * while the service waits for the protocol config.
	 */
	@PostMapping(value = "/vmbackupstatus", params = "action=checkconfig", produces = { "application/json;charset=UTF-8" })
	@ResponseBody
	public HttpEntity<VmdkBackupCheckConfigResource> statusUpdatecheckConfig(@RequestBody String request) {
		VmdkBackupCheckConfigResource resource = service.checkConfiguration(request);
		return new ResponseEntity<>(resource, HttpStatus.OK);
	}
	
	@MessageMapping("/vmbackup/{uuid}/ping")
	public void ping(@DestinationVariable String uuid, PingMessage ping) {
		// A ping without an id is rejected by throwing, and no pong is sent.
		if(ping.getPingId() == null) {
			throw new RuntimeException();
		}
		
		service.pong(uuid, ping.getPingId());
	}

}
