/*
 * Gathers facts about the host for backup planning: memory from JMX through reflection or from
 * /proc/meminfo, the CPU count from lscpu, free SCSI nodes from lsscsi, the virtualization type,
 * the local vsnap version, and network interfaces with their IPv4 addresses. Every method is
 * static, and the only shared state is the address validator. Most failures are logged and turned
 * into a sentinel result (Long.MIN_VALUE, 0, null, "none" or an empty list) instead of being
 * thrown. getIpv4Addresses builds on getNetworkInterfaces, and getAvailableMemKB reads getMemInfo
 * itself when it is given no map.
 */
package com.seldevel.vmdkbackup.domain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmdkBackupSystem {

    private static final Logger logger = LoggerFactory.getLogger(VmdkBackupSystem.class);

    private static final String MEMAVAKEY = "MemAvailable";
    private static final String MEMFREEKEY = "MemFree";
    private static final String MEMBUFKEY = "Buffers";
    private static final String MEMCACHKEY = "Cached";

    /**
     * Divisor that turns the byte counts reported by JMX into KB, e.g. 8589934592 bytes becomes
     * 8388608 KB.
     */
    private static final long KB = 1024;

    /**
     * Number of usable nodes counted for each matching SCSI host before attached devices are
     * subtracted.
     */
    private static final int NUM_OF_NODES_PER_SCSI_CONTROLLER = 15;

    /**
     * Shared by every getIpv4Addresses call to keep only the address strings it accepts.
     */
    private static IPAddressValidator ipValidator = new IPAddressValidator();

    /**
     * The standard OperatingSystemMXBean interface does not declare this getter, so it is looked
     * up by name on the runtime class of the bean; any lookup or invoke failure returns
     * Long.MIN_VALUE.
     */
    public static long getPhysicalFreeMemKB() {
        OperatingSystemMXBean op = ManagementFactory.getOperatingSystemMXBean();
        long memory = Long.MIN_VALUE;
        try {
            Method m = op.getClass().getDeclaredMethod("getFreePhysicalMemorySize");
            // if accessibility is set to true then reflection check for access is disabled.
            m.setAccessible(true);
            memory = (Long) m.invoke(op) / KB;
        } catch (Exception e) {
            logger.error("Failed to get free physical memory size", e);
        }
        return memory;
    }

    /**
     * Calls the getter through an IBM-specific interface loaded by name; on a JVM without that
     * class, Class.forName throws and Long.MIN_VALUE is returned.
     */
    public static long getPhysicalTotalMemKB() {
        long memory = Long.MIN_VALUE;
        try {
            Object osmxbean = ManagementFactory.getOperatingSystemMXBean();
            Method m = Class.forName("com.ibm.lang.management.OperatingSystemMXBean").
                    getMethod("getTotalPhysicalMemorySize");
            memory = (Long) m.invoke(osmxbean) / KB;
        } catch (Exception e) {
            logger.error("Failed to get physical memory size", e);
        }
        return memory;
    }

    /**
     * Prefers MemAvailable; otherwise sums MemFree, Buffers and Cached. Each value is the first
     * run of digits in the map text, in the kB unit /proc/meminfo uses, e.g. "1000 kB" + "200 kB"
     * + "300 kB" gives 1500.
     */
    public static long getAvailableMemKB(Map<String, String> meminfos) {
        // Null means read /proc/meminfo now; an empty map, as on a host without that file, goes to
        // the summing branch.
        if (meminfos == null) meminfos = getMemInfo();
        long avaiMem = 0;
        Pattern p = Pattern.compile("\\d+");

        // When MemAvailable is present but holds no digits, the result stays 0.
        if (meminfos.containsKey(MEMAVAKEY)) {
            Matcher m = p.matcher(meminfos.get(MEMAVAKEY));
            if (m.find()) avaiMem = Long.parseLong(m.group());
        }
        else {
            long free = 0;
            Matcher m = p.matcher(meminfos.get(MEMFREEKEY));
            if(m.find()) free = Long.parseLong(m.group());

            long buffer = 0;
            m = p.matcher(meminfos.get(MEMBUFKEY));
            if(m.find()) buffer = Long.parseLong(m.group());

            long cache = 0;
            m = p.matcher(meminfos.get(MEMCACHKEY));
            if(m.find()) cache = Long.parseLong(m.group());

            avaiMem = free + cache + buffer;
        }

        return avaiMem;
    }

    public static long getAvailableMemKB() {
        return getAvailableMemKB(null);
    }

    /**
     * Each line is split at its colons; the key is the text before the first colon and the value
     * is the trimmed text after it, e.g. "MemFree:   1024 kB" maps "MemFree" to "1024 kB". A
     * missing file or a read error yields an empty map.
     */
    public static Map<String, String> getMemInfo() {
        Map<String, String> rtn = new HashMap<>();
        Path meminfoPath = Paths.get("/proc/meminfo");
        if (Files.exists(meminfoPath)) {
            try {
                List<String> lines = Files.readAllLines(meminfoPath, Charset.defaultCharset());
                for (String line :lines) {
                    String[] parts = line.split(":");
                    // Lines without a colon are skipped.
                    if (parts.length > 1) {
                        rtn.put(parts[0], parts[1].trim());
                    }
                }
            } catch (IOException e) {
                logger.error("Failed to read information from /proc/meminfo", e);
            }
        }

        return rtn;
    }

    /**
     * Runs lscpu and parses the count from the first line named exactly "CPU" or "CPU(s)". It
     * returns 0 if no such line appears or the command fails, and it logs the lines read so far to
     * help diagnose this.
     */
    public static int getCpuCores() {
        int countcores = 0;
        List<String> lines = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new ProcessBuilder("lscpu").start().getInputStream()))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);

                String[] parts = line.split(":");
                String name = parts[0].trim();
                if (parts.length > 1) {
                    if (name.equals("CPU") || name.equals("CPU(s)")) {
                        countcores = Integer.parseInt(parts[1].trim());
                        // Stops reading at the first match, so the logged lines end there.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Failed to run lscpu command or parse its output.", e);
            logger.info(lines.toString());
        }

        if (countcores <= 0) {
            logger.error(String.format("Unable to get CPU cores. countcores: %s", countcores));
            logger.info(lines.toString());
        }

        return countcores;
    }

    /**
     * Counts 15 nodes for each host whose lsscsi -H line names vmw_pvscsi, mptspi or mptsas, then
     * subtracts one for each device on those hosts. E.g. hosts "0" and "2" with devices 0:0:0:0,
     * 0:0:1:0 and 1:0:0:0 give 30 - 2 = 28. If either command throws an IOException, the result is
     * 0.
     */
    public static int getAvailableScsiNodes() {
        int numOfAvailableScsiNodes = 0;
        List<String> scsiHostNumbers = new ArrayList<>();
        List<String> scsiDevices = new ArrayList<>();

        // get all scsi devices
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new ProcessBuilder("lsscsi").start().getInputStream()))) {

            String line;
            while ((line = in.readLine()) != null) {
                // e.g. [0:0:1:0]    disk    WDC      WD10EALX-755     1A01  /dev/sda
                String scsiDeviceTupleStr = line.substring(line.indexOf('[')+1, line.indexOf(']'));
                // The stored tuple has no brackets, e.g. "0:0:1:0".
                scsiDevices.add(scsiDeviceTupleStr);
            }
        }
        catch (IOException e) {
            logger.error("Command \"lsscsi\" failed with: " + e.getMessage());
            return numOfAvailableScsiNodes;
        }

        // get the scsi hosts provided by vmw_pvscsi, mptspi or mptsas
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new ProcessBuilder("lsscsi", "-H").start().getInputStream()))) {

            String line;
            while ((line = in.readLine()) != null) {
                if (line.contains("vmw_pvscsi") || line.contains("mptspi") || line.contains("mptsas")) {
                    // Host lines start with the host number in brackets, e.g. "[0]" gives "0".
                    String hostNumberStr = line.substring(line.indexOf('[')+1, line.indexOf(']'));
                    scsiHostNumbers.add(hostNumberStr);
                }
            }
        }
        catch (IOException e) {
            logger.error("Command \"lsscsi -H\" failed with: " + e.getMessage());
            return numOfAvailableScsiNodes;
        }

        // calculate number of available SCSI node: each matching host offers a fixed number of nodes,
        // minus the devices already attached to it
        numOfAvailableScsiNodes = NUM_OF_NODES_PER_SCSI_CONTROLLER * scsiHostNumbers.size();
        // The stored tuples contain no '[', so indexOf('[') is -1 and the substring starts at
        // index 0, taking the text up to the first colon.
        for (String device : scsiDevices) {
            // host number is the first field of the device tuple, e.g. "0" in "0:0:1:0"
            String deviceHostNumber = device.substring(device.indexOf('[')+1, device.indexOf(':'));
            // String equality, so host "1" does not match device "10:0:0:0".
            if (scsiHostNumbers.contains(deviceHostNumber)) {
                numOfAvailableScsiNodes--;
            }
        }

        return numOfAvailableScsiNodes;
    }

    /**
     * Prefers "systemd-detect-virt -v" and falls back to "virt-what", returning the first output
     * line or null. The command is started by file name alone, so the process lookup resolves it,
     * not the absolute path that was checked.
     */
    public static String getVirtualEnv() {
        String virtualEnv = null;
        String cmd = null;
        Path pathSystemDetectVirt = Paths.get("/usr/bin", "systemd-detect-virt");
        Path pathVirtWhat = Paths.get("/usr/sbin", "virt-what");
        if (Files.isExecutable(pathSystemDetectVirt)) {
            cmd = pathSystemDetectVirt.getFileName().toString();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new ProcessBuilder(cmd, "-v").start().getInputStream()))) {

                String line = null;
                if ((line = in.readLine()) != null) {
                    virtualEnv = line;
                }
            }
            catch (IOException e) {
                logger.error("Command " + cmd + "failed with: " + e.getMessage());
            }
            // When systemd-detect-virt is executable, the method returns here even with a null
            // result, so virt-what is not tried.
            return virtualEnv;
        }
        else if (Files.isExecutable(pathVirtWhat)) {
            cmd = pathVirtWhat.getFileName().toString();
        }
        else {
            logger.error("Neither command systemd-detect-virt nor virt-what exists.");
            return virtualEnv;
        }

        // virt-what runs without arguments; only its first output line is kept.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new ProcessBuilder(cmd).start().getInputStream()))) {

            String line = null;
            if ((line = in.readLine()) != null) {
                virtualEnv = line;
            }
        }
        catch (IOException e) {
            logger.error("Command " + cmd + "failed with: " + e.getMessage());
        }

        return virtualEnv;
    }

    /**
     * Runs "vsnap system show" and returns the trimmed text after the first colon of the first
     * line containing "VSNAP VERSION", e.g. "VSNAP VERSION: 1.2.3" gives "1.2.3". A nonzero exit,
     * no matching line, or any exception gives "none".
     */
    public static String getLocalVsnapVersion() {
        try {
            ProcessBuilder pb = new ProcessBuilder("vsnap", "system", "show");
            Process process = pb.start();

            // The output is read only after the process has exited.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                return "none";
            }

            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line = null;
                while ((line = in.readLine()) != null) {
                    if (line.contains("VSNAP VERSION")) {
                        return line.split(":")[1].trim();
                    }
                }
            }
        }
        catch (Exception e) {
            // A missing vsnap binary fails to start with a message containing "No such file or
            // directory"; that case is not logged, so hosts without vsnap just report "none".
            if (e.getMessage() != null && !e.getMessage().contains("No such file or directory")) {
                logger.error("Command vsnap failed with: " + e.getMessage());
            }
            return "none";
        }

        return "none";
    }

    /**
     * Copies each java.net interface into a VmdkBackupSystemNetworkInterface. Name, display name,
     * virtual flag and addresses are always set. The flags, MTU and MAC sit in a try block, so a
     * SocketException leaves the rest unset but still adds the interface.
     */
    public static List<VmdkBackupSystemNetworkInterface> getNetworkInterfaces() {
        List<VmdkBackupSystemNetworkInterface> networkInterfaces = new ArrayList<>();
        Enumeration<NetworkInterface> nets = null;
        try {
            nets = NetworkInterface.getNetworkInterfaces();
        }
        catch (SocketException e) {
            logger.error("Failed to retrieve network interfaces.");
        }
        if (nets == null) {
            return Collections.emptyList();
        }

        for (NetworkInterface netint : Collections.list(nets)) {
            VmdkBackupSystemNetworkInterface networkInterface = new VmdkBackupSystemNetworkInterface();
            String displayName = netint.getDisplayName();

            networkInterface.setDisplayName(displayName);
            networkInterface.setName(netint.getName());
            networkInterface.setVirtual(netint.isVirtual());

            Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
            List<String> inetAddrs = new ArrayList<>();
            for (InetAddress inetAddress : Collections.list(inetAddresses)) {
                inetAddrs.add(inetAddress.toString().substring(1));
            }
            networkInterface.setInetAddresses(inetAddrs);

            try {
                networkInterface.setUp(netint.isUp());
                networkInterface.setLoopback(netint.isLoopback());
                networkInterface.setPointToPoint(netint.isPointToPoint());
                networkInterface.setSupportMulticast(netint.supportsMulticast());
                networkInterface.setMtu(netint.getMTU());

                byte[] mac = netint.getHardwareAddress();
                // Interfaces without a hardware address, such as loopback, keep their hwAddr
                // unset.
                if (mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < mac.length; i++) {
                        // Each byte becomes two uppercase hex digits, joined with hyphens, e.g.
                        // "00-1A-2B-3C-4D-5E"; Formatter prints a negative byte as its unsigned
                        // 8-bit value.
                        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                    }
                    networkInterface.setHwAddr(sb.toString());
                }
            }
            catch (SocketException e) {
                logger.error("Failed to retrieve details for network interface " + displayName );
            }

            networkInterfaces.add(networkInterface);
        }

        return networkInterfaces;
    }

    /**
     * Keeps addresses only from interfaces that are up, are neither loopback nor point-to-point,
     * and have a hardware address; each address must also pass the validator.
     */
    public static List<String> getIpv4Addresses() {
        List<String> ipv4Addresses = new ArrayList<>();
        List<VmdkBackupSystemNetworkInterface> interfaces = VmdkBackupSystem.getNetworkInterfaces();
        for (VmdkBackupSystemNetworkInterface iface : interfaces) {
            if (!iface.isLoopback() && !iface.isPointToPoint()) {
                String macAddress = iface.getHwAddr();
                if (macAddress == null || !iface.isUp()) {
                    continue;
                }
                List<String> ipAddresses = iface.getInetAddresses();
                for (String ip : ipAddresses) {
                    if (ipValidator.validate(ip)) {
                        ipv4Addresses.add(ip);
                    }
                }
            }
        }

        return ipv4Addresses;
    }
 }
