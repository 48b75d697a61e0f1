/*
 * Ways a consumer can filter a topic; tag expressions are the only one.
 */
package com.jalvivia.mq.rocketmq.config;

public enum SelectorType {
    TAG,
}
