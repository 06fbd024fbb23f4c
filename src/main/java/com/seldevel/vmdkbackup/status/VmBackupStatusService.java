/*
 * Delivers backup status either to a STOMP queue through the messaging template or through
 * PushUpdater, choosing by the status-update protocol that VmdkBackupConfigManager reports. It
 * also answers pings with pongs on a topic. It runs a configuration check that sends a test status
 * by the same chosen route.
 */
package com.seldevel.vmdkbackup.status;

import com.seldevel.vmdkbackup.domain.VmdkBackupConfigManager;
import com.seldevel.vmdkbackup.resource.PushUpdater;
import com.seldevel.vmdkbackup.resource.VmdkBackupCheckConfigResource;
import com.seldevel.vmdkbackup.status.message.OutgoingVmBackupStatusMessage;
import com.seldevel.vmdkbackup.status.message.PongMessage;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class VmBackupStatusService {
	private static final Logger logger = LoggerFactory.getLogger(VmBackupStatusService.class);

	@Autowired
	private SimpMessagingTemplate template;
	
	@Autowired
	private PushUpdater pushUpdater;
	
	@Autowired
	private VmdkBackupConfigManager configManager;

	public void updateStatus(String uuid, String status) {
		logger.info("Sending status update (UUID: " + uuid + ", status: " + status + ")...");
		// The payload goes to /queue/vmbackup/{uuid}/status, built with the uuid by
		// OutgoingVmBackupStatusMessage.now.
		template.convertAndSend(Queues.VmBackup.status(uuid), statusMessage(uuid, status));
		logger.info("Sent status update (UUID: " + uuid + ").");
	}
	public void updateStatus(String spphost, String sessionid, String uuid, String status) {
		String statusUpdateProtocolConfigured = configManager.getStatusUpdateProtocol();
		// The match ignores case, so websocket also counts; null or any other value goes to the
		// push updater.
		if("WEBSOCKET".equalsIgnoreCase(statusUpdateProtocolConfigured)) {
			updateStatus(uuid, status);
		}else {
			pushUpdater.updateBackupStatus(spphost, sessionid, uuid, status);
		}
		
	}

	private OutgoingVmBackupStatusMessage statusMessage(String uuid, String status) {
		return OutgoingVmBackupStatusMessage.now(uuid, status);
	}

	

	public void pong(String uuid, String pingId) {
		// The pong carries the same ping id and is sent to /topic/vmbackup/{uuid}/pong.
		template.convertAndSend(Topics.VmBackup.pong(uuid), new PongMessage(pingId));
	}
	
	/**
	 * Waits up to about 110 s (11 sleeps of 10 s), or until interrupted, for the protocol config. If
	 * it never arrives, it goes on with null, which takes the push path.
	 */
	public VmdkBackupCheckConfigResource checkConfiguration(String request) {

		String statusUpdateProtocolConfigured = null;
		int count = 0;
		while ((statusUpdateProtocolConfigured = configManager.getStatusUpdateProtocol()) == null) {
			if (++count < 12) { // poll every 10 seconds, 12 checks in all
				try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					// stop polling, and keep the interrupt for the caller
					Thread.currentThread().interrupt();
					break;
				}
			} else {
				logger.info("No statusUpdateProtocol config received yet. checkConfig may fail.");
				break;
			}
		}
		if ("WEBSOCKET".equalsIgnoreCase(statusUpdateProtocolConfigured)) {
			return checkConfig(request);
		} else {
			return pushUpdater.checkConfig(request);
		}
	}
	
	public VmdkBackupCheckConfigResource checkConfig(String request){
		// A null result means the test send succeeded; FAILED is set only when sending threw.
		String result = null;
		String statusMessage = "{\"id\":\"CHECK_CONFIG\"}";
		// Invalid JSON makes the org.json constructor throw, and that exception leaves this
		// method.
		JSONObject jsonRequest = new JSONObject(request);	
		// A missing vmSessionId gives an empty uuid, so the test goes to /queue/vmbackup//status.
		String uuid = extract(jsonRequest, "vmSessionId");
		try {
			updateStatus(uuid, statusMessage);
		} catch (Exception e) {
			logger.error("Failed to send test status update.", e);
			result = "FAILED";
			return new VmdkBackupCheckConfigResource(uuid, result);
		}
		return new VmdkBackupCheckConfigResource(uuid, result);
	}
	
	private static String extract(JSONObject jsonRequest, String key) {
		// Only a present key is read; a missing key yields the empty string instead of an
		// exception.
		if(jsonRequest.has(key)) {
			return jsonRequest.getString(key);
		} else {
			return "";
		}
	}

}
