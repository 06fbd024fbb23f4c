package com.seldevel.vmdkbackup.domain;

import com.seldevel.vmdkbackup.Constants;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VmdkBackupLRUCache {
    private static final Logger logger = LoggerFactory.getLogger(VmdkBackupLRUCache.class);
    
    class ListNode {
        private final String value;
        public ListNode next;
        public ListNode prev;

        public ListNode(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
    
    private int capacity = Constants.LRU_CACHE_CAPACITY;
    private int size;
    private final Map<String, ListNode> ipMap = new HashMap<String, ListNode>();
    private final Set<String> ipSet = new HashSet<String>();
    
    private ListNode head;
    private ListNode tail;
    
    public VmdkBackupLRUCache() {
        init();
    }
    
    @PostConstruct
    public void init() {
        this.capacity = Constants.LRU_CACHE_CAPACITY;
        this.head = new ListNode("Head");
        this.tail = new ListNode("Tail");
        
        head.next = tail;
        tail.prev = head;
    }
    
    public synchronized void sortListedIpAddressByCache(List<String> hosts) {
        
        Collections.sort(hosts, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                boolean hasO1 = ipSet.contains(o1);
                boolean hasO2 = ipSet.contains(o2);
                // if both contain, keep the order
                if (hasO1 && hasO2) {
                    return 0;
                }
                // if o1 contain and o2 not, o1 has higher priority
                if (hasO1) {
                    return -1;
                }
                if (hasO2) {
                    return 1;
                }
                return 0;
            }
        });
    }
    
    public synchronized String checkIpAddress(String ipAddress) {
        if (ipMap.containsKey(ipAddress)) {
            return ipAddress;
        }
        return null;
    }
    
    public synchronized void updateIpAddress(String ipAddress) {
        // if not contain, create node and add to head, and map
        // if contain, delete node from list and add to head, no need to update the map
        if (!ipMap.containsKey(ipAddress)) {
            // create node
            ListNode node = new ListNode(ipAddress);
            // put into ipmap
            ipMap.put(ipAddress, node);
            ipSet.add(ipAddress);
            // add it to head
            addToListHead(node);
            size++;
        } else { // if contain
            // get the node
            ListNode node = ipMap.get(ipAddress);
            // delete from list
            deleteListNode(node);
            // add to head
            addToListHead(node);
        }
        
        // if map size bigger than capacity, do cleanup
        if (size > capacity) {
            // remove the tail, remove the ipAddress from ipmap
            String deletedIpAddress = removeFromTail();
            ipMap.remove(deletedIpAddress);
            ipSet.remove(deletedIpAddress);
            size--;
        }
    }
    
    public synchronized ListNode deleteIpAddress(String ipAddress) {
        // if contain, delete node from map and delete node from list
        if (ipMap.containsKey(ipAddress)) {
            // get the node
            ListNode node = ipMap.get(ipAddress);
            // delete node from map
            ipMap.remove(ipAddress);
            ipSet.remove(ipAddress);
            // delete node from list
            deleteListNode(node);
            size--;
            return node;
        } else {
            return null;
        }
    }
    
    public synchronized void printCache() {
        ListNode iter = head;
        StringBuffer sb = new StringBuffer();
        while (iter != null) {
            sb.append(iter.value + " ");
            iter = iter.next;
        }
        logger.info(String.format("LRU Cache %s, %s, %s", ipMap, ipSet, sb.toString()));
    }
    
    private void deleteListNode(ListNode node) {
        node.prev.next = node.next;
        node.next.prev = node.prev;
        node.next = null;
        node.prev = null;
    }
    
    private void addToListHead(ListNode node) {
        // save current head's next
        ListNode next = head.next;
        head.next = node;
        node.next = next;
        next.prev = node;
        node.prev = head;
    }
    
    private String removeFromTail() {
        if (size == 0) {
            return null;
        }
        ListNode prev = tail.prev;
        this.deleteListNode(prev);
        return prev.getValue();
    }
}
