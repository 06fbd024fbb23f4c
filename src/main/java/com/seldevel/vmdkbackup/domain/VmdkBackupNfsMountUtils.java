/*
 * Mounts an NFS export read-only through shell commands and later unmounts it and removes the
 * mount directory. mount takes the NFS block size from the schema's "nfsBlockSizeInKB" default,
 * converts it to bytes, creates the mount point, then runs mount with that size for both read and
 * write. unmount force-detaches the mount point and only removes the directory once umount has
 * succeeded. Both methods are static and share only the logger.
 */
package com.seldevel.vmdkbackup.domain;

import com.seldevel.vmdkbackup.VmdkBackupConstants;
import com.seldevel.vmdkbackup.exception.VmdkBackupMountFailedException;
import com.seldevel.vmdkbackup.resource.VmdkBackupOptionResource;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VmdkBackupNfsMountUtils {
    private static final Logger logger = LoggerFactory.getLogger(VmdkBackupNfsMountUtils.class);
    
    public static boolean isHostValid(String serverIp) {
        return true;
    }
    
    /**
     * Any schema failure throws before a shell command runs; a non-zero mount exit also throws
     * VmdkBackupMountFailedException.
     */
    public static void mount(String mountPoint, String serverIp, String path) {
        logger.info(String.format("Mount config files, mountPoint: %s, serverIp: %s, sharedPath: %s", mountPoint, serverIp, path));
        String nfsBlockSizeString =  null;
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            InputStream schema = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("vmdkbackupconf.schema");
            JsonNode schemaJson = objectMapper.readTree(schema);
            JsonNode optionsNode = schemaJson.get("options");

            // -1 marks "no schema default found" and selects the constant fallback below.
            int nfsBlockSize = -1;
            if (optionsNode.isArray()) {
                for(JsonNode optionNode : optionsNode) {
                    VmdkBackupOptionResource optionResource = objectMapper.treeToValue(optionNode, 
                            VmdkBackupOptionResource.class);
                    if (optionResource.getName().equals("nfsBlockSizeInKB")) {
                        // The loop stops at the first option with this name, so a later duplicate
                        // is ignored.
                        nfsBlockSize = (Integer) optionResource.getDefaultValue();
                        break;
                    }
                }
            }
            // The schema value is in KB and the mount options need bytes; for example, 64 becomes
            // 65536.
            nfsBlockSize = nfsBlockSize == -1 ? VmdkBackupConstants.VMDKBACKUP_CONF_OPTION_NFS_BLOCK_SIZE_DEFAULT * 1024 : nfsBlockSize * 1024;
            nfsBlockSizeString = Integer.toString(nfsBlockSize);
            
        } catch (Exception e) {
            logger.error(String.format("Failed to get nfsBlockSize from %s. Error: %s", "vmdkbackupconf.schema", e.getMessage()));
            throw new VmdkBackupMountFailedException("Mount failed. No nfsBlockSize: " + e.getMessage(), e);
        }
        
        // mkdir
        String mkdirCommand = String.format("mkdir -p %s", mountPoint);
        // The mkdir exit code is only logged, so a failure here surfaces as a failing mount.
        ShellUtility.ShellCommandResult result = ShellUtility.command(mkdirCommand);
        logger.info(String.format("command %s returns %s", mkdirCommand, result.getExitCode()));
        
        // mount command
        String mountCmd = "mount -o ro,hard,wsize=" + nfsBlockSizeString + 
                ",rsize=" + nfsBlockSizeString + ",tcp,vers=3,timeo=600 " +
                serverIp + ":" + path + " " + mountPoint;
        // Uses read-only, hard and TCP with NFS version 3; timeo=600 is in tenths of a second
        // under the standard NFS mount options.
        logger.info("execute mount command: " + mountCmd);
        int mountCmdTimeout = 610;
        ShellUtility.ShellCommandResult mountResult = ShellUtility.command(mountCmd, mountCmdTimeout);
        // Any non-zero exit aborts with the code in the message, and the created directory stays
        // in place.
        if (mountResult.getExitCode() != 0) {
            throw new VmdkBackupMountFailedException(String.format("Mount failed. exitCode: %d", mountResult.getExitCode()));
        }
        logger.info(String.format("%s:%s mounted at %s", serverIp, path, mountPoint));
        
    }
    
    public static void unmount(String mountPoint) {
        
        // A null mount point is logged and returns without running any command.
        if (mountPoint == null) {
            logger.error(String.format("mountpoint for unmount cannot be null"));
            return;
        }
        
        // -f forces the unmount and -l detaches it lazily, so busy file handles do not block the
        // call.
        String umountCmd =  "umount -f -l " + mountPoint;
        logger.info("execute unmount command: " + umountCmd);
        int umountCmdTimeout = 610;
        ShellUtility.ShellCommandResult umountResult = ShellUtility.command(umountCmd, umountCmdTimeout);
        // A failed umount throws before rmdir, so the directory is never removed while still
        // mounted.
        if (umountResult.getExitCode() != 0) {
            throw new VmdkBackupMountFailedException(String.format("Unmount failed. exitCode: %d", umountResult.getExitCode()));
        }
        logger.info(String.format("%s unmounted", mountPoint));
        
        // rmdir
        String rmdirCommand = String.format("rmdir %s", mountPoint);
        // rmdir only removes an empty directory; its exit code is logged, not checked.
        ShellUtility.ShellCommandResult result = ShellUtility.command(rmdirCommand);
        logger.info(String.format("command %s returns %s", rmdirCommand, result.getExitCode()));
    }
}
