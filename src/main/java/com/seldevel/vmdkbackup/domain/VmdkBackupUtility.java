package com.seldevel.vmdkbackup.domain;

import com.seldevel.vmdkbackup.Constants;
import com.seldevel.vmdkbackup.exception.VmdkBackupException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Spring-managed helpers that read fields from request JSON (job session, storage, paths, NFS
 * targets) and pick a reachable NFS host.
 */
@Component
public class VmdkBackupUtility {
    private static final Logger logger = LoggerFactory.getLogger(VmdkBackupUtility.class);

    /**
     * Wraps one nfsInfo entry. It is non-static so it can use the enclosing getString and
     * getArrayList. An entry may give a single "host", a "hosts" array, or both.
     */
    public class Nfs {
        private JSONObject jsonNfs;

        public Nfs(JSONObject jsonNfs) {
            this.jsonNfs = jsonNfs;
        }

        public JSONObject getJObject() { return jsonNfs; }

        /**
         * True when either "host" or "hosts" is present. A present value of the wrong type throws
         * from the getter instead of returning false.
         */
        public boolean hasHost() { return (getHostAsString() != null) || (getHostAsList() != null); }

        public String getHostAsString() { return getString(jsonNfs, "host"); }

        public List<String> getHostAsList() {
            return getArrayList(jsonNfs, "hosts");
        }
        public String getSharePath() {return getString(jsonNfs, "sharePath"); }
        public String getCredUrl() { return getString(jsonNfs, "url"); }
        public String getCredSessionId() { return getString(jsonNfs, "sessionId"); }
        public String getCredToken() { return getString(jsonNfs, "token"); }
    }

    /**
     * One resolved NFS target. host may be null when built by parseRequestNfsInfo. The hosts list
     * is held as passed, not copied. smbCredentials is null when the entry had none.
     */
    class NfsNode {
        private final String host;
        private final List<String> hosts;
        private final String sharedPath;
        private SmbCredentials smbCredentials;

        public NfsNode(String host, String sharedPath) {
            this.host = host;
            this.hosts = new ArrayList<>();
            this.sharedPath = sharedPath;
            this.smbCredentials = null;
        }

        public NfsNode(String host, String sharedPath, SmbCredentials smbCredentials) {
            this.host = host;
            this.hosts = new ArrayList<>();
            this.sharedPath = sharedPath;
            this.smbCredentials = smbCredentials;
        }

        public NfsNode(String host, List<String> hosts, String sharedPath) {
            this.host = host;
            this.hosts = hosts;
            this.sharedPath = sharedPath;
            this.smbCredentials = null;
        }

        public NfsNode(String host, List<String> hosts, String sharedPath, SmbCredentials smbCredentials) {
            this.host = host;
            this.hosts = hosts;
            this.sharedPath = sharedPath;
            this.smbCredentials = smbCredentials;
        }

        public String getSharedPath() { return sharedPath; }

        public String getHost() { return host; }

        public List<String> getHosts() { return hosts; }

        public SmbCredentials getSmbCredentials() { return smbCredentials; }
    }

    /**
     * Static, so it can be built without a VmdkBackupUtility instance.
     */
    public static class SmbCredentials {
        private String url;
        private String sessionId;
        private String token;

        public SmbCredentials(String url, String sessionId, String token) {
            this.url = url;
            this.sessionId = sessionId;
            this.token = token;
        }

        public String getUrl() { return url; }
        public void setUrl(String credentialUrl) { url = credentialUrl; }

        public String getSessionId() { return sessionId; }
        public void setSessionId(String sessionId) { this.sessionId = sessionId; }

        public String getToken() { return token; }
        public void setToken(String token) { this.token = token; }
    }

    /**
     * Probes a host for up to timeout milliseconds. getByName also accepts a name and resolves it
     * first. Unknown hosts and network errors both yield false.
     */
    public boolean isHostReachable(String ipAddress, int timeout) {
        boolean isReachable = false;

        try {
            isReachable = InetAddress.getByName(ipAddress).isReachable(timeout);
        } catch (UnknownHostException e) { // If not a known host;
            logger.warn(String.format("Host(%s) is not reachable with error UnknownHostException", ipAddress));
            isReachable = false;
        } catch (IOException e) { // If a network error occurs;
            logger.warn(String.format("Host(%s) is not reachable with error IOException", ipAddress));
            isReachable = false;
        }

        if (!isReachable) {
            logger.info(String.format("Host(%s) is not reachable", ipAddress));
        } else {
            logger.info(String.format("Host(%s) is reachable", ipAddress));
        }
        return isReachable;
    }

    /**
     * Retrieves the 'jobSessionId' value from the given request object.
     *
     * @param request The request object from which to extract the 'jobSessionId' value.
     * @return The 'jobSessionId' value if it exists in the request object; otherwise, it returns 'null'.
     *
     * This method attempts to retrieve the value associated with the 'jobSessionId' key from the provided request object, assumed to be a JSON object. If the key exists, it returns the corresponding long value. If the key is not found in the request object, it logs a warning and returns 'null'.
     */
    public Long getJobSessionId(JSONObject request) {
        // Check if the 'jobSessionId' key exists in the request object
        if (request.has("jobSessionId")) {
            // Throws JSONException if the value cannot be read as a number.
            return request.getLong("jobSessionId");
        }
        else {
            // Log a warning and return null if 'jobSessionId' is not found in the request
            logger.warn(String.format("jobSessionId not found in request : %s", request));
            return null;
        }
    } // end of public Long getJobSessionId(JSONObject request)

    /**
     * Retrieves the 'storageProxyAssigned' value from the given request object.
     *
     * @param request The request object from which to extract the 'storageProxyAssigned' value.
     * @return The 'storageProxyAssigned' value if it exists in the request object; otherwise, it returns 'false'.
     *
     * This method attempts to retrieve the value associated with the 'storageProxyAssigned' key from the provided request object, assumed to be a JSON object. If the key exists, it returns the corresponding boolean value. If the key is not found in the request object, it logs a warning and returns 'false'.
     */
    public boolean isStorageProxyAssigned(JSONObject request) {
        // Check if the 'storageProxyAssigned' key exists in the request object
        if (request.has("storageProxyAssigned")) {
            // Throws JSONException if the value is neither a boolean nor a "true"/"false" string.
            return request.getBoolean("storageProxyAssigned");
        }
        else {
            // Log a warning and return false if 'storageProxyAssigned' is not found in the request
            logger.warn("storageProxyAssigned not found in request");
            return false;
        }
    } // end of public boolean isStorageProxyAssigned(JSONObject request)

    /**
     * Reads storage.<pathKey>. Returns null when "storage" is absent (with a warning), when it is
     * JSON null (silently), or when pathKey is absent inside it.
     */
    public String getStoragePath(JSONObject request, String pathKey) {
        if (!request.has("storage")) {
            logger.warn(String.format("storage not found in request body : %s", request));
            return null;
        }
        else {
            if (request.isNull("storage")) {
                return null;
            }
            else {
                JSONObject storage = request.getJSONObject("storage");
                return getString(storage, pathKey);
            }
        }
    } // end of getStoragePath(JSONObject request, String pathKey)


    /**
     * Retrieves a given path value from the request JSON.
     * The path value, under filePath or vmdkFilePath parameter is returned by default with extra formatting characters.
     *
     * @param request JSONObject from which to extract the path.
     * @param pathKey The key associated with the desired path.
     * @return The extracted path as a string, or null if the path is not found or improperly formatted.
     */

    public String getPath(JSONObject request, String pathKey) {
        String path = getString(request, pathKey);
        // Checking request response if the path found has desired formatting symbols
        if(path != null && path != "") {
            // For example, "[ds1] vm1/vm1.vmdk" gives "vm1/vm1.vmdk". A value without "] " returns
            // null rather than the raw string.
            int filePathIndex = path.indexOf("] ");
            if (filePathIndex != -1) {
                logger.info(String.format("path was extracted: %s, at index of: %s ", path, filePathIndex));
                // Path extracted from after the closing symbols, with whitespace cleared from both ends
                return path.substring(filePathIndex + 2).trim();
            }
        }
        return null;
    } // end of getPath(JSONObject request, String pathKey)

    /**
     * Retrieves a string value from the given JSON object based on the specified key.
     *
     * @param jsonObject JSONObject from which to retrieve the string value.
     * @param key The key associated with the desired string value.
     * @return The retrieved string value, or null if the key is not found in the JSON object.
     */
    public String getString(JSONObject jsonObject, String key) {
        // has is true for a JSON null value, and getString then throws JSONException. Non-string
        // values throw too.
        if (!jsonObject.has(key)) return null;
        return jsonObject.getString(key);
    } // end of getString(JSONObject jsonObject, String key)

    /**
     * Retrieves a list of strings from the given JSON object based on the specified key.
     *
     * @param jsonObject JSONObject from which to retrieve the list of strings.
     * @param key The key associated with the desired array of strings.
     * @return The retrieved list of strings, or null if the key is not found in the JSON object.
     */
    private List<String> getArrayList(JSONObject jsonObject, String key) {
        // Every element must be a string or getString throws. An empty array gives an empty list,
        // not null.
        if (jsonObject.has(key)) {
            JSONArray array = jsonObject.getJSONArray(key);
            List<String> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
            return result;
        } else {
            return null;
        }
    } // end of private List<String> getArrayList(JSONObject jsonObject, String key)

    /**
     * Retrieves a list of NfsNode objects from the NFS information provided in the request.
     *
     * @param request JSONObject representing the request containing NFS information.
     * @param vmdkBackupLRUCache LRU cache for managing IP addresses related to NFS.
     * @return List of NfsNode objects extracted from the request, or null if "nfsInfo" is null.
     * @throws VmdkBackupException if "nfsInfo" is missing or if "sharePath" or "host" is missing for any NFS entry.
     */
    public List<NfsNode> getListOfNfs(JSONObject request, VmdkBackupLRUCache vmdkBackupLRUCache) {
        if (!request.has("nfsInfo")) {
            logger.warn(String.format("nfsInfo not found in request body : %s", request));
            throw new VmdkBackupException("400 Bad Request: Missing nfsInfo");
        }
        else {
            if (request.isNull("nfsInfo")) {
                return null;
            }
            // Obtain nfsInfo value which is a JSON object
            JSONObject nfsInfo = request.getJSONObject("nfsInfo");
            logger.debug(String.format("getListOfNfs - nfsInfo JSON Object: %s", nfsInfo.toString(3)));

            // Obtain all keys of nfsInfo JSON object
            Iterator<String> keys = nfsInfo.keys();
            List<NfsNode> nfsNodeList = new ArrayList<>();
            while (keys.hasNext()) {
                String key = keys.next();
                Nfs nfs = new Nfs((JSONObject) nfsInfo.get(key));
                String sharedPath = nfs.getSharePath();
                // Both checks run per entry, so one bad entry fails the whole call after earlier
                // entries were already parsed.
                if (!nfs.hasHost()) throw new VmdkBackupException("400 Bad Request: Missing host");
                if (sharedPath == null) throw new VmdkBackupException("400 Bad Request: Missing sharePath");

                String host = nfs.getHostAsString();
                // Set up SMB credentials, if they exist in Json file; the nodes of "host" and of
                // "hosts" all carry them
                SmbCredentials smbCredentials = null;
                JSONObject nfsJson = nfs.getJObject();
                // isNull is true for an absent key as well as for JSON null, so a missing
                // credentials key takes this branch, as does an empty object. A non-empty
                // credentials object must carry url, sessionId and token as strings, or
                // JSONException is thrown.
                if (nfsJson.isNull("credentials") || nfsJson.getJSONObject("credentials").isEmpty()) {
                    logger.info("No SMB credentials in JSON");
                } else {
                    JSONObject jsonSmbCred = nfsJson.getJSONObject("credentials");
                    logger.info("SMB credentials in JSON found");
                    String strUrl = jsonSmbCred.getString("url");
                    String strSessionId = jsonSmbCred.getString("sessionId");
                    String strToken = jsonSmbCred.getString("token");
                    // Create new object to store the credentials in
                    smbCredentials = new SmbCredentials(strUrl, strSessionId, strToken);
                }
                if (host != null) {
                    nfsNodeList.add(new NfsNode(host, sharedPath, smbCredentials));
                }

                // If a "hosts" array is listed, sort it by the cache
                List<String> hosts = nfs.getHostAsList();
                if (hosts != null) {
                    vmdkBackupLRUCache.sortListedIpAddressByCache(hosts);
                    // After sorting, add a node for each host in that order
                    for (String curHost : hosts) {
                        nfsNodeList.add(new NfsNode(curHost, sharedPath, smbCredentials));
                    }
                }
            } // end of while (keys.hasNext())
            return nfsNodeList;
        }
    } // end of public List<NfsNode> getListOfNfs(JSONObject request, VmdkBackupLRUCache vmdkBackupLRUCache)

    /**
     * Validate if the required information in request body is present That is, validating 'vmId' and 'jobSessionId' is
     * present
     *
     * @param request The JSON request body to validate.
     */
    public void validateRequest(JSONObject request) {
        // Checks presence only. A JSON null or a value of the wrong type passes here.
        if (!request.has("vmId")) throw new VmdkBackupException("400 Bad Request: Missing vmId");
        if (!request.has("jobSessionId")) throw new VmdkBackupException("400 Bad Request: Missing jobSessionId");
    } // end of public void validateRequest(JSONObject request)

    /* *
     * Obtain NFS information as a map. This map holds information extracted about the NFS from the request. Imported
     * values are the shared path and a list of the available hosts. SMB credentials may also be found, and are added
     * to the map if available.
     *
     * @param request The JSON object containing the nfsInfo, credentials, and other data for extraction.
     * @return A map from each nfsInfo key to the NfsNode holding the NFS information extracted for it.
     * @throws VmdkBackupException or subclass of it if "nfsInfo" is missing or null, or if "sharePath" or "hosts" is missing for any NFS entry.
     */
    private Map<String, NfsNode> parseRequestNfsInfo(JSONObject request) {
        if (!request.has("nfsInfo")) {
            logger.error(String.format("nfsInfo not found in request body: %s", request));
            throw new VmdkBackupException("400 Bad Request: Missing nfsInfo");
        }
        if (request.isNull("nfsInfo")) {
            logger.error(String.format("nfsInfo is null in request body: %s", request));
            throw new VmdkBackupException("400 Bad Request: Null nfsInfo");
        }

        // Obtain nfsInfo value which is a JSON object
        JSONObject nfsInfo = request.getJSONObject("nfsInfo");
        logger.debug(String.format("parseRequestNfsInfo - nfsInfo JSON Object: %s", nfsInfo.toString(3)));

        // Obtain all keys in nfsInfo
        Iterator<String> keys = nfsInfo.keys();
        Map<String, NfsNode> nfsInfoMap = new HashMap<>();
        while (keys.hasNext()) {
            // Extract details from each key
            String key = keys.next();
            Nfs nfs = new Nfs((JSONObject) nfsInfo.get(key));
            String sharePath = nfs.getSharePath();
            if (sharePath == null) {
                throw new VmdkBackupException("400 Bad Request: Missing sharePath");
            }

            String host = nfs.getHostAsString();
            List<String> hosts = nfs.getHostAsList();
            if (hosts == null || hosts.isEmpty()) {
                throw new VmdkBackupException("400 Bad Request: Missing hosts");
            }

            // Check if SMB credentials exists in Json file. If any credentials exist, add key and NfsNode entry to map
            // If not, just add sharePath and a list of the hosts to the map
            JSONObject nfsJson = nfs.getJObject();
            if (nfsJson.isNull("credentials") || nfsJson.getJSONObject("credentials").isEmpty()) {
                logger.info("No SMB credentials in JSON");
                nfsInfoMap.put(key, new NfsNode(host, hosts, sharePath));
            } else {
                JSONObject jsonSmbCred = nfsJson.getJSONObject("credentials");
                String strUrl = jsonSmbCred.getString("url");
                String strSessionId = jsonSmbCred.getString("sessionId");
                String strToken = jsonSmbCred.getString("token");
                nfsInfoMap.put(key, new NfsNode(host, hosts, sharePath, new SmbCredentials(strUrl, strSessionId, strToken)));
            }
        } // end of while (keys.hasNext())
        return nfsInfoMap;
    } // end of private Map<String, NfsNode> parseRequestNfsInfo(JSONObject request)

    /**
     * Updates the "host" field in the provided request's "nfsInfo" section based on a list of IP addresses.
     * The method goes through the list of potential IP addresses in cache order, checking each one to see if it can
     * be reached. Unreachable addresses are removed from the cache. The first reachable address is refreshed in the
     * cache and, if it differs from the currently configured "host", the request is updated to use it.
     *
     * @param request The JSON object containing "nfsInfo" data,
     *                which includes potential IP addresses under the "hosts" field.
     * @param vmdkBackupLRUCache LRU cache used to order and track the IP addresses.
     */
    public void updateRequestNfsInfoHost(JSONObject request, VmdkBackupLRUCache vmdkBackupLRUCache) {
        // Obtain map of NfsNode objects with the keys of the request's NFS JSON entry
        Map<String, NfsNode> nfsInfoMap;
        try {
            nfsInfoMap = parseRequestNfsInfo(request);
        }
        catch (Exception e) {
            // Any parse failure is logged and leaves the request unchanged.
            logger.error("", e);
            return;
        }

        // Iterate through NfsNode objects in map
        for (Map.Entry<String, NfsNode> entry : nfsInfoMap.entrySet()) {
            // Get current details in entry
            String key = entry.getKey();
            NfsNode nfsNode = entry.getValue();
            String host = nfsNode.getHost();
            List<String> hosts = nfsNode.getHosts();

            // Iterate through the hosts list of the NfsNode object in order of priority
            vmdkBackupLRUCache.sortListedIpAddressByCache(hosts);
            // Each probe waits up to 3000 ms. An entry whose n hosts are all down takes up to n *
            // 3 s and keeps its current host.
            for (String serverIp : hosts) {
                boolean isCurrentHostReachable = isHostReachable(serverIp, Constants.HOST_REACHABLE_TIMEOUT);
                if (!isCurrentHostReachable) {
                    vmdkBackupLRUCache.deleteIpAddress(serverIp);
                    continue;
                }

                // The first reachable host is refreshed in the cache and the loop then breaks, so
                // later candidates are neither probed nor touched.
                vmdkBackupLRUCache.updateIpAddress(serverIp);

                if (!serverIp.equals(host)) {
                    // Writes into the request itself. The loop walks the separate parsed map, so
                    // this change does not affect iteration. No rewrite happens when the chosen
                    // host already matches the configured one.
                    request.getJSONObject("nfsInfo").getJSONObject(key).put("host", serverIp);
                    logger.info(String.format("set nfsInfo %s.host to %s. jobSessionId: %s", key, serverIp, getJobSessionId(request)));
                }
                break;
            }
        }
    } // end of public void updateRequestNfsInfoHost(JSONObject request, VmdkBackupLRUCache vmdkBackupLRUCache)
}// end of class VmdkBackupUtility
