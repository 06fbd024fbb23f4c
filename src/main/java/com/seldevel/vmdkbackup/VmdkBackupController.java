/*
 * Boots the Spring application and serves a REST interface for backup tasks: starting, listing,
 * stopping and cancelling them, reading and updating configuration, reporting memory, cores and
 * networks, collecting logs, registering host-IP mappings and fetching VM config files for
 * restore. Construction comes first: it looks for the newest cdm_guestapps_ directory under /tmp,
 * copies its keystore and certificate into the install directory with sudo, then deletes the
 * source keystore. After injection, init logs build details read from the jar manifest. Each
 * endpoint hands work to an injected manager or assembler and wraps the result in a response,
 * while not-found exceptions are rethrown so the advice class can map them.
 */
package com.seldevel.vmdkbackup;

import com.seldevel.vmdkbackup.domain.ShellUtility;
import com.seldevel.vmdkbackup.domain.VmdkBackupConfigManager;
import com.seldevel.vmdkbackup.domain.VmdkBackupProcessManager;
import com.seldevel.vmdkbackup.domain.VmdkBackupSystem;
import com.seldevel.vmdkbackup.domain.VmdkBackupSystemNetworkInterface;
import com.seldevel.vmdkbackup.domain.VmdkBackupVmConfigFiles;
import com.seldevel.vmdkbackup.exception.RestCommException;
import com.seldevel.vmdkbackup.exception.VmdkBackupLogNotFoundException;
import com.seldevel.vmdkbackup.exception.VmdkBackupTaskNotFoundException;
import com.seldevel.vmdkbackup.resource.HostIpMappingService;
import com.seldevel.vmdkbackup.resource.PingResource;
import com.seldevel.vmdkbackup.resource.ResourceAssembler;
import com.seldevel.vmdkbackup.resource.RootResource;
import com.seldevel.vmdkbackup.resource.VmdkBackupConfResource;
import com.seldevel.vmdkbackup.resource.VmdkBackupSystemNetworkResource;
import com.seldevel.vmdkbackup.resource.VmdkBackupSystemNetworkResourceAssembler;
import com.seldevel.vmdkbackup.resource.VmdkBackupSystemResource;
import com.seldevel.vmdkbackup.resource.VmdkBackupSystemResourceAssembler;
import com.seldevel.vmdkbackup.resource.VmdkBackupTaskResource;
import com.seldevel.vmdkbackup.resource.VmdkBackupTasksResource;
import com.seldevel.vmdkbackup.resource.VmdkBackupVmConfigFilesResource;
import com.seldevel.vmdkbackup.resource.VmdkBackupVmConfigFilesResourceAssembler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@EnableAutoConfiguration
@ComponentScan
@EnableScheduling
public class VmdkBackupController {
	private static final Logger logger = LoggerFactory.getLogger(VmdkBackupController.class);

	/**
	 * Task registry shared by every /task endpoint and by the running count in /system/workinfo.
	 */
	@Autowired
	private VmdkBackupProcessManager vmdkProcessMang;

	@Autowired
	private FileDownloader fileDownloader;

	@Autowired
	private VmdkBackupConfigManager vmdkBackupConfigManager;

	@Autowired
	private VmdkBackupVmConfigFiles vmdkBackupVmConfigFiles;

	@Autowired
	private ResourceAssembler resourceAssembler;

	@Autowired
	private VmdkBackupSystemResourceAssembler vmdkBackupSystemResourceAssembler;

	@Autowired
	private VmdkBackupSystemNetworkResourceAssembler vmdkBackupSystemNetworkResourceAssembler;

	@Autowired
	private VmdkBackupVmConfigFilesResourceAssembler vmdkBackupVmConfigFilesResourceAssembler;

	@Autowired
	private HostIpMappingService hostIpMappingService;

	/**
	 * Runs before Spring injects the autowired fields, so it uses only local variables and static
	 * helpers; a copy failure is only logged and construction carries on.
	 */
	public VmdkBackupController() {
		String dir = getCdmGuestAppsDir();
		logger.info("VmdkBackupController getCdmGuestAppsDir() = " + dir);
		if (dir != null) {
			// Both destination paths are rooted at the INSTALL_DIR system property, read at
			// construction time.
			String installDir = System.getProperty("INSTALL_DIR");
			File src = new File(dir + "/keystore");
			if (src.exists()) {
				File dst = new File(installDir + "/config/keystore");
				sudoCopyFile(src, dst);
			} else {
				logger.info("VmdkBackupController src does not exist " + src.getAbsolutePath());
			}
			// The certificate is copied under a different file name, as the PEM file the server
			// expects under etc.
			src = new File(dir + "/ecx-beta.crt");
			if (src.exists()) {
				File dst = new File(installDir + "/etc/spp-server-cert.pem");
				sudoCopyFile(src, dst);
			} else {
				logger.info("VmdkBackupController src does not exist " + src.getAbsolutePath());
			}
			// delete the original keystore file
			(new File(dir + "/keystore")).delete();
		}
	}

	/**
	 * Passes each path as its own argument to sudo cp -f, so spaces in paths need no quoting and
	 * an existing destination is overwritten. A non-zero result is logged with the command's error
	 * text and is not reported to the caller.
	 */
	private void sudoCopyFile(File src, File dst) {
		String[] sudo_cmd = { "sudo", "cp", "-f", src.getAbsolutePath(), dst.getAbsolutePath() };
		logger.info("VmdkBackupController sudoCopyFile: " + src.getAbsolutePath() + "  " + dst.getAbsolutePath());
		ShellUtility.ShellCommandResult cmdResult = ShellUtility.command(sudo_cmd);
		if (!ShellUtility.isRunShellCommandSuccessful(cmdResult)) {
			logger.info("Failed to copy file from " + src.getAbsolutePath() + " to " + dst.getAbsolutePath() + cmdResult.getError());
			return;
		}
	}

	/**
	 * Returns the absolute path of the cdm_guestapps_ directory in /tmp whose keystore was
	 * modified most recently. Directories without a keystore are ignored. Returns null when none
	 * qualifies or /tmp cannot be listed. For example, with keystores dated 100 and 250, the
	 * directory holding the 250 one wins.
	 */
	String getCdmGuestAppsDir() {
		logger.info("getCdmGuestAppsDir");
		String result = null;

		// Starting at the lowest long lets any existing keystore, even one with lastModified 0,
		// become the first candidate.
		long time = Long.MIN_VALUE;
		File dir = new File("/tmp");
		File[] flist = dir.listFiles();
		// listFiles gives null rather than an empty array when /tmp is not a readable directory.
		if (flist != null) {
			for (File f : flist) {
				if (f.isDirectory() && f.getName().startsWith("cdm_guestapps_")) {
					String fname = f.getAbsolutePath() + "/keystore";
					File keystore = new File(fname);
					logger.info("getCdmGuestAppsDir keystore " + keystore.getAbsolutePath());
					if (keystore.exists()) {
						logger.info("getCdmGuestAppsDir keystore exists");
						// Strict comparison means that on equal timestamps the directory listed
						// first is kept, and listing order is not defined.
						if (keystore.lastModified() > time) {
							time = keystore.lastModified();
							logger.info("getCdmGuestAppsDir newest keystore " + time);
							result = f.getAbsolutePath();
						}
					}
				}
			}
		}
		logger.info("getCdmGuestAppsDir result " + result);
		return result;
	}

	/**
	 * Called once after the autowired fields are set.
	 */
	@PostConstruct
	public void init() {
		logBuildInfo();
	}

	/**
	 * Gathers Built-By from the manifest's main section and the X-Build values from its BuildInfo
	 * section, then writes one log line together with the VADP_VERSION and INSTANCE_ID system
	 * properties.
	 */
	private void logBuildInfo() {
		String buildVersion = null;
		String buildId = null;
		String buildTime = null;
		String builtBy = null;
		String configuredVersion = System.getProperty("VADP_VERSION");
		String instanceId = System.getProperty("INSTANCE_ID");

		ClassLoader cl = VmdkBackupController.class.getClassLoader();
		// This resolves the first META-INF/MANIFEST.MF on the class path, which may come from any
		// jar, not only this application's.
		URL url = cl.getResource("META-INF/MANIFEST.MF");
		try (InputStream manifestStream = url.openStream()) {
			Manifest manifest = new Manifest(manifestStream);
			Attributes attr = manifest.getMainAttributes();
			if (attr != null) {
				builtBy = attr.getValue("Built-By");
			} else {
				logger.info("no Built-By found in META-INF/MANIFEST.MF");
			}

			Attributes attrBuildInfo = manifest.getAttributes("BuildInfo");
			if (attrBuildInfo != null) {
				buildVersion = attrBuildInfo.getValue("X-Build-Version");
				buildId = attrBuildInfo.getValue("X-Build-Id");
				buildTime = attrBuildInfo.getValue("X-Build-Time");

			} else {
				logger.info("no BuildInfo found in META-INF/MANIFEST.MF");
			}
		} catch (Exception e) {
			logger.info(e.getMessage(), e);
		}
		// String.format prints null values as the text null, so a build without manifest data
		// still produces the line.
		logger.info(String.format("BuildVersion: %s, BuildId: %s, BuildTime: %s, BuiltBy: %s, ConfiguredVersion: %s, InstanceId: %s", buildVersion,
				buildId, buildTime, builtBy, configuredVersion, instanceId));
	}

	@RequestMapping(method = RequestMethod.GET, value = "/", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity<RootResource> getRoot() {
		return new ResponseEntity<RootResource>(resourceAssembler.toRootResource(), HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/task/count", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String getRunningTaskCount() {
		int runningTaskCount = vmdkProcessMang.getRunningTaskCount();
		return Integer.toString(runningTaskCount);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/task/vmdkcount", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public String getRunningTaskVmdkCount() {
		int runningTaskCount = vmdkProcessMang.getRunningVmdkCount();
		return Integer.toString(runningTaskCount);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/task", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity<VmdkBackupTasksResource> getRunningTasks() {
		List<VmdkBackupProcessManager.Task> tasks = vmdkProcessMang.getTasks();
		VmdkBackupTasksResource resource = resourceAssembler.getTasksResource(tasks);
		return new ResponseEntity<VmdkBackupTasksResource>(resource, HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/task/{jobSessionId}", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity<VmdkBackupTaskResource> getRunningTask(@PathVariable Long jobSessionId) {
		VmdkBackupProcessManager.Task task = vmdkProcessMang.getTask(jobSessionId);
		VmdkBackupTaskResource resource = resourceAssembler.getTaskResource(task);
		return new ResponseEntity<VmdkBackupTaskResource>(resource, HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/task/{jobSessionId}/{vmId}", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity<VmdkBackupTaskResource> getRunningVmTask(@PathVariable Long jobSessionId, @PathVariable String vmId) {
		VmdkBackupProcessManager.Task task = vmdkProcessMang.getTask(jobSessionId, vmId);
		VmdkBackupTaskResource resource = resourceAssembler.getTaskResource(task);
		return new ResponseEntity<VmdkBackupTaskResource>(resource, HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/task", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity<Map<String, String>> startTask(@RequestParam(value = "verbose", required = false) String verbose,
			@RequestParam(value = "dnsservers", required = false) String dnsServers, @RequestBody String taskSpec) throws IOException {
		boolean isVerbose = false;
		if (verbose != null && verbose.equalsIgnoreCase("true"))
			isVerbose = true;
		logger.debug(String.format("Received RequestMethod.POST '/task' to start backup task with verbose = %b", isVerbose));
		try {
			// dnsservers is URL-decoded as UTF-8 before being passed on; when it is absent the
			// manager receives null.
			vmdkProcessMang.startTask(taskSpec, isVerbose, dnsServers != null ? URLDecoder.decode(dnsServers, "UTF-8") : null);
		} catch (RestCommException e) {
			Map<String, String> resp = new HashMap<String, String>();
			resp.put("restCommError", e.getMessage());
			return new ResponseEntity<Map<String, String>>(resp, HttpStatus.OK);
		}
		// Success gives 200 with an empty body.
		return new ResponseEntity<Map<String, String>>(HttpStatus.OK);
	}

	/**
	 * Answers 204 on success. A missing task is logged and rethrown, and the exception handler
	 * turns it into a 404 JSON body.
	 */
	@RequestMapping(method = RequestMethod.DELETE, value = "/task/{jobSessionId}/{vmId}", produces = "application/json;charset=UTF-8")
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	public void stopRunningTask(@PathVariable Long jobSessionId, @PathVariable String vmId) {
		try {
			VmdkBackupProcessManager.Task task = vmdkProcessMang.getTask(jobSessionId, vmId);
			vmdkProcessMang.stopTask(task);
		} catch (VmdkBackupTaskNotFoundException e) {
			logger.info("Failed to find vmdkbackup task with jobSessionId " + jobSessionId + " vmId " + vmId, e);
			throw e;
		}
	}

	/**
	 * Matches only when the query holds action=cancel. It uses the same lookup and not-found path
	 * as DELETE but calls cancelTask instead of stopTask.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/task/{jobSessionId}/{vmId}", params = "action=cancel", produces = "application/json;charset=UTF-8")
	@ResponseStatus(value = HttpStatus.NO_CONTENT)
	public void cancelRunningTask(@PathVariable Long jobSessionId, @PathVariable String vmId) {
		logger.debug(String.format("Received RequestMethod.POST '/task{jobSessionId}/{vmId}' to cancel the task with jobSessionId = %s", jobSessionId));
		try {
			VmdkBackupProcessManager.Task task = vmdkProcessMang.getTask(jobSessionId, vmId);
			vmdkProcessMang.cancelTask(task);
		} catch (VmdkBackupTaskNotFoundException e) {
			logger.info("Failed to find vmdkbackup task with jobSessionId " + jobSessionId + " vmId " + vmId, e);
			throw e;
		}
	}

	@RequestMapping(method = RequestMethod.PUT, value = "/conf", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public void updateVmdkBackupConf(@RequestBody VmdkBackupConfResource update) throws Exception {
		vmdkBackupConfigManager.updateVmdkBackupConf(update);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/conf", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity<VmdkBackupConfResource> getVmdkBackupConf() throws Exception {
		VmdkBackupConfResource resource = vmdkBackupConfigManager.loadVmdkBackupConf();
		return new ResponseEntity<VmdkBackupConfResource>(resource, HttpStatus.OK);
	}

	public static void main(String[] args) throws Exception {
		SpringApplication.run(VmdkBackupController.class, args);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/logcollect")
	public void download(HttpServletResponse response, @RequestParam(value = "jobSessionId", required = false) String jobSessionId) throws Exception {
		try {
			fileDownloader.download(response, jobSessionId);
		} catch (VmdkBackupLogNotFoundException e) {
			logger.info("Failed to find log files with jobSessionId " + jobSessionId, e);
			throw e;
		}
	}

	@RequestMapping(method = RequestMethod.GET, value = "/system", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity<VmdkBackupSystemResource> getSystemInfo() {
		VmdkBackupSystemResource resource = vmdkBackupSystemResourceAssembler.getSystemResource();
		return new ResponseEntity<VmdkBackupSystemResource>(resource, HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/system/availablememory", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity<String> getSystemFreeMemory() {
		// The value is in kilobytes and is returned as a bare number.
		long availableMemory = VmdkBackupSystem.getAvailableMemKB();
		return new ResponseEntity<String>(Long.toString(availableMemory), HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/system/cpucore", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity<String> getSystemCpuCores() {
		int cpucores = VmdkBackupSystem.getCpuCores();
		return new ResponseEntity<String>(Integer.toString(cpucores), HttpStatus.OK);
	}

	// API to get the number of running tasks, available memory and available cores
	@RequestMapping(method = RequestMethod.GET, value = "/system/workinfo", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity<String> getWorkInfo() {
		// RunningTasks holds the running VMDK count, not the task count.
		String tasks = Integer.toString(vmdkProcessMang.getRunningVmdkCount());
		String availablememory = Long.toString(VmdkBackupSystem.getAvailableMemKB());
		int cpuCores = VmdkBackupSystem.getCpuCores();
		int maxTasks = vmdkBackupConfigManager.getMaxTasks();
		if (maxTasks > 0)
			cpuCores = maxTasks;
		if (cpuCores < 0)
			cpuCores = 0;
		String cpucores = Integer.toString(cpuCores);
		String maxtasks = Integer.toString(maxTasks);

		// The JSON is built by hand; every value is a number string, so no quoting or escaping is
		// needed.
		String response = String.format("{\"RunningTasks\": %1$s, \n\"AvailableMemory\": %2$s,\n\"AvailableCores\": %3$s, \n\"maxTasks\": %4$s}", tasks,
				availablememory, cpucores, maxtasks);
		return new ResponseEntity<String>(response, HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/system/network", produces = "application/json;charset=UTF-8")
	public HttpEntity<VmdkBackupSystemNetworkResource> getSystemNetworks() {
		// Reads the interfaces from the system on each call and converts them through the network
		// assembler.
		List<VmdkBackupSystemNetworkInterface> networkInterfaces = VmdkBackupSystem.getNetworkInterfaces();
		VmdkBackupSystemNetworkResource resource = vmdkBackupSystemNetworkResourceAssembler.toResource(networkInterfaces);
		return new ResponseEntity<VmdkBackupSystemNetworkResource>(resource, HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/system/hostipmapping", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity setHostIpMappings(@RequestBody String request) {
		// The raw body is handed to the mapping service unparsed, and the reply is an empty 200.
		hostIpMappingService.addHostIpMappings(request);
		return new ResponseEntity<>(HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.POST, value = "/restore", params = "action=getvmconfigfiles", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity<VmdkBackupVmConfigFilesResource> getVmConfigFiles(@RequestBody String request) {
		logger.debug("Received RequestMethod.POST '/restore' to start restore task");
		Map<String, String> vmConfigFiles = vmdkBackupVmConfigFiles.getVmConfigFiles(request);
		VmdkBackupVmConfigFilesResource resource = vmdkBackupVmConfigFilesResourceAssembler.toResource(vmConfigFiles);
		return new ResponseEntity<VmdkBackupVmConfigFilesResource>(resource, HttpStatus.OK);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/ping", produces = "application/json;charset=UTF-8")
	@ResponseBody
	public HttpEntity<PingResource> ping() {
		// Reads the same system properties that logBuildInfo logs, so a ping response and the
		// startup log agree.
		String version = System.getProperty("VADP_VERSION");
		String instanceId = System.getProperty("INSTANCE_ID");
		PingResource resource = new PingResource(version, instanceId);
		return new ResponseEntity<PingResource>(resource, HttpStatus.OK);
	}

}
