/*
 * Gathers string keys and numeric limits used across the package as static constants; the private
 * constructor below keeps the class from being instantiated, so each value is read through the
 * class name.
 */
package com.seldevel.vmdkbackup;

public class Constants {
	/**
	 * Empty private constructor, so no instance can be created from outside the class.
	 */
	private Constants(){
		
	}
    /**
     * Each key's value is the literal name text, so changing a value, not the constant's name,
     * changes the key itself.
     */
    public final static String JOBSESSIONID = "jobSessionId";
    public final static String CONCURRENT = "concurrent";
	public final static String VMNAME = "vmName";
    public final static String VSPHEREID = "vsphereId";
	public final static String VMMOID = "vmMoId";
	/**
	 * Deprecated, so the compiler warns at each use of this key and of the one below.
	 */
	@Deprecated
	public final static String USERSESSIONID = "userSessionId";
	@Deprecated
	public final static String VMSESSIONID = "vmSessionId";
    public final static String VMUUID = "vmUuid";
    public final static String VMID = "vmId";
    public final static String SERVER = "server";
    public final static String SOURCE = "source";
    public final static String NFSINFO = "nfsInfo";
    public final static String DISKS = "disks";
	public final static String DISK_SOURCE_PATH = "sourcePath";
	public final static String VMX_PATH = "vmxPath";
	public final static String VMXF_PATH = "vmxfPath";
	public final static String NVRAM_PATH = "nvramPath";
	public final static String STORAGE = "storage";
	public final static String STORAGEROOTDIR = "storageRootDir";
	public final static String STORAGEVMDIR = "storageVmDir";
	public final static String STORAGEPROXYASSIGNED = "storageProxyAssigned";
	public final static String STATUS_UPDATE_PROTOCOL = "statusUpdateProtocol";
	public final static String ENCKEY = "ENCRYPTION_KEY_PLACEHOLDER";
	public final static String SMBCREDENTIAL = "credentials";

    // REST APIs fields' name
    public final static String URL = "url";
    public final static String TOKEN = "token";
    public final static String SESSIONID = "sessionId";

    public final static String REL_UP = "up";
    public final static String REL_SELF = "self";
    public final static String REL_EDIT = "edit";
    public final static String REL_RELATED = "related";

    public final static String PATH_TASK = "task";
    public final static String PATH_CONF = "conf";
    public final static String PATH_SYSTEM = "system";
    public final static String PATH_LOGCOLLECT = "logcollect";

    public final static String NVRAM_STORAGE_PATH = "nvramStoragePath";
    public final static String VMX_STORAGE_PATH = "vmxStoragePath";
    public final static String VMXF_STORAGE_PATH = "vmxfStoragePath";

    /**
     * The capacity is a count of entries; the two timeouts that follow are in milliseconds.
     */
    public static final int LRU_CACHE_CAPACITY = 1000;
    public static final int HOST_REACHABLE_TIMEOUT = 3000; //in milliseconds
    /**
     * 1000 * 90 gives 90,000 milliseconds, that is 90 seconds.
     */
    public static final int READ_FILE_TIMEOUT = 1000 * 90; //in milliseconds
    /**
     * The interval below is in seconds, unlike the millisecond timeouts above, so 60 here means
     * one minute.
     */
    public final static int STATUS_UPDATE_RETRY_TIMES = 3;
    public final static int STATUS_UPDATE_RETRY_INTERVAL_SECONDS = 60;
}
