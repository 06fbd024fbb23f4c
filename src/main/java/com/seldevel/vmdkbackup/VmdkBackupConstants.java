/*
 * Holds path patterns, file names, and option keys with their defaults as static constants; the
 * final class and private constructor keep it from being subclassed or instantiated.
 */
package com.seldevel.vmdkbackup;

public final class VmdkBackupConstants {

    private VmdkBackupConstants() {

    }

	/**
	 * {0} is a MessageFormat slot; the cleanup scheduler fills it with the install folder, so
	 * "/opt/app" turns "{0}/bin/mountCleanup.sh" into "/opt/app/bin/mountCleanup.sh".
	 */
	public static final String VMDKBACKUP_EXE = "{0}/bin/vmdkbackup";
    public static final String LOG_CLEANUP_SCRIPT = "{0}/bin/mountCleanup.sh";
	/**
	 * Once {0} is filled, this pattern and the two below yield NAME=value text, the form of an
	 * environment variable assignment.
	 */
	public static final String LD_LIBRARY_PATH = "LD_LIBRARY_PATH={0}/vmware-vix-disklib/lib64";
	public static final String VDDK_HOME = "VDDK_HOME={0}/vmware-vix-disklib";
	public static final String VDDK_CONFIG_FILE = "VDDK_CONFIG_FILE={0}/etc/vddk.conf";
	public static final String VMDKBACKUP_CONF = "{0}/etc/vmdkbackup.conf";
	public static final String DNS_CONF_FILE = "/etc/resolv.conf";
	public static final String VMDKBACKUP_CONF_SCHEMA = "vmdkbackupconf.schema";
	
	public static final String VMDKBACKUP_CONF_DISPLAY_NAME = "vmdkbackup";
	/**
	 * Option keys; each default below pairs with the key whose constant has the same name minus
	 * _DEFAULT.
	 */
	public static final String VMDKBACKUP_CONF_OPTION_TRANSPORT_MODES = "transportModes";
	public static final String VMDKBACKUP_CONF_OPTION_COMPRESS_METHOD = "compressMethod";
	public static final String VMDKBACKUP_CONF_OPTION_BUFFER_SIZE = "bufferSizeInKB";
	public static final String VMDKBACKUP_CONF_OPTION_LOG_RETENTION = "logRetention";
	public static final String VMDKBACKUP_CONF_OPTION_NFS_BLOCK_SIZE = "nfsBlockSizeInKB";
	public static final String VMDKBACKUP_CONF_OPTION_MAX_TASKS = "maxTasks";

	public static final int VMDKBACKUP_CONF_OPTION_LOG_RETENTION_DEFAULT = 30;
	public static final int VMDKBACKUP_CONF_OPTION_COMPRESS_METHOD_DEFAULT = 16;
	public static final int VMDKBACKUP_CONF_OPTION_NFS_BLOCK_SIZE_DEFAULT = 1024;
	public static final int VMDKBACKUP_CONF_OPTION_BUFFER_SIZE_DEFAULT = 2048;
	public static final int VMDKBACKUP_CONF_OPTION_MAX_TASKS_DEFAULT = 0;
	/**
	 * A colon-separated list of four transport mode names in a fixed order.
	 */
	public static final String VMDKBACKUP_CONF_OPTION_TRANSPORT_MODES_DEFAULT = "san:hotadd:nbdssl:nbd";

    public static final String VMDKBACKUP_CONF_OPTION_STATUS_UPDATE_PROTOCOL_REST = "REST";
    public static final String VMDKBACKUP_CONF_OPTION_STATUS_UPDATE_PROTOCOL_WEBSOCKET = "WEBSOCKET";

    public static final String VMDKBACKUP_CONF_OPTION_RESTORE_ONLY_MODE = "restoreOnlyMode";
    /**
     * A boxed Boolean, so it can be used where an Object or a nullable flag is expected.
     */
    public static final Boolean VMDKBACKUP_CONF_OPTION_RESTORE_ONLY_MODE_DEFAULT = false;

	public static final String VMDKBACKUP_CONF_OPTION_RETAINED_CORE_DUMPS ="retainedCoreDumps";
	public static final int VMDKBACKUP_CONF_OPTION_RETAINED_CORE_DUMPS_DEFAULT = 3;
	public static final String VMDKBACKUP_CORE = "core";

}
