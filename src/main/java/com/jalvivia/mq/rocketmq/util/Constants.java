/*
 * Holds shared static values: a local host string from Utils and the UTF-8 charset name.
 */
package com.jalvivia.mq.rocketmq.util;

public class Constants {

    /**
     * Evaluated once, when this class is first initialized.
     */
    public static String LOCALHOST = Utils.getLocalHost();
    public static String CHARSET = "UTF-8";

}
