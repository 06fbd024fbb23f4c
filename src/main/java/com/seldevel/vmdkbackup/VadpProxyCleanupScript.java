/*
 * Runs the install folder's mount cleanup shell script once an hour, passing the cleanup log
 * folder as its only argument.
 */
package com.seldevel.vmdkbackup;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class VadpProxyCleanupScript {

    @Value("${vmdkbackup.installdir}")
    private String vmdkbackupInstallDir;


    @Value("${vmdkbackup.cleanuplogfiledir}")
    private String cleanupDirLogPath;

    private static final Logger logger = LoggerFactory.getLogger(VadpProxyCleanupScript.class);


    /**
     * fixedRate is 3,600,000 milliseconds, one hour, counted from each run's start; exec launches
     * the script without waiting for it, and a failure to launch is only logged at info level.
     */
    @Scheduled(fixedRate = 3600000)
    public void runCleanupScript() {
        try {
            logger.info("running cleanup script on schedule");
            String scriptFilePath = formatPath(VmdkBackupConstants.LOG_CLEANUP_SCRIPT);
            logger.info("Script path :::: " + scriptFilePath);
            logger.info("CleanupDirLogPath :::: " + cleanupDirLogPath);
            String[] cmd = {scriptFilePath, cleanupDirLogPath};
            Runtime rt = Runtime.getRuntime();
            rt.exec(cmd);
        } catch (Exception e) {
            logger.info("error occured while cleaning the vadp mount point " + e);
        }
    }

    /**
     * Fills {0} in the pattern with the install folder after dropping trailing slashes:
     * "/opt/app//" becomes "/opt/app", giving "/opt/app/bin/mountCleanup.sh"; an unset or empty
     * folder gives "/bin/mountCleanup.sh".
     */
    private String formatPath(String pattern) {

        String installDirInter = "";


        if (vmdkbackupInstallDir != null && !vmdkbackupInstallDir.isEmpty()) {
            installDirInter = vmdkbackupInstallDir;
        }

        // remove trailing '/' characters
        installDirInter = installDirInter.replaceAll("/+$", "");
        logger.info("VmdkbackupInstallDir ::::" + vmdkbackupInstallDir);
        return MessageFormat.format(pattern, installDirInter);

    }
}
