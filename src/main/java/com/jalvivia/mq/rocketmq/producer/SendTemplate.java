package com.jalvivia.mq.rocketmq.producer;

import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.jalvivia.mq.rocketmq.converter.Message;

/**
 * Template 模式发送消息
 */
public interface SendTemplate {

    /**
     * 可靠同步投递，由mq服务器确认收到后返回结果
     *
     * @param topic   topic
     * @param message 消息
     */
    SendResult syncSend(String topic, Object message);

    /**
     * 可靠同步投递，由mq服务器确认收到后返回结果
     *
     * @param topic   topic
     * @param message 消息
     * @param tag     tag
     */
    SendResult syncSend(String topic, Object message, int tag);

    /**
     * 可靠异步投递，由mq服务器确认收到后执行callback进行操作
     *
     * @param topic    topic
     * @param message  消息
     * @param callback 回调函数
     */
    void asyncSend(String topic, Object message, SendCallback callback);

    /**
     * 单向异步投递，直接返回不做可靠性保证
     *
     * @param topic   topic
     * @param message 消息
     */
    void sendOneWay(String topic, Object message);

    /**
     * 可靠顺序投递，由mq服务器确认收到且顺序存储后返回
     *
     * @param topic      topic
     * @param message    消息
     * @param shardingKey 分片键，相同shardingKey的消息被顺序投递
     */
    SendResult syncSendOrderly(String topic, Object message, String shardingKey);

    /**
     * 可靠超时同步投递，由mq服务器确认收到后返回结果
     *
     * @param topic   topic
     * @param message 消息
     * @param timeout 调用超时时间
     */
    SendResult syncSend(String topic, Object message, long timeout);

    /**
     * 可靠超时异步投递
     *
     * @param topic    topic
     * @param message  消息
     * @param callback 回调函数
     * @param timeout  超时时间
     */
    void asyncSend(String topic, Object message, SendCallback callback, long timeout);

    /**
     * 可靠顺序超时投递
     *
     * @param topic      topic
     * @param message    消息对象
     * @param shardingKey 分片键，相同shardingKey的消息被顺序投递
     * @param timeout    调用超时时间
     */
    SendResult syncSendOrderly(String topic, Object message, String shardingKey, long timeout);

    /**
     * 可靠同步投递发送对消息，由mq服务器确认收到该消息后返回结果
     * Message需组装topic，body与tags
     *
     * @param topic   topic
     * @param message 消息
     */
    SendResult syncSend(String topic, Message<?> message);

    /**
     * 可靠同步投递，由mq服务器确认收到后返回结果
     *
     * @param topic           topic
     * @param message         消息
     * @param currentRetryTimes 当前重试次数
     */
    SendResult syncSend(String topic, Message<?> message, int currentRetryTimes);

    /**
     * 可靠异步投递
     * Message需组装topic，body与tags
     *
     * @param topic    topic
     * @param message  message
     * @param callback 回调函数
     */
    void asyncSend(String topic, Message<?> message, SendCallback callback);

    /**
     * 单向异步投递，直接返回不做可靠性保证,Message需组装topic，body与tags
     *
     * @param topic   topic
     * @param message message
     */
    void sendOneWay(String topic, Message<?> message);

    /**
     * 可靠顺序投递，由mq服务器确认收到且顺序存储后返回
     * Message需组装topic，body与tags
     *
     * @param topic    topic
     * @param message  消息
     * @param shardingKey 分片键，相同shardingKey的消息被顺序投递
     */
    SendResult syncSendOrderly(String topic, Message<?> message, String shardingKey);

    /**
     * 可靠超时同步投递发送对消息，由mq服务器确认收到该消息后返回结果
     * Message需组装topic，body与tags
     *
     * @param topic   topic
     * @param message 消息
     * @param timeout 调用超时时间
     */
    SendResult syncSend(String topic, Message<?> message, long timeout);

    /**
     * 可靠超时同步投递，由mq服务器确认收到后返回结果
     *
     * @param topic             topic
     * @param message           消息
     * @param timeout           调用超时时间
     * @param currentRetryTimes 当前重试次数
     */
    SendResult syncSend(String topic, Message<?> message, long timeout, int currentRetryTimes);

    /**
     * 可靠超时异步投递，Message需组装topic，body与tags
     *
     * @param topic    topic
     * @param message  消息
     * @param callback 回调函数
     * @param timeout  超时时间 ms
     */
    void asyncSend(String topic, Message<?> message, SendCallback callback, long timeout);

    /**
     * 可靠顺序超时投递，由mq服务器确认收到且顺序存储后返回
     *
     * @param topic      topic
     * @param message    消息
     * @param shardingKey 分片键，相同shardingKey的消息被顺序投递
     * @param timeout    调用超时时间
     */
    SendResult syncSendOrderly(String topic, Message<?> message, String shardingKey, long timeout);

    /**
     * 可靠异步顺序投递
     * Message需组装topic，body与tags
     *
     * @param topic      topic
     * @param message    消息
     * @param shardingKey 分片键
     * @param callback   回调函数
     */
    void asyncSendOrderly(String topic, Message<?> message, String shardingKey, SendCallback callback);

    /**
     * 单向异步顺序投递,Message需组装topic，body与tags
     *
     * @param topic      topic
     * @param message    消息
     * @param shardingKey 分片键
     */
    void sendOneWayOrderly(String topic, Message<?> message, String shardingKey);

    /**
     * 可靠异步超时顺序投递,Message需组装topic，body与tags
     *
     * @param topic      topic
     * @param message    消息
     * @param shardingKey 分片键
     * @param callback   回调函数
     * @param timeout    超时时间
     */
    void asyncSendOrderly(String topic, Message<?> message, String shardingKey, SendCallback callback, long timeout);

    /**
     * 可靠超时同步投递，由mq服务器确认收到后返回结果
     *
     * @param topic             topic
     * @param message           消息
     * @param timeout           调用超时时间
     * @param currentRetryTimes 当前重试次数
     */
    SendResult syncSend(String topic, Object message, long timeout, int currentRetryTimes);

    /**
     * 可靠异步顺序投递
     *
     * @param topic      topic
     * @param message    消息
     * @param shardingKey 分片键
     * @param callback   回调函数
     */
    void asyncSendOrderly(String topic, Object message, String shardingKey, SendCallback callback);

    /**
     * 可靠异步超时顺序投递
     *
     * @param topic      topic
     * @param message    消息
     * @param shardingKey 分片键
     * @param callback   回调函数
     * @param timeout    超时时间
     */
    void asyncSendOrderly(String topic, Object message, String shardingKey, SendCallback callback, long timeout);

    /**
     * 单向异步顺序投递
     *
     * @param topic      topic
     * @param message    消息
     * @param shardingKey 分片键
     */
    void sendOneWayOrderly(String topic, Object message, String shardingKey);

}
