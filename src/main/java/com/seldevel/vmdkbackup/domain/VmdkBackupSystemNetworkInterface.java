/*
 * Plain mutable bean for one network interface's properties, kept as text, flags and an MTU. It
 * has no logic of its own; the Interface class nested in the network resource inherits every field
 * and accessor.
 */
package com.seldevel.vmdkbackup.domain;

import java.util.List;

/**
 * One network interface of this machine, as VmdkBackupSystem reads it.
 */
public class VmdkBackupSystemNetworkInterface {

    private String displayName;
    private String name;
    private boolean virtual;
    /**
     * Addresses are kept as strings, not InetAddress objects. The setter stores the given list
     * itself, so later changes to that list show here, and null stays null.
     */
    private List<String> inetAddresses;
    private boolean up;
    private boolean loopback;
    private boolean pointToPoint;
    private boolean supportMulticast;
    /**
     * A primitive int, so an MTU that was never set reads as 0, not null.
     */
    private int mtu;
    /**
     * Kept as the text it was set to; nothing here parses or checks its format.
     */
    private String hwAddr;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public List<String> getInetAddresses() {
        return inetAddresses;
    }

    /**
     * No copy and no null check; the getter hands back this same list.
     */
    public void setInetAddresses(List<String> inetAddresses) {
        this.inetAddresses = inetAddresses;
    }

    public boolean isUp() {
        return up;
    }

    public void setUp(boolean up) {
        this.up = up;
    }

    public boolean isLoopback() {
        return loopback;
    }

    public void setLoopback(boolean loopback) {
        this.loopback = loopback;
    }

    public boolean isPointToPoint() {
        return pointToPoint;
    }

    public void setPointToPoint(boolean pointToPoint) {
        this.pointToPoint = pointToPoint;
    }

    public boolean isSupportMulticast() {
        return supportMulticast;
    }

    public void setSupportMulticast(boolean supportMulticast) {
        this.supportMulticast = supportMulticast;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public String getHwAddr() {
        return hwAddr;
    }

    public void setHwAddr(String hwAddr) {
        this.hwAddr = hwAddr;
    }
}
