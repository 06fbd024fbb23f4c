/*
 * Deletes old backup logs on two Spring schedules. An hourly task passes core dump trimming to the
 * process manager, with a retained count taken from configuration. A daily task purges logs older
 * than a configured number of days from three places under the log folder: its top-level entries,
 * whose names must be timestamps or 13-digit numbers, then the files in the mntpt_cleanup and
 * tomcat/logs subfolders, whose names embed a date. Each place goes through the same chain: list
 * names, parse each matching name into epoch milliseconds, keep those past the age limit, then
 * delete them. A static flag guarded by the instance lock stops two purges from overlapping.
 */
package com.seldevel.vmdkbackup;

import com.seldevel.vmdkbackup.domain.VmdkBackupConfigManager;
import com.seldevel.vmdkbackup.domain.VmdkBackupProcessManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class VmdkBackupLogMaintenance {
	
	/**
	 * Retention in days last applied by condenseLogs; it stays null until the first run, which
	 * lets a zero argument on that first call fall back to the default.
	 */
	private Long keepDays;
    
	/**
	 * If this resolves to null, condenseLogs replaces it with the default folder on its first run
	 * and keeps that value for later runs.
	 */
	@Value(value = "${vmdkbackup.log.folder}")
	private String vmdkbackupLogFolder;
	
	@Autowired
	private VmdkBackupConfigManager configManager;
    
    private static final Logger logger = LoggerFactory.getLogger(VmdkBackupLogMaintenance.class);
    
    private static String VMDKBACKUP_LOG_FOLDER = "/data/log/vmdkbackup";
    private static long VMDKBACKUP_LOG_KEEP_COUNT = 30;
    /**
     * Set while a purge runs and cleared in condenseLogs' finally block; it is read and written
     * only inside synchronized (this) blocks, so with the singleton scope a second caller sees it
     * and returns at once.
     */
    private static boolean isInCondense=false;
    
	@Scheduled(fixedRate = 3600000)
	public void condenseCoredumps() {
		condenseCoreDumps();
	}
	
	private void condenseCoreDumps() {
		VmdkBackupProcessManager.condenseCoreDump(configManager.getRetainedCoreDumpCount());
	}
	
	/**
	 * The retention days are read again from configuration on each run, so a changed setting
	 * applies from the next run.
	 */
	@Scheduled(fixedRate = 86400000)
	public void condenseLogs() {
		logger.info("Start condense vmdk backup log.");
		condenseLogs(configManager.getLogRetentionDay());
		logger.info("End condense vmdk backup log.");
	}

    /**
     * A call made while another purge is running logs a message and returns without doing
     * anything. Any exception from the purges is logged here and not rethrown, so a failure in one
     * step skips only the remaining steps of that run.
     */
    public void condenseLogs(long keepDays) {
        
        // The check and the set happen under one lock, so two threads cannot both see false and
        // both start purging.
        synchronized (this) {
            if(isInCondense)
            {
                logger.info("Condensing vmdk backup log.");
                return;
            } else {
                isInCondense = true;
            }
        }
        
    	
        try {
            // A zero argument falls back to 30 only when no earlier value was stored. The stored
            // value is what the purge below uses and what its log lines report.
            if(keepDays == 0 && this.keepDays==null)
            {
                this.keepDays = VMDKBACKUP_LOG_KEEP_COUNT;
            } else {
                this.keepDays = keepDays;
            }
            
            if(vmdkbackupLogFolder==null)
            {
               vmdkbackupLogFolder = VMDKBACKUP_LOG_FOLDER;
            } 
            
            // listFileDirs gives an empty array for a missing or unreadable folder, so each purge
            // then finds nothing to do.
            String[] fileDirs = listFileDirs(vmdkbackupLogFolder);
            
            logger.info("Log keep days {}; Log folder {}", this.keepDays, vmdkbackupLogFolder);   
            
            if(fileDirs!=null)
            {
                // Every call here passes keepCount 0, so only the age limit decides what is
                // removed and no minimum number of entries is kept.
                List<String> dirsToCondense = getCondenseDirs(fileDirs, this.keepDays, 0);
                // Deletes whole directory trees; if any deletion threw, condenseDirs rethrows
                // after trying them all, and the catch below then skips both file purges.
                condenseDirs(vmdkbackupLogFolder, dirsToCondense);
            }
            
            String mntpt_cleanupDir = vmdkbackupLogFolder + "/mntpt_cleanup";
            String[] mntpt_cleanupFiles = listFileDirs(mntpt_cleanupDir);
            if(mntpt_cleanupFiles.length > 0)
            {
            	int count = 0;
    			logger.info(String.format("Purge logs older than %s days from %s", this.keepDays, mntpt_cleanupDir));
    			
            	List<String> filesToCondense = getCondenseMntptCleanupFiles(mntpt_cleanupFiles, this.keepDays, 0);
            	// The count includes every path where deleteIfExists did not throw, including a
            	// file that was already gone.
            	count = condenseFiles(mntpt_cleanupDir, filesToCondense);
            	
            	logger.info(String.format("Purge logs older than %s days from %s ... done. %s files purged", this.keepDays, mntpt_cleanupDir, count));
            }
            
            String accessDir = vmdkbackupLogFolder + "/tomcat/logs";
            String[] accessFiles = listFileDirs(accessDir);
            if(accessFiles.length > 0)
            {
            	int count = 0;
    			logger.info(String.format("Purge logs older than %s days from %s", this.keepDays, accessDir));
    			
    			List<String> filesToCondense = getCondenseAccessFiles(accessFiles, this.keepDays, 0);
                count = condenseFiles(accessDir, filesToCondense);
            	logger.info(String.format("Purge logs older than %s days from %s ... done. %s files purged", this.keepDays, accessDir, count));
            }
        }catch(Exception e) {
    		 String eMsg = "VADP proxy log retention purge failed due to : " + e;
    		 logger.error(eMsg, e);
    	} finally {
            synchronized (this) {
                isInCondense = false;
            }    		
    	}

    }
    
    /**
     * File.list returns null when the path is not a directory or cannot be read; the empty array
     * lets callers read length without a null check.
     */
    private String[] listFileDirs(String rootDir) {
        File root = new File(rootDir);
        String[] children = root.list();
        if (children == null) {
            children = new String[0];
        }      
        return children;
    }
    
    /**
     * Pairs an entry name with the epoch milliseconds parsed from it: the name is what gets
     * deleted, the time is what gets compared.
     */
    private class DateDirPair
    {
        private String date;
        private long time;
        
        public DateDirPair(String date, long time) {
            this.date = date;
            this.time = time;
        }
        
        public String getDate()
        {
            return date;
        }
        
        public long getTime()
        {
            return time;
        }
    }
    
    /**
     * Parses in the JVM's default time zone; returns null instead of throwing when the text does
     * not fit the pattern, and every caller then skips that entry.
     */
    private Long getLongTime(String date, String dateFormatStr)
    {
        DateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
        Date d;
        try {
            d = dateFormat.parse(date);
        }catch (ParseException e) {
            return null;
        }        
        return d.getTime();
    }
    
    /**
     * Two name shapes are accepted: a yyyyMMdd-HHmmss-SSS timestamp, parsed with the matching
     * pattern, and a bare 13-digit number, taken as epoch milliseconds as it stands. Any other
     * name, such as the mntpt_cleanup and tomcat subfolders, matches neither and is never deleted
     * here.
     */
    private List<String> getCondenseDirs(String[] fileDirs, long days, int keepCount) {
        List<String> result = new ArrayList<String>();
        List<DateDirPair> dateDirs = new ArrayList<DateDirPair>();
        String regexDate = "[0-9]{8}-[0-9]{6}-[0-9]{1,3}";
        String regexJobSessionId = "[0-9]{13}";
        Pattern patternDate = Pattern.compile(regexDate);
        Pattern patternJobSessionId = Pattern.compile(regexJobSessionId);
        
        for (String dirName : fileDirs) {
            Matcher matcherDate = patternDate.matcher(dirName);
            Matcher matcherJobSessionId = patternJobSessionId.matcher(dirName);
            if (matcherDate.matches()) {
                Long t = getLongTime(dirName, "yyyyMMdd-HHmmss-SSS");
                if (t != null) {
                    dateDirs.add(new DateDirPair(dirName, t));
                }
            } else if (matcherJobSessionId.matches()) {
                dateDirs.add(new DateDirPair(dirName, Long.valueOf(dirName)));
            }
        }
        result.addAll(toDateStringList(filterDateDirs(dateDirs, days, keepCount)));
        return result;
    }
    
    private List<String> getCondenseMntptCleanupFiles(String[] fileNames, long days, int keepCount) {
    	List<String> result = new ArrayList<String>();
        List<DateDirPair> dateDirs = new ArrayList<DateDirPair>();
        // matches() tests the whole name, so a name with anything before or after this shape, such
        // as an extension, is left alone.
        String regexDate = "20[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}_[0-9]{2}";
        Pattern patternDate = Pattern.compile(regexDate);
        
        for (String fileName : fileNames) {
        	Matcher matcherDate = patternDate.matcher(fileName);
            if (matcherDate.matches()) {
                Long t = getLongTime(fileName, "yyyy_MM_dd_HH_mm_ss");
                if (t != null) {
                    dateDirs.add(new DateDirPair(fileName, t));
                }
            }
        }
        
        result.addAll(toDateStringList(filterDateDirs(dateDirs, days, keepCount)));
        return result;
    }
    
    /**
     * Only files that start with access_log., end with .log and carry a yyyy-MM-dd date right
     * after the prefix are considered; their time is the start of that day in the default zone.
     */
    private List<String> getCondenseAccessFiles(String[] fileNames, long days, int keepCount) {
    	List<String> result = new ArrayList<String>();
        List<DateDirPair> dateDirs = new ArrayList<DateDirPair>();
        String regexDate = "[0-9]{4}-[0-9]{2}-[0-9]{2}";
        Pattern patternDate = Pattern.compile(regexDate);
        
        for (String fileName : fileNames) {
        	// "access_log." is 11 characters long, so characters 11 to 20 are expected to hold the
        	// yyyy-MM-dd part; a shorter name has none and is passed over.
        	if(fileName.startsWith("access_log.") && fileName.endsWith(".log") && fileName.length() >= 21) {
        		String dateStr = fileName.substring(11, 21);
        		Matcher matcherDate = patternDate.matcher(dateStr);
                if (matcherDate.matches()) {
                    Long t = getLongTime(dateStr, "yyyy-MM-dd");
                    if (t != null) {
                        dateDirs.add(new DateDirPair(fileName, t));
                    }
                }
        	}
        }
        
        result.addAll(toDateStringList(filterDateDirs(dateDirs, days, keepCount)));
        return result;
    }

    
    private List<String> toDateStringList (List<DateDirPair> dateDirs)
    {
        List<String> result = new ArrayList<String>();
        for (DateDirPair dateDir : dateDirs) {
            result.add(dateDir.getDate());
        }
        return result;
    }
    
    /**
     * With days above zero, an entry is removed when its time plus that many whole days is before
     * now. For days 30 the margin is 30 × 86400000 = 2592000000 ms, so an entry stamped 31 days
     * ago goes and one from 29 days ago stays. If keepCount is above zero, the oldest entries
     * beyond keepCount among the rest are added as well. If days is 0 or less, nothing is removed
     * by age.
     */
    private List<DateDirPair> filterDateDirs(List<DateDirPair> dateDirs, long days, int keepCount) {
        
        // Works on a copy, so removals during iteration leave the caller's list untouched.
        List<DateDirPair> source = new ArrayList<DateDirPair>(dateDirs);
        List<DateDirPair> toCondense = new ArrayList<DateDirPair>();
        
        long currTime = System.currentTimeMillis();
        
        if(days > 0) {
            Iterator<DateDirPair> it = source.iterator();
            while (it.hasNext()) {
                DateDirPair x = it.next();
                if (x.getTime() + 86400000L*days < currTime) {
                    toCondense.add(x);
                    it.remove();
                }
            }
        }
        
        if(keepCount > 0 && source.size() > keepCount) {
            // Sorts by ascending time so the iterator below visits the oldest entries first.
            Collections.sort(source, new Comparator<DateDirPair>() {
                @Override
                public int compare(DateDirPair fc1, DateDirPair fc2) {
                    if (fc1.getTime() < fc2.getTime()) {
                        return -1;
                    } else if (fc1.getTime() == fc2.getTime()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            
            Iterator<DateDirPair> it = source.iterator();
            int deleteCount = source.size() - keepCount;
            for(int i=0; i < deleteCount; i++) {
                DateDirPair x = it.next();
                it.remove();
                toCondense.add(x);
            }
        }
        
        return toCondense;
    }
    
    /**
     * Deletion goes on past a failed entry; only the last RuntimeException is kept and is rethrown
     * once the loop ends.
     */
    private void condenseDirs(String rootDir, List<String> dirsToCondense) {
        RuntimeException e = null;
        for (String dir : dirsToCondense) {            
               try {
                    logger.info("Condense vmdk backup log directory " + rootDir + "/" + dir);
                    deleteDir(new File(rootDir, dir));
               } catch (RuntimeException dirError) {
                   e = dirError;
                   logger.error("Failed to condense vmdk backup log directory " + rootDir + "/" + dir);
               }
        }
        if (e != null) {
            throw e;
        }
    }
    
    /**
     * Children are removed first because File.delete removes only empty directories; a failed
     * delete is logged, not thrown, so a partly deleted tree can stay on disk.
     */
    private void deleteDir(File dir) {        
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if(children!=null) {
                for (int i = 0; i < children.length; i++) {
                    deleteDir(new File(dir, children[i]));
                }
            }
        }
        if(!dir.delete()) {
            
            logger.error("Failed to condense vmdk backup log " + dir);
        }
    }
    
    /**
     * Returns how many deletions completed without an exception; a failure is logged and the
     * remaining files are still tried.
     */
    private int condenseFiles(String rootDir, List<String> filesToCondense) {
    	int count = 0;
    	for(String fileName:filesToCondense)
    	{
    		Path path = Paths.get(rootDir, fileName);
			try {
				Files.deleteIfExists(path);
				count++;
			} catch (Exception e) {
				logger.error("Failed to delete file " + path );
			}	
    	}
    	return count;
    }
}
