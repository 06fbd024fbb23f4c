/*
 * Adds hostname-to-IP lines to /etc/hosts from a JSON list of mappings. addHostIpMappings parses
 * the request and hands the list to updateEtcHosts, which reads the file once. For each mapping it
 * then appends a new line, replaces a line this service wrote earlier (recognised by the trailing
 * control comment), or leaves a foreign line untouched. Every read, append and delete runs as a
 * bash command under sudo with a five-second limit.
 */
package com.seldevel.vmdkbackup.resource;

import com.seldevel.vmdkbackup.exception.HostIpMappingException;
import com.seldevel.vmdkbackup.exception.HostIpMappingRequestException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class HostIpMappingService {

	private static final Logger logger = LoggerFactory.getLogger(HostIpMappingService.class);
	/**
	 * Unknown properties in each mapping object are ignored instead of failing the parse.
	 */
	private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	/**
	 * Appended to every line this service writes, and its presence is the only condition under
	 * which an existing line is deleted and replaced.
	 */
	private static final String CONTROL_COMMENT = "# Created by IBM Spectrum Protect Plus";
	private static final int SHELL_CMD_TIMEOUT_SECONDS = 5;
	// Characters allowed in hostnames and IPs that are placed into shell commands
	private static final Pattern SAFE_SHELL_VALUE = Pattern.compile("[A-Za-z0-9._:-]*");

	/**
	 * A disallowed-character HostIpMappingRequestException thrown deeper down lands in the first
	 * catch and becomes a 400. Any other failure, including a HostIpMappingException from the
	 * shell helpers, is wrapped once more as a 500.
	 */
	public void addHostIpMappings(String request) {
		try {
			List<HostIpMapping> mappings = mapper.readValue(request, new TypeReference<List<HostIpMapping>>(){});
			updateEtcHosts(mappings);

		} catch (JsonProcessingException | HostIpMappingRequestException e) {
			logger.warn("Bad request", e);
			throw new HostIpMappingRequestException(e);

		} catch (Exception e) {
			logger.warn("Server error", e);
			throw new HostIpMappingException(e);
		}
	}

	/**
	 * Synchronized so two requests on this bean cannot interleave their reads, deletes and
	 * appends. A hostname counts as present when it equals a whitespace-separated field of a line,
	 * and only the first such line is examined.
	 */
	private synchronized void updateEtcHosts(List<HostIpMapping> mappings) {
		List<String> existingEntries = getEtcHostsEntries();

		for (HostIpMapping newMapping : mappings) {

			boolean foundExistingMapping = false;
			for (String existingEntry : existingEntries) {
				List<String> fields = Arrays.asList(existingEntry.split("\\s+"));

				// Check for mapping
				if (fields.contains(newMapping.getHostname())) {

					foundExistingMapping = true;

					// Remove and replace the old mapping
					if (!fields.contains(newMapping.getIp())) {

						if (existingEntry.contains(CONTROL_COMMENT)) {
							removeEtcHostEntryByHostname(newMapping.getHostname());
							createNewEtcHostEntry(newMapping); // replace
						} else {
							logger.warn("Bypassing existing /etc/hosts entry for: " + newMapping.getHostname());
						}
					}

					break;
				}
			}

			if (!foundExistingMapping) {
				createNewEtcHostEntry(newMapping);
			}
		}
	}

	private void requireSafeShellValue(String value) {
		// null skips the check, and an empty string matches the pattern.
		if (value != null && !SAFE_SHELL_VALUE.matcher(value).matches()) {
			throw new HostIpMappingRequestException("Invalid characters in host mapping value");
		}
	}

	private void removeEtcHostEntryByHostname(String hostname) {
		requireSafeShellValue(hostname);
		try {
			// only this service's line of exactly this hostname; the dots are literal
			String command = "sed -i '/[[:space:]]" + hostname.replace(".", "\\.") + "[[:space:]].*" + CONTROL_COMMENT + "$/d' /etc/hosts";
			executeShellCommand(command);
			
		} catch (Exception e) {
			logger.error("Error removing host entry", e);
			throw new HostIpMappingException(e);
		}
	}

	private void createNewEtcHostEntry(HostIpMapping newMapping) {
		requireSafeShellValue(newMapping.getIp());
		requireSafeShellValue(newMapping.getHostname());
		try {
			String newHostsEntry = new StringBuilder()
					.append(newMapping.getIp())
					.append(" ")
					.append(newMapping.getHostname())
					.append(" \\")
					.append(CONTROL_COMMENT)
					.toString();
			String command = "echo " + newHostsEntry + " >> /etc/hosts";
			executeShellCommand(command);
			
		} catch (Exception e) {
			logger.error("Error updating host entry", e);
			throw new HostIpMappingException(e);
		}
	}

	private List<String> getEtcHostsEntries() {
		try {
			String command = "cat /etc/hosts";
			Process proc = executeShellCommand(command);
			
			List<String> entries = new ArrayList<String>();
			BufferedReader input = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			// executeShellCommand has already waited for cat to exit before this loop reads its
			// output. Empty lines are dropped and the rest are trimmed.
			for (String line; (line = input.readLine()) != null;) {
				if (!line.isEmpty()) {
					entries.add(line.trim());
				}
			}
			input.close();
			
			return entries;
			
		} catch (Exception e) {
			logger.error("Error getting host entries", e);
			throw new HostIpMappingException(e);
		}
	}

	private Process executeShellCommand(String command) throws IOException, InterruptedException {
		String[] cmd = {"sudo", "/bin/bash", "-c", command};
		Process proc = Runtime.getRuntime().exec(cmd);
		// exitValue is only called after waitFor reports an exit, because calling it on a running
		// process throws. A timeout or a nonzero status kills the process and reports the command.
		if (!proc.waitFor(SHELL_CMD_TIMEOUT_SECONDS, TimeUnit.SECONDS) || proc.exitValue() != 0) {
			proc.destroy();
			throw new IOException("Command failed or timed out: " + command);
		}
		return proc;
	}
}
