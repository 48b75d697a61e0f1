package com.jalvivia.mq.rocketmq.converter;

import lombok.Data;

/**
 * A message assembled from its topic, tags and body; the body is converted as SendTemplate does for
 * plain objects.
 */
@Data
public class Message<T> {
    private String topic;

    /**
     * Tags joined by "||", as the consumer container splits them.
     */
    private String tags;

    /**
     * A String body is sent as its text; any other body as JSON.
     */
    private T body;
}
