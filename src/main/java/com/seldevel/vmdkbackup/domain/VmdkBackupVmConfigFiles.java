/*
 * Fetches a VM's vmx, vmxf and nvram file contents from the first reachable storage node in the
 * request and returns them, with their paths, job session id and host, in a string map.
 * getVmConfigFiles walks the node list in order and reads the files in one of three ways: through
 * a temporary NFS mount, directly from the shared path when the node is local or a storage proxy
 * is assigned, or by running the vmdkbackup executable into a /tmp folder when the node has SMB
 * credentials. formatPath, getPath, getStoragePath and getMountPoint build the paths, and readFile
 * polls for each file before reading it.
 */
package com.seldevel.vmdkbackup.domain;

import com.seldevel.vmdkbackup.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class VmdkBackupVmConfigFiles {

	private static final Logger logger = LoggerFactory.getLogger(VmdkBackupVmConfigFiles.class);

	/**
	 * Install root substituted for {0} by formatPath; null or empty yields paths rooted at "/".
	 */
	@Value("${vmdkbackup.installdir}")
	private String vmdkbackupInstallDir;

	@Autowired
	VmdkBackupLRUCache vmdkBackupLRUCache;

	@Autowired
	VmdkBackupUtility vmdkBackupUtility;

	/**
	 * Returns absolute path to given template. The resultant path is derived from
	 * vmdkbackup base install dir and given template.
	 *
	 * @param pattern
	 *            - given template
	 * @return returns vmdkbackup absolute path.
	 */
	private String formatPath(String pattern) {

		// Example: "/opt/vb//" loses its trailing slashes, so "{0}/bin/vmdkbackup" becomes
		// "/opt/vb/bin/vmdkbackup".
		String installDirInter = "";
		if (null != vmdkbackupInstallDir && !vmdkbackupInstallDir.isEmpty()) {
			installDirInter = vmdkbackupInstallDir;
		}
		// replacing all trailing slash(s) with empty string
		installDirInter = installDirInter.replaceAll("/+$", "");
		return MessageFormat.format(pattern, installDirInter);
	}

	/**
	 * @param request
	 *            Json string containing vm Id,job session Id and list of nfs nodes
	 *            to be used
	 * @return vmConfigFiles Map containing vmx file, vmxf file and nvram file
	 */
	public Map<String, String> getVmConfigFiles(String request) {
		// Stays empty when the node list is empty or an exception is thrown before the response is
		// built.
		Map<String, String> vmConfigFiles = new HashMap<String, String>();
		try {
			JSONObject requestBody = new JSONObject(request);
			// the SMB credentials stay out of the log
			JSONObject requestToLog = new JSONObject(request);
			JSONObject nfsInfoToLog = requestToLog.optJSONObject("nfsInfo");
			if (nfsInfoToLog != null) {
				for (String key : nfsInfoToLog.keySet()) {
					JSONObject nfsToLog = nfsInfoToLog.optJSONObject(key);
					if (nfsToLog != null && nfsToLog.has("credentials")) {
						nfsToLog.put("credentials", "<...>");
					}
				}
			}
			logger.info("Start to get VM config files with request: " + requestToLog.toString(3));
			vmdkBackupUtility.validateRequest(requestBody);

			boolean isVmGrouping = requestBody.has("storage");
			boolean storageProxyAssigned = vmdkBackupUtility.isStorageProxyAssigned(requestBody);
			Long jobSessionId = vmdkBackupUtility.getJobSessionId(requestBody);
			List<VmdkBackupUtility.NfsNode> nfsList = vmdkBackupUtility.getListOfNfs(requestBody, vmdkBackupLRUCache);
			String vmxFilePath = "";
			String vmxfFilePath = "";
			String nvramFilePath = "";

			// Local addresses are fetched once and compared by exact string match in
			// isLocalToVsnap.
			List<String> localIpv4Addresses = VmdkBackupSystem.getIpv4Addresses();
			for (int i = 0; i < nfsList.size(); i++) {
				VmdkBackupUtility.NfsNode entry = nfsList.get(i);
				String sharedPath = entry.getSharedPath();
				String serverIp = entry.getHost();
				String mountPoint = getMountPoint(sharedPath, serverIp, jobSessionId);
				boolean isCurrentHostReachable = vmdkBackupUtility.isHostReachable(serverIp, Constants.HOST_REACHABLE_TIMEOUT);

				// An unreachable node is dropped from the cache and skipped, unless it is the last
				// one. The last node still gets a response with null data and an empty host.
				if (!isCurrentHostReachable) {
					vmdkBackupLRUCache.deleteIpAddress(serverIp);
					// if the last host is not reachable either, fall through and return empty data
					if (i != nfsList.size() - 1)
						continue;
				}

				String vmxData = null;
				String vmxfData = null;
				String nvramData = null;
				String host = "";

				if (isCurrentHostReachable) {

					boolean localToVsnap = isLocalToVsnap(serverIp, localIpv4Addresses);
					boolean withSmb = entry.getSmbCredentials() != null;
					// NFS
					if (!localToVsnap && !storageProxyAssigned && !withSmb) {
						logger.warn("getting VM config files with unsecure NFS mounts");
						VmdkBackupNfsMountUtils.mount(mountPoint, serverIp, sharedPath);
					} else {
						if (withSmb) {
							logger.info("Using vmdkbackup executable to get the VM config files with an SMB share");
						} else {
							logger.info("proxy is local to vsnap, skip mounting");
							// Also taken when a storage proxy is assigned: the files are read
							// straight from the shared path with no mount.
							mountPoint = sharedPath + "/";
						}
					}

					// SMB: use the vmdkbackup process to read the vm config files
					String smbTempFolder = "";
					if (withSmb) {
						smbTempFolder = "/tmp/" + requestBody.getString("vmId") + "-" + jobSessionId + "/";
						// The canonical parent must be /tmp itself, so a vmId such as "a/b"
						// (giving /tmp/a/b-42/) or one containing ".." makes this throw before
						// anything is written.
						if (!new File("/tmp").getCanonicalFile().equals(new File(smbTempFolder).getCanonicalFile().getParentFile())) {
							throw new IOException("Invalid temp folder path: " + smbTempFolder);
						}
						logger.info("Creating temp folder: " + smbTempFolder);
						new File(smbTempFolder).mkdirs();

						// write the request as input for the vmdkbackup process
						BufferedWriter writer = new BufferedWriter(new FileWriter(smbTempFolder + "input.json"));
						writer.write(request);
						writer.close();

						// build the vmdkbackup command starts
						String[] cmd = { formatPath("{0}/bin/vmdkbackup"), "-g", smbTempFolder + "input.json" };
						String[] envp = {
								formatPath("LD_LIBRARY_PATH={0}/vmware-vix-disklib/lib64"),
								formatPath("VDDK_HOME={0}/vmware-vix-disklib"),
								formatPath("VDDK_CONFIG_FILE={0}/etc/vddk.conf") };

						// run the vmdkbackup starts
						logger.info("Starting vmdkbackup process");
						Process p = Runtime.getRuntime().exec(cmd, envp);

						// log the standard output and the error output of the child process, so that neither pipe fills
						for (InputStream stream : new InputStream[] { p.getInputStream(), p.getErrorStream() }) {
							new Thread(new Runnable() {
								public void run() {
									BufferedReader input = new BufferedReader(new InputStreamReader(stream));
									String line = null;
									try {
										while ((line = input.readLine()) != null)
											logger.info(line);
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}).start();
						}

						// run the vmdkbackup finished
						int exitCode = p.waitFor();
						logger.info("Process ended with exit code: " + exitCode);

						// Get the vmx, vmxf and nvram path
						if (isVmGrouping) {
							// Only the file name of each requested path is kept, joined to the
							// temp folder.
							vmxFilePath = smbTempFolder + Paths.get(getStoragePath(requestBody, "vmxStoragePath")).getFileName().toString();
							vmxfFilePath = smbTempFolder + Paths.get(getStoragePath(requestBody, "vmxfStoragePath")).getFileName().toString();
							nvramFilePath = smbTempFolder + Paths.get(getStoragePath(requestBody, "nvramStoragePath")).getFileName().toString();
						} else {
							vmxFilePath = smbTempFolder + Paths.get(getPath(requestBody, "vmxPath")).getFileName().toString();
							vmxfFilePath = smbTempFolder + Paths.get(getPath(requestBody, "vmxfPath")).getFileName().toString();
							nvramFilePath = smbTempFolder + Paths.get(getPath(requestBody, "nvramPath")).getFileName().toString();
						}
					}
					else {
						if (isVmGrouping) {
							vmxFilePath = mountPoint + getStoragePath(requestBody, "vmxStoragePath");
							vmxfFilePath = mountPoint + getStoragePath(requestBody, "vmxfStoragePath");
							nvramFilePath = mountPoint + getStoragePath(requestBody, "nvramStoragePath");
						} else {
							vmxFilePath = mountPoint + getPath(requestBody, "vmxPath");
							vmxfFilePath = mountPoint + getPath(requestBody, "vmxfPath");
							nvramFilePath = mountPoint + getPath(requestBody, "nvramPath");
						}
					}

					// Only the vmx read waits for the configured timeout. With -1 the vmxf and
					// nvram reads wait at most one 500 ms interval.
					vmxData = readFile(vmxFilePath, Constants.READ_FILE_TIMEOUT);
					vmxfData = readFile(vmxfFilePath, -1);
					nvramData = readFile(nvramFilePath, -1);
					host = serverIp;
					// Marks this node as good in the cache after the reads, even if a read
					// returned null.
					vmdkBackupLRUCache.updateIpAddress(serverIp);

					if (!localToVsnap && !storageProxyAssigned && !withSmb) {
						// In this branch mountPoint always comes from getMountPoint and starts
						// with "/sppvadp/", so unmount runs here.
						if (mountPoint == null || mountPoint.startsWith("/vsnap/")) {
							logger.error(String.format("unmount ignored due to incorrect mountpoint: %s.", mountPoint));
						} else {
							VmdkBackupNfsMountUtils.unmount(mountPoint);
						}
					}
					if (withSmb) {
						logger.info("Cleanup temp folder: " + smbTempFolder);
						File dir = new File(smbTempFolder);
						// listFiles is not recursive: only plain files can be removed before the
						// folder delete.
						for(File file: dir.listFiles()) {
							logger.info("Delete file: " + file.getName());
							file.delete();
						}
						dir.delete();
					}
					logger.info(String.format("Host(%s) is reachable. config files retrieved", serverIp));
				}

				// build the response
				vmConfigFiles.put("jobSessionId", Long.toString(jobSessionId));
				vmConfigFiles.put("vmId", getString(requestBody, "vmId"));
				vmConfigFiles.put("vmxData", vmxData);
				vmConfigFiles.put("vmxfData", vmxfData);
				vmConfigFiles.put("nvramData", nvramData);
				vmConfigFiles.put("host", host);
				if (isVmGrouping) {
					vmConfigFiles.put("vmxPath", getStoragePath(requestBody, "vmxStoragePath"));
					vmConfigFiles.put("vmxfPath", getStoragePath(requestBody, "vmxfStoragePath"));
					vmConfigFiles.put("nvramPath", getStoragePath(requestBody, "nvramStoragePath"));
				} else {
					vmConfigFiles.put("vmxPath", getString(requestBody, "vmxPath"));
					vmConfigFiles.put("vmxfPath", getString(requestBody, "vmxfPath"));
					vmConfigFiles.put("nvramPath", getString(requestBody, "nvramPath"));
				}
				// Only one node is ever used: the first reachable one, or the last one when none
				// can be reached.
				break;
			}

		} catch (Exception e) {
			// Failures are logged and swallowed, so callers get whatever the map held, usually
			// nothing.
			logger.error("Failed to get Vm Config files", e);
		}
		return vmConfigFiles;
	}

	/**
	 * Polls every 500 ms while the file is missing, up to timeout/500 + 1 sleeps. For example 3000
	 * gives 7 sleeps (3.5 s), and -1 gives 1, since -1/500 is 0. Returns the content, an empty
	 * string for an empty file, or null when the file is missing, unreadable or the wait is
	 * interrupted.
	 */
	private String readFile(String path, int readFileTimeOut) {
		int iteration = 0;

		try {
			Path filePath = Paths.get(path);
			while (!Files.exists(filePath) && iteration++ <= readFileTimeOut / 500) {
				Thread.sleep(500);
			}

			if (Files.exists(filePath)) {
				logger.info(String.format("file was found: %s, return the file data", path));
				// Decoded with the platform default charset.
				String fileData = new String(Files.readAllBytes(filePath));
				if (fileData != null && !fileData.isEmpty()) {
					return fileData;
				}

				logger.warn(String.format("file found but data was null : %s", path));
				return fileData;
			}
			logger.warn(String.format("In read file function, file doesn't exist at location:%s.", path));
		} catch (IOException e) {
			logger.warn(String.format("failed to read files : %s", path));
		} catch (InterruptedException e) {
			logger.warn(String.format("interrupted when reading file : %s", e.getMessage()));
		}

		logger.warn(String.format("file not found : %s", path));
		return null;
	}

	private String getStoragePath(JSONObject request, String pathKey) {
		// Returns null without a "storage" object, which callers then concatenate into the path.
		if (!request.has("storage")) {
			logger.warn(String.format("storage not found in request body : %s", request));
			return null;
		}
		JSONObject storage = request.getJSONObject("storage");
		if (storage == null) {
			return null;
		}

		return getString(storage, pathKey);
	}

	private String getPath(JSONObject request, String pathKey) {

		String path = getString(request, pathKey);
		// format of path should be [datastore1] windowsvm/windowsvm.vxmf
		if (path != null && path != "") {
			// Example: "[datastore1] windowsvm/windowsvm.vmxf" finds "] " at 11 and returns
			// "windowsvm/windowsvm.vmxf". A path without "] " yields null.
			int filePathIndex = path.indexOf("] ");
			if (filePathIndex != -1) {
				logger.info(String.format("path was extracted: %s, at index of: %s ", path, filePathIndex));
				return path.substring(filePathIndex + 2).trim();
			}
		}

		return null;

	}

	private String getString(JSONObject jsonObject, String key) {
		return vmdkBackupUtility.getString(jsonObject, key);
	}

	private String getMountPoint(String sharePath, String host, Long jobSessionId) {
		// Example: share "/vol/share", host "nas1", session 42 gives
		// "/sppvadp/sppvadp_vol_share_nas1_42/". The session id keeps concurrent jobs on separate
		// mount points.
		return "/sppvadp" + "/sppvadp" + sharePath.replaceAll("/", "_") + "_" + host + "_" + jobSessionId + "/";
	}

	private boolean isLocalToVsnap(String ipAddr, List<String> localIpv4Addresses) {
		if (localIpv4Addresses.contains(ipAddr))
			return true;
		return false;
	}
}
