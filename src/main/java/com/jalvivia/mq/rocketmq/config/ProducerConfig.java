package com.jalvivia.mq.rocketmq.config;

import lombok.Data;

/**
 * Producer settings with defaults: 3000 ms send timeout, bodies over 4096 bytes compressed, two
 * internal retries on synchronous send failure, and a maximum message size of 4194304 bytes (4 *
 * 1024 * 1024).
 */
@Data
public class ProducerConfig {
    /**
     * name server for rocketMQ
     */
    private String nameServer;

    /**
     * Producer group conceptually aggregates all producer instances of exactly same role, which is particularly important when transactional messages are involved.
     * For non-transactional messages, it does not matter as long as it's unique per process.
     */
    private String producerGroup;

    /**
     * Millis of send message timeout
     */
    private int sendMsgTimeout = 3000;

    /**
     * Compress message body threshold, namely, message body larger than 4k will be compressed on default.
     */
    private int compressMsgBodyOverHowmuch = 1024 * 4;

    /**
     * Maximum number of retry to perform internally before claiming sending failure in synchronous mode.
     * This may potentially cause message duplication which is up to application developers to resolve.
     */
    private int retryTimesWhenSendFailed = 2;

    /**
     * Indicate whether to retry another broker on sending failure internally.
     */
    private boolean retryAnotherBrokerWhenNotStoreOk = false;

    /**
     * Maximum allowed message size in bytes.
     */
    private int maxMessageSize = 1024 * 1024 * 4; // 4M
}
