package com.jalvivia.mq.rocketmq.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utils {

    /**
     * This host's address as text; the loopback address when it cannot be resolved, so the static
     * initialiser of Constants never fails.
     */
    public static String getLocalHost() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
