package com.jalvivia.mq.rocketmq.config;

import lombok.Data;

/**
 * Holds only the name server address; Lombok generates the accessors.
 */
@Data
public class ConsumerConfig {
    /**
     * name server for rocketMQ
     */
    private String nameServer;
}
