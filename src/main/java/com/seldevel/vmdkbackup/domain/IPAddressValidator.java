package com.seldevel.vmdkbackup.domain;

import java.util.regex.Pattern;

/**
 * Tells a dotted IPv4 address, such as 192.0.2.10, from anything else.
 */
public class IPAddressValidator {

    private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])";
    private static final Pattern IPV4 = Pattern.compile(OCTET + "(\\." + OCTET + "){3}");

    public boolean validate(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
