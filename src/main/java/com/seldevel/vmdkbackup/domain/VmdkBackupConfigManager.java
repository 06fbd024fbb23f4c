/*
 * Reads the option list from the classpath JSON schema "vmdkbackupconf.schema" and merges or
 * writes those options against the properties file etc/vmdkbackup.conf under the injected install
 * directory. Schema option names are mapped to property keys in two switches, getSelectedValue for
 * reading and setOptionValue for writing, so both must list the same names. Reads parse the schema
 * and the file again on every call, including the single-value getters, so file edits show up
 * without a restart. An update loads the file through a layout, writes a .bk1 copy, applies the
 * non-null selected values, then rewrites the file. init must run before any load or update,
 * because it sets the file path.
 */
package com.seldevel.vmdkbackup.domain;

import com.seldevel.vmdkbackup.VmdkBackupConstants;
import com.seldevel.vmdkbackup.resource.VmdkBackupConfResource;
import com.seldevel.vmdkbackup.resource.VmdkBackupConfResourceLinks;
import com.seldevel.vmdkbackup.resource.VmdkBackupOptionResource;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class VmdkBackupConfigManager {

    private static final Logger logger = LoggerFactory.getLogger(VmdkBackupConfigManager.class);

    /**
     * Injected by Spring; a null or empty value makes formatPath produce the root path
     * "/etc/vmdkbackup.conf".
     */
    @Value("${vmdkbackup.installdir}")
    private String vmdkbackupInstallDir;

    /**
     * Static, so one mapper is shared by every instance and call.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Null until init runs, so every load or update needs the PostConstruct step first.
     */
    private String confFilePath;
    
    /**
     * Held in memory only; none of the load or update methods here read or write it.
     */
    private String statusUpdateProtocol = null;
    
    @PostConstruct
    public void init() {
        // Example: an install dir of "/opt/vb//" loses its trailing slashes and gives
        // "/opt/vb/etc/vmdkbackup.conf".
        confFilePath = formatPath("{0}/etc/vmdkbackup.conf");
    }
    
    public String getStatusUpdateProtocol() {
        return statusUpdateProtocol;
    }

    public void setStatusUpdateProtocol(String statusUpdateProtocol) {
        this.statusUpdateProtocol = statusUpdateProtocol;
    }

    /**
     * Options whose selected value is null keep their current file value, and names that
     * setOptionValue does not know are ignored.
     */
    public void updateVmdkBackupConf(VmdkBackupConfResource update) throws Exception {
        List<VmdkBackupOptionResource> options = update.getOptions();
        PropertiesConfiguration config = new PropertiesConfiguration();        
        // The layout records the comments and key order of the loaded file, so saving through it
        // keeps them in the rewritten file.
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(config);
        // Both resources open before anything is read; a missing conf file throws here, and the
        // .bk1 file is truncated on every call, so it only ever holds the state before the latest
        // update.
        try (InputStreamReader confReader = new InputStreamReader(new FileInputStream(confFilePath));
                FileWriter backupWriter = new FileWriter(confFilePath + ".bk1", false)) {
            layout.load(confReader);
            // keep the backup
            layout.save(backupWriter);
            
            for(VmdkBackupOptionResource option: options) {
                if (option.getSelectedValue() != null) {
                    setOptionValue(config, option.getName(), option.getSelectedValue());
                }
            }
            // The conf file is truncated only after the backup is saved and all values are set; a
            // failure before this line leaves it unchanged.
            try (FileWriter confWriter = new FileWriter(confFilePath, false)) {
                layout.save(confWriter);
            }
        } catch (Exception e) {
            logger.error("Failed to update vmdkbackup.conf", e);
            throw e;
        }
    }

    /**
     * If "options" is present but not an array, the result has an empty option list; any parse
     * failure is logged and rethrown.
     */
    VmdkBackupConfResource loadVmdkBackupConfSchemaWithOutLink() throws Exception {
        VmdkBackupConfResource resource = new VmdkBackupConfResource();
        try {
            InputStream schema = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("vmdkbackupconf.schema");
            JsonNode schemaJson = objectMapper.readTree(schema);
            JsonNode optionsNode = schemaJson.get("options");

            List<VmdkBackupOptionResource> optionResources = new ArrayList<VmdkBackupOptionResource>();
            if (optionsNode.isArray()) {
                for(JsonNode optionNode : optionsNode) {
                    VmdkBackupOptionResource optionResource = objectMapper.treeToValue(optionNode, 
                            VmdkBackupOptionResource.class);
                    optionResources.add(optionResource);
                }
            }
            resource.setOptions(optionResources);
            return resource;
        } catch (Exception e) {
            logger.error("Failed to load vmdkbackup schema", e);
            throw e;
        }
    }
    
    public VmdkBackupConfResource loadVmdkBackupConfSchema() throws Exception {
        VmdkBackupConfResource resource = loadVmdkBackupConfSchemaWithOutLink();
        // add links
        VmdkBackupConfResourceLinks links = new VmdkBackupConfResourceLinks();
        links.buildLinks();
        resource.setLinks(links);
        return resource;
    }
    
    /**
     * Starts from fresh schema objects and fills each one's selected value from the file; names
     * with no case in getSelectedValue get null.
     */
    VmdkBackupConfResource loadVmdkBackupConfWithoutLink() throws Exception {
        VmdkBackupConfResource resource = null;
        try {
            resource = loadVmdkBackupConfSchemaWithOutLink();
            List<VmdkBackupOptionResource> options = resource.getOptions();
            PropertiesConfiguration config = new PropertiesConfiguration();        
            // A missing or unreadable file makes load throw, which is logged and rethrown to the
            // caller.
            config.load(new File(confFilePath));
            
            List<VmdkBackupOptionResource> optionResources = new ArrayList<VmdkBackupOptionResource>();
            
            for(VmdkBackupOptionResource option: options) {
                option.setSelectedValue(getSelectedValue(config, option.getName()));
                optionResources.add(option);
            }
            resource.setOptions(optionResources) ;
            return resource;
        } catch (Exception e) {
            logger.error("Failed to load vmdkbackup.conf", e);
            throw e;
        }
    }

    public VmdkBackupConfResource loadVmdkBackupConf() throws Exception {
        VmdkBackupConfResource resource = loadVmdkBackupConfWithoutLink();
        VmdkBackupConfResourceLinks links = new VmdkBackupConfResourceLinks();
        links.buildLinks();
        resource.setLinks(links);
        return resource;
    }

    /**
     * Starts at the constant default and only replaces it when the schema has a "logRetention"
     * option; any load failure is logged and the starting value is returned. The value must be an
     * Integer for the cast to succeed.
     */
    public long getLogRetentionDay() {
        long logRetention = VmdkBackupConstants.VMDKBACKUP_CONF_OPTION_LOG_RETENTION_DEFAULT;
        try {
            VmdkBackupConfResource resource = loadVmdkBackupConfWithoutLink();
            for(VmdkBackupOptionResource option : resource.getOptions()) {
                if (option.getName().equals("logRetention")) {
                    if (option.getSelectedValue() != null) {
                        logRetention = ((Integer) option.getSelectedValue()).intValue();
                    } else {
                        logRetention = ((Integer) option.getDefaultValue()).intValue();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to get log retention", e);
        }        
        return logRetention;
    }

    /**
     * Returns 0 if loading fails or the schema has no "maxTasks" option; otherwise the file value,
     * or the schema default when that is null.
     */
    public int getMaxTasks() {
        int maxTasks = 0;
        try {
            VmdkBackupConfResource resource = loadVmdkBackupConfWithoutLink();
            for (VmdkBackupOptionResource option : resource.getOptions()) {
                if (option.getName().equals("maxTasks")) {
                    if (option.getSelectedValue() != null) {
                        maxTasks = (int) option.getSelectedValue();
                    } else {
                        maxTasks = (int) option.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to get maxTasks", e);
        }
        return maxTasks;
    }

    /**
     * Returns 0 if loading fails or the schema has no "retainedCoreDumps" option.
     */
    public int getRetainedCoreDumpCount() {
        int retainedCoreDumpCount = 0;
        try {
            VmdkBackupConfResource resource = loadVmdkBackupConfWithoutLink();
            for (VmdkBackupOptionResource option : resource.getOptions()) {
                if (option.getName().equals(
                    "retainedCoreDumps"
                )) {
                    if (option.getSelectedValue() != null) {
                        retainedCoreDumpCount = (int) option.getSelectedValue();
                    } else {
                        retainedCoreDumpCount = (int) option.getDefaultValue();
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to get retained core dump count.", e);
        }
        return retainedCoreDumpCount;
    }
    
    // Helper
    Object getSelectedValue(PropertiesConfiguration config,  String key) {
        // Three schema names differ from their file keys (nbdSslCompression, transportModesOrder,
        // bufferSize); every known key falls back to a constant when absent from the file, and an
        // unknown name returns null.
        Object result = null;
        switch(key) {
            case "nbdSslCompression":
                result = config.getInteger("compressMethod", VmdkBackupConstants.VMDKBACKUP_CONF_OPTION_COMPRESS_METHOD_DEFAULT);
                break;
            case "logRetention":
                result = config.getInteger("logRetention", VmdkBackupConstants.VMDKBACKUP_CONF_OPTION_LOG_RETENTION_DEFAULT);
                break;
            case "transportModesOrder":
                String transportModesOrder = config.getString("transportModes", "san:hotadd:nbdssl:nbd");
                if (transportModesOrder != null) {
                    // Example: a stored "file:san:nbd" is returned as "san:nbd", the five
                    // characters "file:" removed.
                    if (transportModesOrder.trim().startsWith("file:")) {
                        transportModesOrder = transportModesOrder.substring(5);
                    }
                    result = transportModesOrder;
                }
                break;
            case "bufferSize":
                result = config.getInteger("bufferSizeInKB", VmdkBackupConstants.VMDKBACKUP_CONF_OPTION_BUFFER_SIZE_DEFAULT);
                break;
            case "nfsBlockSizeInKB":
                result = config.getInteger("nfsBlockSizeInKB", VmdkBackupConstants.VMDKBACKUP_CONF_OPTION_NFS_BLOCK_SIZE_DEFAULT);
                break;
            case "restoreOnlyMode":
                result = config.getBoolean("restoreOnlyMode", VmdkBackupConstants.VMDKBACKUP_CONF_OPTION_RESTORE_ONLY_MODE_DEFAULT);
                break;
            case "maxTasks":
                result = config.getInteger("maxTasks", VmdkBackupConstants.VMDKBACKUP_CONF_OPTION_MAX_TASKS_DEFAULT);
                break;
            case "retainedCoreDumps":
                result = config.getInteger("retainedCoreDumps", VmdkBackupConstants.VMDKBACKUP_CONF_OPTION_RETAINED_CORE_DUMPS_DEFAULT);
                break;
        }
        return result;
    }

    /**
     * Inverse of getSelectedValue's mapping; setProperty replaces any existing value for the key,
     * and unknown names change nothing.
     */
    void setOptionValue(PropertiesConfiguration config, String key, Object value) {
        // set all to configFile
        switch(key) {
        case "nbdSslCompression":
            config.setProperty("compressMethod", value);
            break;
        case "logRetention":
            config.setProperty("logRetention", value);
            break;
        case "transportModesOrder":
            config.setProperty("transportModes", value);
            break;
        case "bufferSize":
            config.setProperty("bufferSizeInKB", value);
            break;
        case "nfsBlockSizeInKB":
            config.setProperty("nfsBlockSizeInKB", value);
            break;
        case "restoreOnlyMode":
            config.setProperty("restoreOnlyMode", value);
            break;
        case "maxTasks":
            config.setProperty("maxTasks", value);
            break;
        case "retainedCoreDumps":
            config.setProperty("retainedCoreDumps", value);
            break;
        }
    }
    
    private String formatPath(String pattern) {
        String installDirInter = "";
        if (vmdkbackupInstallDir != null && !vmdkbackupInstallDir.isEmpty()) {
            installDirInter = vmdkbackupInstallDir;
        }
        // The regex removes every trailing slash, so the pattern's own "/" is never doubled.
        installDirInter = installDirInter.replaceAll("/+$", ""); // remove all tailing '/'                
        return MessageFormat.format(pattern, installDirInter);
    }
}
