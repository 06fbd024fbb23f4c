/*
 * Packs the configured log folder into a zip archive and streams it as an HTTP download. download
 * asks getData for an open stream on a newly built archive, and getData walks the folder through
 * createZipEntries. In full mode every file is copied; with a job session it takes that session's
 * folder plus vadp and tomcat access logs trimmed to start at the job time. All entries go through
 * createZipFile into one shared ZipOutputStream, and a session id is read as a millisecond
 * timestamp.
 */
package com.seldevel.vmdkbackup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Builds a zip of the log folder in a temp file of its own under /tmp and streams it to the HTTP
 * response. With a null jobSessionId the whole folder is archived; otherwise only that session's
 * logs are archived.
 */
@Component
public class FileDownloader {
    private static final Logger logger = LoggerFactory.getLogger(FileDownloader.class);
    /**
     * Used both as the temp archive prefix and as the top folder inside the zip, so every entry
     * path starts with it.
     */
    private static final String ARCHIVEDIRECTORY = "vmdkbackupproxy";
    private static final String ARCHIVEROOT = "/tmp";
    /**
     * Copy buffer for each zip entry: 65,536 bytes, that is 64 KiB.
     */
    public final static int BUFSIZE = 65536;

    @Value("${vmdkbackup.log.folder}")
    private String vmdkbackupLogFolder;

    private String getFileName() {
        StringBuilder sb = new StringBuilder();
        sb.append(ARCHIVEDIRECTORY);
        sb.append(".zip");
        return sb.toString();
    }

    /**
     * Builds the whole archive on disk before anything is sent, so the response starts only once
     * zipping is done.
     */
    private FileInputStream getData(String jobSessionId) throws IOException {
        // Creating zip file
        File archive = File.createTempFile(ARCHIVEDIRECTORY + "_", ".zip", new File(ARCHIVEROOT));
        ZipOutputStream zipOut = new ZipOutputStream(
                new FileOutputStream(archive));

        try {
            // forJobSession is true only on this top call, so the found or not-found message is
            // logged once; errors are logged and the archive is still closed with the entries it
            // already has.
            createZipEntries(vmdkbackupLogFolder, ARCHIVEDIRECTORY, zipOut, jobSessionId, true);
        } catch (Exception e) {
            logger.info("", e);
        } finally {
            zipOut.close();
        }

        FileInputStream fileInputStream = new FileInputStream(archive);
        // the open stream still reads the archive after its name is gone
        archive.delete();
        return fileInputStream;
    }

    /**
     * Headers are set before the copy starts, since they must be in place before the first body
     * bytes commit the response.
     */
    public void download(HttpServletResponse response, String jobSessionId) throws IOException {

        String outputDisplayName = getFileName();
        FileInputStream inputStream = getData(jobSessionId);
        ServletOutputStream outputStream = response.getOutputStream();
        response.setHeader("Content-Type", "application/zip");
        response.setHeader("Content-Disposition", "attachment; filename=" + outputDisplayName);



        try {
            IOUtils.copy(inputStream, outputStream);
            outputStream.flush();
            response.flushBuffer();
        } catch (IOException ioe) {
            logger.error("download " + outputDisplayName, ioe);
            throw ioe;
        } finally {
            // Both streams are closed even when the copy fails; a close failure is only logged so
            // it does not replace the copy error.
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    logger.warn("Failed to close ServletOutputStream.");
                }
            }
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.warn("Failed to close FileInputStream.");
                }
            }
        }

        response.setStatus(HttpStatus.OK.value());
    }

    /**
     * Handles one folder level; once inside the session's own folder, recursion passes null as
     * jobSessionId, so everything beneath it is taken whole.
     */
    private void createZipEntries(String srcName, String arcName, ZipOutputStream zipOut,
                                         String jobSessionId, boolean forJobSession) throws Exception {

        boolean gotJobSessionLogs = false;
        boolean gotVadpLogs = false;
        boolean gotAccessLogs = false;
        File src = new File(srcName);
        if (!src.exists()) {
            return;
        }

        logger.debug("Archiving (" + srcName + ") to (" + arcName + ")");

        if (jobSessionId != null && forJobSession) {
            logger.info("Downloading the logs of job session " + jobSessionId + "...");
        }

        // A plain file given as srcName is archived only in full mode; with a session id it is
        // ignored.
        if (src.isDirectory()) {
            File[] files = src.listFiles();

            for (File file : files) {
                String fileName = file.getName();

                if (jobSessionId == null) {
                    if (file.isDirectory()) {
                        createZipEntries(srcName + "/" + fileName, arcName + "/" + fileName, zipOut, null, false);
                    } else {
                        createZipFile(srcName + "/" + fileName, arcName + "/" + fileName, zipOut);
                    }
                } else {
                    if (file.isDirectory()) {
                        // A subfolder named exactly as the session id is copied whole; the flag is
                        // local to each call, so only a match directly in the top folder reaches
                        // the final message.
                        if (jobSessionId.equals(file.getName())) {
                            createZipEntries(srcName + "/" + fileName, arcName + "/" + fileName, zipOut, null, false);
                            gotJobSessionLogs = true;
                        } else if ("vadp".equals(file.getName()) || "tomcat".equals(file.getName())
                                || srcName.contains("vadp") || srcName.contains("tomcat")) {
                            // vadp and tomcat folders, and any folder beneath one, are searched
                            // again with the session id so their logs can be trimmed.
                            createZipEntries(srcName + "/" + fileName, arcName + "/" + fileName, zipOut, jobSessionId, false);
                        }
                    } else if (fileName.startsWith("vadp.log") && srcName.contains("/logs/vadp")) {
                        // The trimmer gets the folder's whole file list, so one run covers every
                        // matching vadp.log file and the flag stops repeats.
                        if (!gotVadpLogs) {
                            createZipFileVadpLog(srcName, arcName, jobSessionId, files, zipOut);
                            gotVadpLogs = true;
                        }
                    } else if (fileName.startsWith("access_log.") && srcName.contains("/logs/tomcat/")) {
                        if (!gotAccessLogs) {
                            createZipFileAccessLog(srcName, arcName, jobSessionId, files, zipOut);
                            gotAccessLogs = true;
                        }
                    } else if (srcName.contains("/logs/" + jobSessionId)) {
                        createZipFile(srcName + "/" + fileName, arcName + "/" + fileName, zipOut);
                    }
                }
            }
        } else if (jobSessionId == null) {
            createZipFile(srcName, arcName, zipOut);
        }

        if (jobSessionId != null && forJobSession) {
            if (gotJobSessionLogs) {
                logger.info("The logs of job session " + jobSessionId + " have been downloaded successfully.");
            } else {
                String msg = "The logs of job session " + jobSessionId + " are not found.";
                logger.info(msg);
            }
        }
    }

    /**
     * Joins the folder's logs into one temporary file, reading the sorted list from last to first:
     * vadp.log, vadp.log.1, vadp.log.2 are read as vadp.log.2, vadp.log.1, vadp.log.
     */
    private void createZipFileVadpLog(String srcName, String arcName, String jobSessionId,
                                             File[] files, ZipOutputStream zipOut) throws IOException {
        Arrays.sort(files);

        // The session id is taken as milliseconds since the epoch; a non-numeric id throws
        // NumberFormatException before any file is read.
        Date jobDate = new Date(Long.parseLong(jobSessionId));
        File tempFile = File.createTempFile("vadpproxy_vadp_" + jobSessionId + "_", null);
        String line;
        boolean startToLog = false;

        PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
        try {
            for (int i = files.length - 1; i >= 0; i--) {
                File file = files[i];
                BufferedReader br = new BufferedReader(new FileReader(file));
                while ((line = br.readLine()) != null) {
                    // Lines are dropped until the first one at or after the job time; after that
                    // startToLog stays true across all later files and every line is copied
                    // unchecked.
                    if (!startToLog) {
                        try {
                            // The first 22 characters are parsed as the timestamp; a shorter line
                            // or one that does not parse is skipped by the catch below.
                            String logDateStr = line.substring(0, 22);
                            Date logDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(logDateStr);
                            if (logDate.compareTo(jobDate) < 0) {
                                continue;
                            }
                            startToLog = true;
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    pw.println(line);
                }
                br.close();
            }
            pw.close();
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            if (pw != null) {
                pw.close();
            }
        }

        try {
            // The trimmed copy is stored as vadp_<id>.log under the folder's archive path, and the
            // temporary file is deleted even if adding it fails.
            String fNameArc = "vadp_" + jobSessionId + ".log";
            createZipFile(tempFile.getPath(), arcName + "/" + fNameArc, zipOut);
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            tempFile.delete();
        }
    }

    /**
     * Builds one access log from the folder's access_log.* files in ascending name order, starting
     * at the first request on or after the job time.
     */
    private void createZipFileAccessLog(String srcName, String arcName, String jobSessionId,
                                               File[] files, ZipOutputStream zipOut) throws Exception {

        Arrays.sort(files);

        Date jobDate = new Date(Long.parseLong(jobSessionId));
        File tempFile = File.createTempFile("vadpproxy_access_" + jobSessionId + "_", null);
        String line;
        boolean startToLog = false;

        PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
        try {
            for (File file : files) {
                String fName = file.getName();
                // other dated logs of the folder are not access logs
                if (!fName.startsWith("access_log.")) {
                    continue;
                }
                // The date sits between the first and last dots, so access_log.X.txt yields X,
                // parsed as yyyy-MM-dd.
                String fileDateStr = fName.substring(fName.indexOf('.') + 1, fName.lastIndexOf('.'));
                Date fileDate = new SimpleDateFormat("yyyy-MM-dd").parse(fileDateStr);
                // Job time minus file date is truncated to whole days: 47 hours gives 1 and the
                // file is kept, 48 hours gives 2 and it is skipped; files dated after the job give
                // a negative value and are kept.
                if (TimeUnit.DAYS.convert(jobDate.getTime() - fileDate.getTime(), TimeUnit.MILLISECONDS) > 1) {
                    continue;
                }

                BufferedReader br = new BufferedReader(new FileReader(file));
                while ((line = br.readLine()) != null) {
                    if (!startToLog) {
                        try {
                            // The timestamp is the text between the first [ and the first ]; a
                            // line without a parseable bracketed time is skipped.
                            String logDateStr = line.substring(line.indexOf('[') + 1, line.indexOf(']'));
                            Date logDate = new SimpleDateFormat("dd/MMM/yyyy:hh:mm:ss Z").parse(logDateStr);
                            if (logDate.compareTo(jobDate) < 0) {
                                continue;
                            }
                            startToLog = true;
                        } catch (Exception e) {
                            continue;
                        }
                    }
                    pw.println(line);
                }
                br.close();
            }
            pw.close();
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            if (pw != null) {
                pw.close();
            }
        }

        try {
            String fName = "access_" + jobSessionId + ".log";
            createZipFile(tempFile.getPath(), arcName + "/" + fName, zipOut);
        } catch (Exception e) {
            logger.error("", e);
        } finally {
            tempFile.delete();
        }
    }

    /**
     * Starts a new entry, which closes any previous one in the stream, then copies the file in 64
     * KiB chunks; a read error is logged and the entry keeps the bytes copied so far.
     */
    private void createZipFile(String srcName, String arcName, ZipOutputStream zipOut) throws IOException {

        byte[] buffer = new byte[BUFSIZE];
        int bytes = 0;

        ZipEntry currEntry = new ZipEntry(arcName);

        zipOut.putNextEntry(currEntry);

        FileInputStream in = new FileInputStream(srcName);
        try {
            while ((bytes = in.read(buffer)) != -1) {
                zipOut.write(buffer, 0, bytes);
            }
        } catch (Exception e) {
            logger.info("", e);
        } finally {
            in.close();
        }
    }
}
