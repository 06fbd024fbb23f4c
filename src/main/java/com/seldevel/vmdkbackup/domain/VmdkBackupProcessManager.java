/*
 * Launches and tracks external vmdkbackup worker processes, one per VM task, each driven by a JSON
 * task spec written to a file in /tmp. startTask masks and logs the spec, writes it to disk,
 * checks the user session with a GET to the configured server, then runs the worker with rabbitmq
 * settings and an API token in its environment, and registers it in processMap under the spec's
 * jobSessionId. processMap is the shared state, and most readers first reap exited workers through
 * cleanup. Reaping deletes leftover lock and task files, unmounts remote NFS mount points no other
 * task of the same job still uses, and removes the VM's hotadd folder. cancelTask and stopTask
 * signal a worker by pid, and the static getters read single fields from a spec.
 */
package com.seldevel.vmdkbackup.domain;

import com.seldevel.vmdkbackup.domain.encryption.AESSimple;
import com.seldevel.vmdkbackup.exception.RestCommException;
import com.seldevel.vmdkbackup.exception.VmdkBackupFailedGetBackupProcessIdException;
import com.seldevel.vmdkbackup.exception.VmdkBackupTaskNotFoundException;
import com.seldevel.vmdkbackup.exception.VmdkBackupTaskStopFailedException;
import com.seldevel.vmdkbackup.resource.PushUpdater;
import com.seldevel.vmdkbackup.security.APISecurityConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Spring singleton whose public methods all share processMap, so each access to that map is
 * guarded by synchronizing on the map itself.
 */
@Component
public class VmdkBackupProcessManager {

	private static final Logger logger = LoggerFactory.getLogger(VmdkBackupProcessManager.class);

	/**
	 * Pairs one launched worker with the parsed spec it was started with; every getter reads the
	 * spec again on each call instead of caching. Task does not override equals, so tasks are
	 * compared by identity.
	 */
	public class Task {
		private Process process;
		private JSONObject taskSpec;

		public Task(Process process, JSONObject taskSpec) {
			this.process = process;
			this.taskSpec = taskSpec;
		}

		public Process getProcess() {
			return process;
		}

		public JSONObject getTaskSpec() {
			return taskSpec;
		}

		public Long getJobSessionId() {
			return VmdkBackupProcessManager.getJobSessionId(taskSpec);
		}

		public String getSessionId() {
			return VmdkBackupProcessManager.getSessionId(taskSpec);
		}

		public String getVmSessionId() {
			return VmdkBackupProcessManager.getVmSessionId(taskSpec);
		}

		public String getStoragePath() {
			return VmdkBackupProcessManager.getStoragePath(taskSpec);
		}

		public String getVmName() {
			return VmdkBackupProcessManager.getVmName(taskSpec);
		}

		public String getVmDir() {
			return VmdkBackupProcessManager.getVmDir(taskSpec);
		}

		public String getVmId() {
			return VmdkBackupProcessManager.getVmId(taskSpec);
		}

		public String getVmUuid() {
			return VmdkBackupProcessManager.getVmUuid(taskSpec);
		}

		public String getServer() {
			return VmdkBackupProcessManager.getServer(taskSpec);
		}

		/**
		 * Wraps each NFS object from the spec; a missing or empty nfsInfo gives an empty list
		 * rather than null.
		 */
		public List<Nfs> getNfs() {
			JSONArray nfss = _getNfs(taskSpec);
			List<Nfs> retVal = new ArrayList<>();
			for (int i = 0; nfss != null && i < nfss.length(); i++) {
				retVal.add(new Nfs(nfss.getJSONObject(i)));
			}
			return retVal;
		}

		/**
		 * nfsInfo is a JSON object whose values are the NFS entries; the keys are ignored and the
		 * values are collected in key-set order. Returns null, with a warning, both when nfsInfo
		 * is absent and when it has no entries.
		 */
		private JSONArray _getNfs(JSONObject taskSpec) {
			JSONArray nfssJson = new JSONArray();

			if (!taskSpec.has("nfsInfo")) {
				logger.warn(String.format("nfsInfo not found in task spec : %s", taskSpec));
				return null;
			}

			JSONObject nfsInfo = taskSpec.getJSONObject("nfsInfo");
			if (nfsInfo != null) {
				for (String key : nfsInfo.keySet()) {
					nfssJson.put(nfsInfo.get(key));
				}
			}

			if (nfssJson.length() > 0) {
				return nfssJson;
			}

			logger.warn(String.format("datastore not found in task spec : %s", taskSpec));
			return null;
		}

		public List<Disk> getDisks() {
			return _toDisks(taskSpec);
		}

		/**
		 * Number of disks this task works on at once: the disk count, capped by the optional
		 * concurrent value. Example: 5 disks with concurrent 2 gives 2, 1 disk with concurrent 2
		 * gives 1, and 5 disks without concurrent gives 5.
		 */
		public int getRunningVmdkCount() {
			int diskCount = _getDisks(taskSpec).length();

			if (taskSpec.has("concurrent")) {
				int concurrent = taskSpec.getInt("concurrent");
				if (diskCount > concurrent) {
					return concurrent;
				} else {
					return diskCount;
				}
			}

			return diskCount;
		}

		private List<Disk> _toDisks(JSONObject taskSpec) {
			JSONArray disks = _getDisks(taskSpec);
			List<Disk> retVal = new ArrayList<>();
			for (int i = 0; i < disks.length(); i++) {
				retVal.add(new Disk(disks.getJSONObject(i)));
			}
			return retVal;
		}

		/**
		 * A missing disks key yields an empty array, so callers can take its length without a null
		 * check.
		 */
		private JSONArray _getDisks(JSONObject taskSpec) {
			if (taskSpec.has("disks")) {
				return taskSpec.getJSONArray("disks");
			}
			logger.warn(String.format("Disks not found in task spec : %s", taskSpec));
			return new JSONArray();
		}
	}

	/**
	 * Getters return null when a key is absent or its value is not a string.
	 */
	public class Nfs {
		private JSONObject jsonNfs;

		public Nfs(JSONObject jsonNfs) {
			this.jsonNfs = jsonNfs;
		}

		public String getHost() {
			return getString(jsonNfs, "host");
		}

		public String getSharePath() {
			return getString(jsonNfs, "sharePath");
		}

		public String getCredUrl() {
			return getString(jsonNfs, "url");
		}

		public String getCredSessionId() {
			return getString(jsonNfs, "sessionId");
		}
	}

	/**
	 * Label and paths come back null when absent or not strings; byte counts come back null when
	 * absent or not parseable as a long.
	 */
	public class Disk {
		private JSONObject jsonDisk;

		public Disk(JSONObject jsonDisk) {
			this.jsonDisk = jsonDisk;
		}

		public String getLabel() {
			return getString(jsonDisk, "label");
		}

		public String getSourcePath() {
			return getString(jsonDisk, "sourcePath");
		}

		public String getSnapshotPath() {
			return getString(jsonDisk, "snapshotPath");
		}

		public Long getTotalBytes() {
			return getLong(jsonDisk, "totalBytes");
		}

		public Long getChangedBytes() {
			return getLong(jsonDisk, "changedBytes");
		}
	}

	/**
	 * Counts still-running worker processes after reaping the exited ones, per VM task rather than
	 * per job.
	 */
	public int getRunningTaskCount() {
		return cleanup();
	}

	/**
	 * Does the same reaping as cleanup, but each running task adds its capped disk count instead
	 * of one. Example: running tasks with min(disks, concurrent) of 2 and 3 give 5.
	 */
	public int getRunningVmdkCount() {
		int count = 0;
		synchronized (processMap) {
			for (Iterator<Map.Entry<Long, List<Task>>> it = processMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Long, List<Task>> entry = it.next();

				for (Iterator<Task> itTask = entry.getValue().iterator(); itTask.hasNext();) {
					Task item = itTask.next();

					// get exit code for clean process
					try {
						// exitValue throws IllegalThreadStateException while the process runs, so
						// reaching the next line means the worker has exited.
						item.getProcess().exitValue();

						logger.info(String.format("Task completed (id = %s, vm = %s, vmId = %s).",
								item.getJobSessionId().toString(), item.getVmName(), item.getVmId()));

						// cleanTask runs before the task leaves its list, while the job's entry is
						// still in processMap, because getMountPoints looks that entry up to find
						// mount points shared with the job's other tasks.
						cleanTask(item);
						itTask.remove();
					} catch (IllegalThreadStateException ex) {
						// still running
						count += item.getRunningVmdkCount();
					}
				}
				// Drops the job once its last task is reaped, so a containsKey hit elsewhere means
				// at least one task is still tracked.
				if (entry.getValue().isEmpty()) {
					it.remove();
				}
			}
		}
		return count;
	}

	/**
	 * Returns the first task registered for the job after reaping; throws
	 * VmdkBackupTaskNotFoundException when none is tracked.
	 */
	public Task getTask(Long jobSessionId) {
		cleanup();

		synchronized (processMap) {
			if (processMap.containsKey(jobSessionId)) {
				return processMap.get(jobSessionId).get(0);
			}
		}
		throw new VmdkBackupTaskNotFoundException();
	}

	/**
	 * Matches vmId case-insensitively against each task's vsphereId_vmMoId id, searching only the
	 * given job's tasks.
	 */
	public Task getTask(Long jobSessionId, String vmId) {
		cleanup();

		synchronized (processMap) {
			if (processMap.containsKey(jobSessionId)) {
				for (Task task : processMap.get(jobSessionId)) {
					if (task.getVmId() != null && task.getVmId().equalsIgnoreCase(vmId)) {
						return task;
					}
				}
			}
		}
		throw new VmdkBackupTaskNotFoundException();
	}

	/**
	 * Returns a new list, so callers can iterate without holding the lock; the Task objects in it
	 * are the tracked ones.
	 */
	public List<Task> getTasks() {
		cleanup();

		List<Task> allTask = new ArrayList<>();
		synchronized (processMap) {
			for (List<Task> tasks : processMap.values()) {
				allTask.addAll(tasks);
			}
		}

		return allTask;
	}

	/**
	 * The spec is parsed once and passed to vmdkBackupUtility before it is serialized. Both the
	 * file the worker reads and the spec stored with the task reflect whatever that step does. A
	 * failed session check throws RestCommException before any process starts.
	 */
	public void startTask(String taskSpec, boolean isVerbose, String dnsServers) throws IOException {
		logger.info("taskSpec from startTask (backup) request:");
		// logSpec parses its own copy, so masking VM data and the password for the log never
		// alters the spec that is run.
		logSpec(taskSpec);
		
		String[] cmd = null;
		
		JSONObject jsonSpec = getSpecInfoJSON(taskSpec);
		String vmMoId = getVmMoId(jsonSpec);
		String vmUuid = getVmUuid(jsonSpec);
		String vmId = getVmId(jsonSpec);
		String statusUpdateProtocol = getStatusUpdateProtocol(jsonSpec);
		if (statusUpdateProtocol != null) {
			// A spec that names a protocol updates the shared configuration; a spec without one
			// leaves it unchanged.
			updateStatusUpdateProtocol(statusUpdateProtocol);
		}
		
		vmdkBackupUtility.updateRequestNfsInfoHost(jsonSpec, vmdkBackupLRUCache);
		
		String spec = jsonSpec.toString();
		String jsonPath = writeSpecToFile(spec, getJobSessionId(jsonSpec), vmMoId);

		// Restore tasks run vmdkbackup with the -r option.
		boolean isRestore = false;
		if ("restore".equals(jsonSpec.get("type"))) {
			isRestore = true;
		}
		
		// May rewrite /etc/resolv.conf before the session check, so the server name in the request
		// below is resolved with the requested DNS servers in place.
		addDnsServers(dnsServers);

		try {
			// test spp connection
			String userSessionId = getSessionId(jsonSpec);

			// getSessionId returns null when userSessionId is absent, so a missing id and an empty
			// one both stop the start here.
			if (userSessionId == null || userSessionId.isEmpty()) {
				logger.info("Session id is empty");
				throw new RestCommException("Session id is empty");
			}

			// Any response that does not raise an exception counts as a live session. Any
			// exception, including HTTP error statuses that RestTemplate raises, is rethrown as
			// RestCommException.
			RestTemplate restTemplate = PushUpdater.newRestTemplate();
			HttpHeaders headers = new HttpHeaders();
			headers.add("X-Endeavour-Sessionid", userSessionId);
			headers.add("Accept", "application/json");
			HttpEntity<String> entity = new HttpEntity<>(null, headers);
			String url = "https://" + rabbitmqServer + "/api/site";
			restTemplate.exchange(url, HttpMethod.GET, entity, String.class);
		} catch (Exception e) {
			logger.info("startTask(): failed to connect spp server: " + e.getMessage());
			throw new RestCommException(e.getMessage(), e);
		}

		// All branches use the binary path under the install dir plus -a and the spec path, adding
		// -r only for restores. Example: install dir /opt/vadp gives /opt/vadp/bin/vmdkbackup -r
		// -a /tmp/vmdkbackup-42-vm-12-K7QZ.json.
		if (isVerbose) {
			if (!isRestore) { 
				cmd = new String[] { formatPath("{0}/bin/vmdkbackup"), "-a", jsonPath };
			} else {
				cmd = new String[] { formatPath("{0}/bin/vmdkbackup"), "-r", "-a", jsonPath };
			}
		} else {
			if (!isRestore) {
				cmd = new String[] { formatPath("{0}/bin/vmdkbackup"), "-a", jsonPath };
			} else {
				cmd = new String[] { formatPath("{0}/bin/vmdkbackup"), "-r", "-a", jsonPath };
			}
		}

		logger.debug(String.format("command: %s", Arrays.toString(cmd)));

		// Clean up the hotadd root folder of this VM.
		synchronized (processMap) {
			// Removes any stale hotadd folder for this VM before the new worker starts. The
			// processMap lock keeps this from overlapping with cleanup removing folders for reaped
			// tasks.
			cleanupHotaddFolder(vmUuid, vmMoId);
		}

		// Start the backup process
		String[] envp = { formatPath("LD_LIBRARY_PATH={0}/vmware-vix-disklib/lib64"), // for
																						// vmware-vddk
				formatPath("VDDK_HOME={0}/vmware-vix-disklib"), formatPath("VDDK_CONFIG_FILE={0}/etc/vddk.conf"),

				"ECX_VMDKBACKUP_LOG_FOLDER=" + vmdkbackupLogFolder,
				"ECX_RABBITMQ_SERVER=" + rabbitmqServer,
				"ECX_RABBITMQ_PORT=" + rabbitmqPort,
				"ECX_RABBITMQ_USESSL=" + rabbitmqUseSsl,
				"ECX_RABBITMQ_SSLPORT=" + rabbitmqSslPort,
				"ECX_RABBITMQ_USER=" + rabbitmqUser,
				"ECX_RABBITMQ_PASSWORD=" + rabbitmqPassword,
				"API_TOKEN=" + this.apiToken,
				"GOTRACEBACK=crash"};


		// The worker gets only the envp array above, not this JVM's environment: VDDK library
		// paths under the install dir, the log folder, the rabbitmq connection settings including
		// user and password, the API token read at startup, and GOTRACEBACK=crash.
		logger.info(String.format("Run vmdkbackup: %s, vmId: %s", Arrays.toString(cmd), vmId));

		Process worker = null;
		try {
			// The core directory becomes the worker's working directory and is created when
			// missing. mkdir creates only the last path level. condenseCoreDump later trims files
			// named core.* from this same directory.
			File coreDirectory = new File(getCoreDumpDirectory());
			if (!coreDirectory.exists()) {
				coreDirectory.mkdir();
			}
			worker = Runtime.getRuntime().exec(cmd, envp, coreDirectory);
			// Only a successful exec registers the task; from then on cleanup handles its
			// teardown.
			addProcess(worker, jsonSpec);

			logger.info(String.format("The vmdkbackup process was launched. vmId: %s", vmId));
		} catch (IOException e) {
			// When exec fails, the spec file is deleted and the IOException is rethrown, so
			// nothing is registered.
			logger.error("Failed to run vmdkbackup. Error:" + e.getMessage());
			try {
				File file = new File(jsonPath);
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception ex) {
				logger.error("Failed to delete file " + jsonPath + ". Error:" + ex.getMessage());
			}
			throw e;
		}
	}

	/**
	 * True only when the key is present, not JSON null, and its string value is not empty.
	 */
	private static boolean has(JSONObject object, String key) {
		return (object.has(key) && (!object.isNull(key)) && (!object.getString(key).isEmpty()));
	}

	/**
	 * Swaps the bulky VM data fields and the source password for a placeholder before logging with
	 * an indent of 3. source is the nested object of this parsed copy, so the put masks the
	 * password in the logged text.
	 */
	private void logSpec(String taskSpec) {
		JSONObject jsonSpec = getSpecInfoJSON(taskSpec);
		if (has(jsonSpec, "vmxData")) {
			jsonSpec.put("vmxData", "<...>");
		}
		if (has(jsonSpec, "vmxfData")) {
			jsonSpec.put("vmxfData", "<...>");
		}
		if (has(jsonSpec, "nvramData")) {
			jsonSpec.put("nvramData", "<...>");
		}
		JSONObject source = getSource(jsonSpec);
		if (has(source, "password")) {
			source.put("password", "<...>");
		}
		logger.info("taskSpec: " + jsonSpec.toString(3));
	}

	/**
	 * Reads the INSTALL_DIR system property, not the vmdkbackup.installdir setting that formatPath
	 * uses.
	 */
	private static String getCoreDumpDirectory() {
		String installDir = System.getProperty("INSTALL_DIR");
		return installDir + File.separator + "core";
	}

	/**
	 * Returns one spec per job, taken from its first task, not one per task.
	 */
	public List<JSONObject> getRunningTaskSpecs() {
		cleanup();

		List<JSONObject> retVal = new ArrayList<>();
		synchronized (processMap) {
			for (List<Task> tasks : processMap.values()) {
				retVal.add(tasks.get(0).getTaskSpec());
			}
		}

		return retVal;
	}

	/**
	 * Sends SIGTERM (15) and returns without waiting; a later cleanup reaps the exited worker.
	 * Does nothing for an untracked job or a process that has already exited.
	 */
	public void cancelTask(Task task) {
		if (task == null || task.getProcess() == null) {
			logger.info("There is no vmdkbackup process associated with the task");
			return;
		}

		synchronized (processMap) {
			if (!processMap.containsKey(task.getJobSessionId())) {
				return;
			}
			// getProcessId throws VmdkBackupFailedGetBackupProcessIdException when the pid cannot
			// be read, so no signal is sent in that case.
			int processId = getProcessId(task.getProcess());
			if (!isProcessRunning(task.getProcess())) {
				logger.info("Vmdkbackup process " + processId + " has exited. There is no need to cancel it");
				return;
			}

			execKillCommand(task, processId, 15);
		}

	}

	/**
	 * Unlike cancelTask, sends signal 3 and blocks until the process exits, throwing
	 * VmdkBackupTaskStopFailedException if it is still running after about ten seconds.
	 */
	public void stopTask(Task task) {
		if (task == null || task.getProcess() == null) {
			logger.info("There is no vmdkbackup process associated with the task");
			return;
		}

		synchronized (processMap) {
			if (!processMap.containsKey(task.getJobSessionId())) {
				return;
			}
			int processId = getProcessId(task.getProcess());
			if (!isProcessRunning(task.getProcess())) {
				logger.info("Vmdkbackup process " + processId + " has exited. There is no need to stop it");
				return;
			}

			// Trims old core dumps to the configured count before the signal is sent.
			condenseCoreDump(configManager.getRetainedCoreDumpCount());

			execKillCommand(task, processId, 3);

			// waitStopped checks once at once and then up to 10 more times one second apart, all
			// while holding the processMap lock, so other callers wait meanwhile.
			if (!waitStopped(task, processId, 1, 10)) {
				logger.error("Failed to stop Vmdkbackup process " + processId);
				throw new VmdkBackupTaskStopFailedException("Failed to stop Vmdkbackup process " + processId);
			}
		}
		// Clean resource.
		cleanup();

	}

	/**
	 * Removes what a finished worker may leave behind; called during reaping with processMap
	 * locked. The steps run in order: files on every mount point, local share paths included, then
	 * unmounting, then the hotadd folder.
	 */
	private void cleanTask(Task task) {
		logger.info("Cleaning dirty data for force killing or crash.");
		String vmStoragePath = task.getStoragePath();
		String vmDir = task.getVmDir();
		String vmId = task.getVmId();
		String vmUuid = task.getVmUuid();
		String jobSessionId = task.getJobSessionId().toString();
		// Delete leftover lock files of the VM and files of this task on each mount point.
		for (String mountPointPath : getMountPoints(task, false)) {
			File mountPoint = new File(mountPointPath);
			if (!mountPoint.exists()) {
				continue;
			}
			// Lock files live in the VM folder: mount/storageRootDir/storageVmDir, or
			// mount/storageVmDir without a root dir. Example: mount /sppvadp/x, root backups and
			// vm dir myvm give /sppvadp/x/backups/myvm. A missing folder skips the rest of this
			// mount point, including the file pass below.
			if (vmDir != null && !vmDir.isEmpty()) {
				String vmFolderPath;
				if (vmStoragePath != null && !vmStoragePath.isEmpty()) {
					vmFolderPath = mountPoint.getAbsolutePath() + "/" + vmStoragePath + "/" + vmDir;
				} else {
					vmFolderPath = mountPoint.getAbsolutePath() + "/" + vmDir;
				}
				File vmFolder = new File(vmFolderPath);
				if (!vmFolder.exists()) {
					continue;
				}
				if (vmFolder.isDirectory()) {
					for (File f : vmFolder.listFiles()) {
						if (f.getName().endsWith(".lck")) {
							logger.info("Remove the useless file " + f.getAbsolutePath() + ".");
							f.delete();
						}
					}
				}
			}

			// Top-level files whose names contain both the vsphereId_vmMoId id and the job session
			// id count as this task's leftovers; a name matching only one is kept.
			for (File f : mountPoint.listFiles()) {
				if (f.getName().contains(vmId) && f.getName().contains(jobSessionId)) {
					logger.info("Remove the useless file " + f.getAbsolutePath() + ".");
					f.delete();
				}
			}
		}

		// Unmount and remove remote mount points not shared with other tasks.
		for (String mountPointPath : getMountPoints(task, true, true)) {
			File mountPoint = new File(mountPointPath);
			if (!mountPoint.exists()) {
				continue;
			}
			try {
				logger.info("Unmount " + mountPoint.getAbsolutePath() + " and remove the mount point.");
				// umount runs with -f and -l (forced, lazy), and waitFor makes the directory
				// delete happen only after umount returns. File.delete removes the directory only
				// if it is empty.
				Runtime.getRuntime().exec(new String[] { "umount", "-f", "-l", mountPoint.getAbsolutePath() }).waitFor();
				mountPoint.delete();
			} catch (IOException | InterruptedException e) {
				logger.warn("umount failed for " + mountPoint.getAbsolutePath());
			}
		}

		// Remove hotadd root folder.
		cleanupHotaddFolder(vmUuid, getVmMoId(task.getTaskSpec()));
	}

	/**
	 * Deletes the matched folder only when its name also contains vmUuid. It is skipped, with a
	 * log line, when either id is null or no folder matches.
	 */
	private void cleanupHotaddFolder(String vmUuid, String vmMoId) {
		if (vmUuid != null && vmMoId != null) {
			String hotaddRoot = getHotaddRoot(vmMoId);
			if (hotaddRoot == null) {
				return;
			}

			if (hotaddRoot.contains(vmUuid)) {
				logger.info("cleanup hotadd folder " + hotaddRoot + ".");
				cleanFolder(hotaddRoot);
			} else {
				logger.info(String.format("hotaddRoot %s contains no vmUuid %s. cleanup skipped.", hotaddRoot, vmUuid));
			}
		} else {
			logger.info(String.format("cleanup hotadd folder skipped. vmUuid: %s, vmMoId: %s", vmUuid, vmMoId));
		}
	}

	/**
	 * Returns the first directory directly under /tmp/vmware-root whose name contains vmMoId, in
	 * listFiles order; null when the root or a match is missing.
	 */
	private String getHotaddRoot(String vmMoId) {
		File file = new File("/tmp/vmware-root");
		if (!file.exists()) {
			return null;
		}
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				if (f.isDirectory() && f.getName().contains(vmMoId)) {
					return f.getAbsolutePath();
				}
			}
		}
		return null;
	}

	/**
	 * Deletes depth first, since File.delete removes a directory only once it is empty; individual
	 * delete failures are ignored.
	 */
	private void cleanFolder(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				if (f.isDirectory()) {
					cleanFolder(f.getAbsolutePath());
				} else {
					f.delete();
				}
			}
		}
		file.delete();
	}

	private Set<String> getMountPoints(Task task, boolean remoteOnly) {
		return getMountPoints(task, remoteOnly, false);
	}

	/**
	 * A local NFS host maps to its share path; a remote host maps to a per-job mount point name.
	 * Example: host nas1, share /exports/b and job 42 give /sppvadp/sppvadp__exports_b_nas1_42.
	 * With excludeSharedWithOtherTasks, names also produced by another tracked task of the job are
	 * dropped, so a shared mount is unmounted by whichever task is cleaned last.
	 */
	private Set<String> getMountPoints(Task task, boolean remoteOnly, boolean excludeSharedWithOtherTasks) {
		Set<String> mountPoints = new HashSet<>();
		Long jobSessionId = task.getJobSessionId();
		List<Nfs> nfss = task.getNfs();
		if (nfss != null) {
			for (Nfs nfs : nfss) {
				String host = nfs.getHost();
				String sharePath = nfs.getSharePath();
				if (isLocalHost(host)) {
					if (remoteOnly) {
						continue;
					} else {
						mountPoints.add(sharePath);
					}
				} else {
					mountPoints.add(
							"/sppvadp/sppvadp_" + sharePath.replaceAll("/", "_") + "_" + host + "_" + jobSessionId);
				}
			}
		}

		if (!excludeSharedWithOtherTasks) {
			return mountPoints;
		}

		Set<String> mountPointsOtherTasks = new HashSet<>();
		synchronized (processMap) {
			// processMap.get must find the job; this holds when called from cleanTask during
			// reaping. The identity check skips the task being cleaned.
			List<Task> allTasks = processMap.get(jobSessionId);
			for (Task taskTmp : allTasks) {
				if (taskTmp.equals(task)) {
					continue;
				}
				List<Nfs> nfssTmp = taskTmp.getNfs();
				if (nfssTmp == null) {
					continue;
				}
				for (Nfs nfs : nfssTmp) {
					String host = nfs.getHost();
					String sharePath = nfs.getSharePath();
					if (isLocalHost(host)) {
						if (remoteOnly) {
							continue;
						} else {
							mountPointsOtherTasks.add(sharePath);
						}
					} else {
						mountPointsOtherTasks.add(
								"/sppvadp/sppvadp_" + sharePath.replaceAll("/", "_") + "_" + host + "_" + jobSessionId);
					}
				}
			}

			for (String mountPoint : mountPointsOtherTasks) {
				if (mountPoints.contains(mountPoint)) {
					mountPoints.remove(mountPoint);
				}
			}
		}

		return mountPoints;
	}

	/**
	 * True for the wildcard or loopback address or an address bound to a local interface. A name
	 * that fails to resolve, or an interface lookup error, counts as remote.
	 */
	private boolean isLocalHost(String host) {
		try {
			InetAddress addr = InetAddress.getByName(host);
			if (addr.isAnyLocalAddress() || addr.isLoopbackAddress()) {
				return true;
			}
			return NetworkInterface.getByInetAddress(addr) != null;
		} catch (UnknownHostException e) {
			return false;
		} catch (SocketException e) {
			return false;
		}
	}

	/**
	 * Runs kill with the signal and pid in one command string and does not wait for it to finish;
	 * a failure to start the command becomes VmdkBackupTaskStopFailedException.
	 */
	private void execKillCommand(Task task, int processId, int signal) {
		try {
			logger.info("Send stop signal " + signal + " to vmdkbackup process " + processId + ", VM name: "
					+ task.getVmName() + ", JobSessionId: " + task.getJobSessionId() + ", vmId: " + task.getVmId());
			Runtime.getRuntime().exec("kill -" + signal + " " + processId);
		} catch (IOException e) {
			logger.error("Failed to exec kill command on vmdkbackup process " + processId);
			throw new VmdkBackupTaskStopFailedException("Failed to exec kill command on vmdkbackup process " + processId);
		}
	}

	/**
	 * Total wait is about waitIntervalInSecond times waitTime seconds. An interrupt restores the
	 * interrupt flag and polling goes on; with the flag set, later sleeps throw at once, so the
	 * remaining checks run back to back.
	 */
	private boolean waitStopped(Task task, int processId, int waitIntervalInSecond, int waitTime) {
		if (!isProcessRunning(task.getProcess())) {
			logger.info("Vmdkbackup process " + processId + " was stopped.");
			return true;
		}
		for (int i = 0; i < waitTime; i++) {
			try {
				Thread.sleep(waitIntervalInSecond * 1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				logger.info("Thread.sleep was interrupted by " + e.toString());
			}
			if (!isProcessRunning(task.getProcess())) {
				logger.info("Vmdkbackup process " + processId + " was stopped.");
				return true;
			}
		}
		return false;
	}

	/**
	 * A process counts as running while exitValue still throws IllegalThreadStateException.
	 */
	private boolean isProcessRunning(Process process) {
		try {
			process.exitValue();
		} catch (IllegalThreadStateException e) {
			return true;
		}
		return false;
	}

	/**
	 * Sorts newest first, so condenseCoreDump keeps the first files it meets.
	 */
	private static final class LastModifiedDescendingComparator implements Comparator<File> {

		@Override
		public int compare(File f1, File f2) {
			return Long.valueOf(f2.lastModified()).compareTo(Long.valueOf(f1.lastModified()));
		}

	}

	/**
	 * Keeps the retainCount newest files named core.* and deletes the rest; a negative retainCount
	 * removes nothing. Example: retainCount 3 with five core files gives indices 0 to 4 after
	 * sorting, so the fourth and fifth newest are deleted.
	 */
	public static void condenseCoreDump(int retainCount) {
		File coreDirectory = new File(getCoreDumpDirectory());
		File[] coreDumpFiles = coreDirectory.listFiles();

		logger.info("Condensing VMDK backup core dumps (directory: " + coreDirectory.getPath() + ", retain count: "
				+ retainCount + ")...");

		// The length check counts every entry in the directory, not only core files. When fewer
		// than retainCount of them are core files, the loop below deletes nothing.
		if (retainCount < 0 || coreDumpFiles.length < retainCount) {
			logger.info("Completed condensing of VMDK backup core dump. No core dumps removed");
			return;
		}

		Arrays.sort(coreDumpFiles, new LastModifiedDescendingComparator());

		int i = 0;
		int removedCount = 0;
		for (File coreDump : coreDumpFiles) {
			if (coreDump.getName().startsWith("core.")) {
				if (!coreDump.exists() && coreDump.isDirectory()) {
					continue;
				}
				if ((i++) >= retainCount) {
					try {
						coreDump.delete();
						removedCount++;
						logger.info("Removed VMDK backup core dump: " + coreDump.getAbsolutePath());
					} catch (Exception ex) {
						logger.error("Failed to remove VMDK backup core dump " + coreDump.getAbsolutePath(), ex);
					}
				}
			}
		}
		logger.info("Completed condensing of VMDK backup core dumps. " + removedCount + " core dumps removed.");
	}

	/**
	 * Reaps exited workers: each exited task is cleaned and removed, jobs with no tasks left are
	 * dropped, and the count of still-running tasks is returned. Most public readers call this
	 * first, so tracked state is refreshed only when it is read.
	 */
	private int cleanup() {
		int count = 0;
		synchronized (processMap) {
			for (Iterator<Map.Entry<Long, List<Task>>> it = processMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Long, List<Task>> entry = it.next();

				for (Iterator<Task> itTask = entry.getValue().iterator(); itTask.hasNext();) {
					try {
						Task item = itTask.next();
						// get exit code for clean process
						item.getProcess().exitValue();

						logger.info(String.format("Task completed (id = %s, vm = %s, vmId = %s).",
								item.getJobSessionId().toString(), item.getVmName(), item.getVmId()));

						cleanTask(item);
						itTask.remove();
					} catch (IllegalThreadStateException ex) {
						// still running
						count++;
					}
				}
				if (entry.getValue().isEmpty()) {
					it.remove();
				}
			}
		}

		return count;
	}

	/**
	 * Appends to the job's task list, creating it on first use, so several VM tasks of one job
	 * share a key. A spec without jobSessionId is stored under a null key, which HashMap allows.
	 */
	private void addProcess(Process p, JSONObject taskSpec) {
		synchronized (processMap) {
			Task task = new Task(p, taskSpec);

			List<Task> tasks = null;
			if (processMap.containsKey(task.getJobSessionId())) {
				tasks = processMap.get(task.getJobSessionId());
			}
			else {
				tasks = new ArrayList<>();
			}
			tasks.add(task);
			processMap.put(task.getJobSessionId(), tasks);
		}
	}

	/**
	 * Returns null, with a warning, when the spec has no jobSessionId.
	 */
	protected static Long getJobSessionId(JSONObject taskSpec) {
		if (taskSpec.has("jobSessionId")) {
			return taskSpec.getLong("jobSessionId");
		}
		logger.warn(String.format("jobSessionId not found in task spec : %s", taskSpec));
		return null;
	}

	/**
	 * The stored value is decrypted with AESSimple and a constant key string; an absent
	 * userSessionId gives null.
	 */
	protected static String getSessionId(JSONObject taskSpec) {
		if (taskSpec.has("userSessionId")) {
			String sessionId = taskSpec.getString("userSessionId");
			if (sessionId != null) {
				return AESSimple.decrypt("CHANGE_ME_SESSION_KEY", sessionId);
			}
		}
		logger.warn(String.format("userSessionId not found in task spec : %s", taskSpec));
		return null;
	}

	protected static String getVmSessionId(JSONObject taskSpec) {
		if (taskSpec.has("vmSessionId")) {
			return taskSpec.getString("vmSessionId");
		}
		logger.warn(String.format("vmSessionId not found in task spec : %s", taskSpec));
		return null;
	}

	protected static String getStoragePath(JSONObject taskSpec) {
		JSONObject storage = getStorage(taskSpec);
		if (storage.has("storageRootDir")) {
			return storage.getString("storageRootDir");
		}
		logger.warn(String.format("storageRootDir not found in task spec : %s", taskSpec));
		return null;
	}

	protected static String getVmName(JSONObject taskSpec) {
		JSONObject source = getSource(taskSpec);
		if (source.has("vmName")) {
			return source.getString("vmName");
		}
		logger.warn(String.format("source.vmName not found in task spec : %s", taskSpec));
		return null;
	}

	/**
	 * Prefers storage.storageVmDir, otherwise takes the first folder after the datastore bracket
	 * in vmxPath. Example: "[ds1] myvm/myvm.vmx" gives "myvm". "[ds1] myvm.vmx" has no folder and
	 * gives null, as does a path with no ']' after its first character or one ending right after
	 * it.
	 */
	protected static String getVmDir(JSONObject taskSpec) {
		JSONObject storage = getStorage(taskSpec);
		if (storage.has("storageVmDir")) {
			return storage.getString("storageVmDir");
		}
		logger.warn(String.format("storage.storageVmDir not found in task spec : %s", taskSpec));

		if (taskSpec.has("vmxPath")) {
			String vmxPath = taskSpec.getString("vmxPath");
			int index = vmxPath.indexOf(']');
			if (index > 0 && index + 1 != vmxPath.length()) {
				String filePath = vmxPath.substring(index + 1).trim();
				String[] files = filePath.split("/");
				if (files.length < 2) {
					logger.warn(String.format("Invalid vmx file path: %s", vmxPath));
					return null;
				}
				return files[0];
			} else {
				logger.warn(String.format("Invalid vmx file path: %s", vmxPath));
				return null;
			}
		}
		logger.warn(String.format("vmxPath not found in task spec : %s", taskSpec));
		return null;
	}

	/**
	 * Joins the two ids with an underscore, and a missing part is printed as null. Example: vc1
	 * and vm-12 give vc1_vm-12. This id is used to match tasks and leftover file names.
	 */
	protected static String getVmId(JSONObject taskSpec) {
		String vsphereId = getVsphereId(taskSpec);
		String vmMoId = getVmMoId(taskSpec);
		return String.format("%s_%s", vsphereId, vmMoId);
	}

	protected static String getVsphereId(JSONObject taskSpec) {
		if (taskSpec.has("vsphereId")) {
			return taskSpec.getString("vsphereId");
		}
		logger.warn(String.format("vsphereId not found in task spec : %s", taskSpec));
		return null;
	}

	protected static String getVmMoId(JSONObject taskSpec) {
		JSONObject source = getSource(taskSpec);
		if (source.has("vmMoId")) {
			return source.getString("vmMoId");
		}
		logger.warn(String.format("source.vmMoId not found in task spec : %s", taskSpec));
		return null;
	}

	protected static String getVmUuid(JSONObject taskSpec) {
		JSONObject source = getSource(taskSpec);
		if (source.has("vmUuid")) {
			return source.getString("vmUuid");
		}
		logger.warn(String.format("source.vmUuid not found in task spec : %s", taskSpec));
		return null;
	}

	protected static String getServer(JSONObject taskSpec) {
		JSONObject source = getSource(taskSpec);
		if (source.has("server")) {
			return source.getString("server");
		}
		logger.warn(String.format("source.server not found in task spec : %s", taskSpec));
		return null;
	}

	protected static String getStatusUpdateProtocol(JSONObject taskSpec) {
		if (taskSpec.has("statusUpdateProtocol")) {
			return taskSpec.getString("statusUpdateProtocol");
		}
		logger.warn(String.format("statusUpdateProtocol not found in task spec : %s", taskSpec));
		return null;
	}

	/**
	 * A value that is not a string, such as a number, gives null, the same as an absent key.
	 */
	private static String getString(JSONObject jsonObject, String key) {
		if (jsonObject.has(key)) {
			Object value = jsonObject.get(key);
			if (value instanceof String) {
				return (String) value;
			}
		}

		return null;
	}

	/**
	 * Any failure to read the value as a long gives null.
	 */
	private static Long getLong(JSONObject jsonObject, String key) {
		if (jsonObject.has(key)) {
			try {
				return jsonObject.getLong(key);
			} catch (Exception ex) {
				// ignore
			}
		}
		return null;
	}

	private static JSONObject getSpecInfoJSON(String taskSpec) {
		return new JSONObject(taskSpec);
	}

	/**
	 * An absent source gives a new empty object, not attached to the spec, so callers' has checks
	 * simply fail.
	 */
	private static JSONObject getSource(JSONObject taskSpec) {
		if (taskSpec.has("source")) {
			return taskSpec.getJSONObject("source");
		}
		logger.warn(String.format("source not found in task spec : %s", taskSpec));
		return new JSONObject();
	}

	/**
	 * Same fallback as getSource: an empty, detached object when storage is absent.
	 */
	private static JSONObject getStorage(JSONObject taskSpec) {
		if (taskSpec.has("storage")) {
			return taskSpec.getJSONObject("storage");
		}
		logger.warn(String.format("storage not found in task spec : %s", taskSpec));
		return new JSONObject();
	}

	/**
	 * Reads the private pid field of the Process implementation by reflection. Any failure, such
	 * as a missing field, denied access or a non-Integer value, throws
	 * VmdkBackupFailedGetBackupProcessIdException, so -1 is never returned.
	 */
	protected static int getProcessId(final Process proc) {
		int pid = -1;
		try {
			Field f = proc.getClass().getDeclaredField("pid");
			f.setAccessible(true);
			pid = (Integer) f.get(proc);
		} catch (Exception e) {
			logger.error("Failed to get process id", e);
			throw new VmdkBackupFailedGetBackupProcessIdException("Failed to get process id", e);
		}

		return pid;
	}

	/**
	 * Maps each job session id to the tasks launched for it; set once in the constructor and
	 * guarded by synchronizing on the map.
	 */
	private final Map<Long, List<Task>> processMap;

	public VmdkBackupProcessManager() {
		processMap = new HashMap<>();
	}

	/**
	 * Shared by getRandomStr for spec file name suffixes.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Builds length characters from 36 uppercase letters and digits; length must not be negative.
	 * With length 4 there are 36^4 = 1,679,616 possible suffixes.
	 */
	private static String getRandomStr(int length) {
		final String ALPHA_NUMERIC_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

		StringBuilder builder = new StringBuilder();
		while (length-- != 0) {
			int character = RANDOM.nextInt(ALPHA_NUMERIC_STRING.length());
			builder.append(ALPHA_NUMERIC_STRING.charAt(character));
		}
		return builder.toString();
	}

	/**
	 * Injected from Spring properties; apart from the log folder and install dir, these are
	 * rabbitmq connection details passed into the worker's environment.
	 */
	@Value("${vmdkbackup.log.folder}")
	private String vmdkbackupLogFolder;

	@Value("${rabbitmq.server}")
	private String rabbitmqServer;

	@Value("${rabbitmq.port}")
	private int rabbitmqPort;

	@Value("${rabbitmq.sslport}")
	private int rabbitmqSslPort;

	@Value("${rabbitmq.usessl}")
	private boolean rabbitmqUseSsl;

	@Value("${rabbitmq.user}")
	private String rabbitmqUser;

	@Value("${rabbitmq.password}")
	private String rabbitmqPassword;

	@Value("${vmdkbackup.installdir}")
	private String vmdkbackupInstallDir;

	/**
	 * Fills {0} with the install dir minus trailing slashes, or with an empty string when it is
	 * null or empty. Example: /opt/vadp// with "{0}/bin/vmdkbackup" gives
	 * /opt/vadp/bin/vmdkbackup.
	 */
	private String formatPath(String pattern) {
		String installDirInter = "";
		if (vmdkbackupInstallDir != null && !vmdkbackupInstallDir.isEmpty()) {
			installDirInter = vmdkbackupInstallDir;
		}

		installDirInter = installDirInter.replaceAll("/+$", "");
		return MessageFormat.format(pattern, installDirInter);
	}

	private Charset utf8 = Charset.forName("UTF-8");

	/**
	 * The name is /tmp/vmdkbackup-job-vmMoId-suffix.json, e.g. /tmp/vmdkbackup-42-vm-12-K7QZ.json.
	 * The canonical check rejects any name whose resolved parent is not /tmp, such as one built
	 * from a vmMoId containing a slash.
	 */
	private String writeSpecToFile(String taskSpec, Long jobSessionId, String vmMoId) throws IOException {
		String jsonPath = "/tmp/vmdkbackup-" + jobSessionId + "-" + vmMoId + "-" + getRandomStr(4) + ".json";

		File tmpDir = new File("/tmp").getCanonicalFile();
		File specFile = new File(jsonPath).getCanonicalFile();
		if (!tmpDir.equals(specFile.getParentFile())) {
			logger.error("Invalid task spec file path: " + jsonPath);
			throw new IOException("Invalid task spec file path: " + jsonPath);
		}

		logger.info(String.format("Writing taskSpec to file: %s", jsonPath));
		// Logs a masked, separately parsed copy; the string written below keeps the unmasked
		// values.
		logSpec(taskSpec);
		// the spec holds the source password: only this user may read it
		Files.createFile(specFile.toPath(), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));

		Writer file = null;
		try {
			// createFile fails if the name already exists, which the random suffix makes unlikely.
			// The stream then opens that created file, which keeps its owner-only permissions.
			file = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(jsonPath), utf8));
			file.write(taskSpec);
		} catch (IOException e) {
			logger.error("Failed to write file " + jsonPath + ". Error:" + e.getMessage());
			throw e;
		} finally {
			try {
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {
				logger.error("Failed to write file " + jsonPath + ". Error:" + e.getMessage());
				throw e;
			}
			file = null;
		}
		return jsonPath;
	}

	@Autowired
	APISecurityConfig securityConfig;

	@Autowired
	VmdkBackupLRUCache vmdkBackupLRUCache;

	@Autowired
	VmdkBackupUtility vmdkBackupUtility;

	@Autowired
	VmdkBackupConfigManager configManager;

	private String apiToken;

	/**
	 * Reads the API token once after injection; every worker started later gets this value as
	 * API_TOKEN.
	 */
	@PostConstruct
	void init() {
		logger.info("apikey: <...>");
		apiToken = securityConfig.getApiToken();
	}

	private synchronized void addDnsServers(String dnsServers) {
		if (dnsServers == null || dnsServers.isEmpty()) {
			return;
		}

		Set<String> dnss = new HashSet<>();
		for (String dns : dnsServers.split("dns://")) {
			if (!dns.isEmpty()) {
				dnss.add(dns.trim());
			}
		}

		String currentDnsServers = null;
		DirContext ictx = null;
		Hashtable<String, String> env = new Hashtable<>();

		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		try {
			ictx = new InitialDirContext(env);
			currentDnsServers = (String) ictx.getEnvironment().get("java.naming.provider.url");
		} catch (NamingException e) {
			logger.warn("Failed to get DNS servers. " + e.getMessage());
		} finally {
			if (ictx != null) {
				try {
					ictx.close();
				} catch (NamingException e) {
				}
			}
		}

		if (currentDnsServers != null) {
			int currentDnsServerCount = 0;
			for (String dns : currentDnsServers.split("dns://")) {
				if (!dns.isEmpty()) {
					dnss.add(dns.trim());
					currentDnsServerCount++;
				}
			}
			// Equal counts mean every requested server is already configured, so the file is left
			// alone; this holds only when the current list has no duplicates.
			if (currentDnsServerCount == dnss.size()) {
				return;
			}
		}

		// Lines other than nameserver lines are kept and blank ones dropped; a read failure leaves
		// the list empty, so only nameserver lines are written.
		List<String> dnsConfsWithoutNameServers = new ArrayList<>();
		try (BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(new FileInputStream("/etc/resolv.conf"), Charset.forName("UTF-8")))) {
			String line = null;
			while ((line = bufferedReader.readLine()) != null) {
				if (!line.startsWith("nameserver")) {
					dnsConfsWithoutNameServers.add(line);
				}
			}
		} catch (IOException e) {
		}

		try (BufferedWriter bufferedWriter = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream("/etc/resolv.conf"), Charset.forName("UTF-8")))) {
			for (String conf : dnsConfsWithoutNameServers) {
				if (conf == null || conf.isEmpty()) {
					continue;
				}
				bufferedWriter.write(conf);
				bufferedWriter.newLine();
			}

			// Nameserver lines follow HashSet iteration order, not the order of the request.
			for (String dns : dnss) {
				if (dns == null || dns.isEmpty()) {
					continue;
				}
				bufferedWriter.write("nameserver " + dns);
				bufferedWriter.newLine();
			}
		} catch (IOException ex) {
			logger.warn("Failed to update dns configuration file, Error: %v", ex);
		}
	}

	/**
	 * Compares case-insensitively and writes the config only when the value differs. Synchronized
	 * on the bean, the same lock as addDnsServers.
	 */
	private synchronized void updateStatusUpdateProtocol(String statusUpdateProtocol) {
		String statusUpdateProtocolConfigured = configManager.getStatusUpdateProtocol();
		if (!statusUpdateProtocol.equalsIgnoreCase(statusUpdateProtocolConfigured)) {
			configManager.setStatusUpdateProtocol(statusUpdateProtocol);
			logger.info(String.format("statusUpdateProtocol changed from %s to %s", statusUpdateProtocolConfigured, statusUpdateProtocol));
		}
	}

}
