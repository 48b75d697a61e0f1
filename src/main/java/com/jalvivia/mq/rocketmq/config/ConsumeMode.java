/*
 * Delivery order for a consumer: in parallel, or in order per queue.
 */
package com.jalvivia.mq.rocketmq.config;

public enum ConsumeMode {
    // 无序
    CONCURRENTLY,
    // 有序
    ORDERLY
}
