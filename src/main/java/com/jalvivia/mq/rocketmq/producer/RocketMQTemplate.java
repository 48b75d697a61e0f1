/*
 * Wraps a single DefaultMQProducer and funnels every public send overload into one of three
 * private paths: synchronous with retry, asynchronous with a callback, or one-way. Before the
 * send, each payload is converted into a broker message by the same createMessage step. Overloads
 * that take a Message address the topic argument and read only the tags and body from it. A
 * non-null sharding key switches any path to hash-based queue selection. Calls that give no
 * timeout use the producer's sendMsgTimeout. Every send reads the producer field, which only start
 * assigns, so start must have run before any send.
 */
package com.jalvivia.mq.rocketmq.producer;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.MessageQueueSelector;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.selector.SelectMessageQueueByHash;
import com.jalvivia.log.factory.LogFactory;
import com.jalvivia.log.interfaces.Log;
import com.jalvivia.mq.rocketmq.config.ProducerConfig;
import com.jalvivia.mq.rocketmq.converter.Message;
import com.jalvivia.mq.rocketmq.util.Constants;

import java.nio.charset.Charset;
import java.util.Objects;

import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.util.Assert;

/**
 * SendTemplate on one producer built from a ProducerConfig: hand the config in, call start once,
 * and release the producer through destroy. Bodies are written the way the consumer container
 * reads them: a String encoded with Constants.CHARSET, anything else as JSON.
 */
public class RocketMQTemplate implements SendTemplate, DisposableBean {

    private static Log logger = LogFactory.getLog(RocketMQTemplate.class);

    /**
     * Read only by start, so replacing it after start does not change the running producer.
     */
    private ProducerConfig producerConfig;

    /**
     * Stays null until producer.start() returns, because it is assigned after that call; a start
     * that throws leaves it null, and destroy then does nothing.
     */
    private DefaultMQProducer producer;

    /**
     * Orderly sends pick the queue by the hash of the sharding key.
     */
    private MessageQueueSelector messageQueueSelector = new SelectMessageQueueByHash();

    /**
     * For setter-based wiring: setProducerConfig must be called before start, or the first
     * assertion in start fails.
     */
    public RocketMQTemplate() {
    }

    public RocketMQTemplate(ProducerConfig producerConfig) {
        this.producerConfig = producerConfig;
    }

    /**
     * Builds the producer with every field of the ProducerConfig and starts it.
     */
    public synchronized void start() throws MQClientException {
        // Spring's Assert.notNull throws IllegalArgumentException, so a missing property stops
        // start before any producer object is created.
        Assert.notNull(this.producerConfig, "Property 'producerConfig' is required");
        Assert.notNull(this.producerConfig.getNameServer(), "Property 'nameServer' is required");
        Assert.notNull(this.producerConfig.getProducerGroup(), "Property 'producerGroup' is required");

        DefaultMQProducer producer = new DefaultMQProducer(this.producerConfig.getProducerGroup());
        producer.setNamesrvAddr(this.producerConfig.getNameServer());
        producer.setSendMsgTimeout(this.producerConfig.getSendMsgTimeout());
        producer.setCompressMsgBodyOverHowmuch(this.producerConfig.getCompressMsgBodyOverHowmuch());
        producer.setRetryTimesWhenSendFailed(this.producerConfig.getRetryTimesWhenSendFailed());
        producer.setRetryAnotherBrokerWhenNotStoreOK(this.producerConfig.isRetryAnotherBrokerWhenNotStoreOk());
        producer.setMaxMessageSize(this.producerConfig.getMaxMessageSize());
        // Every setting above must be applied before this call, because the producer is started
        // with whatever it holds at this point.
        producer.start();
        this.producer = producer;
        logger.info("started producer: {}", this.producerConfig);
    }

    /**
     * Shuts the producer down, if start built one.
     */
    public void destroy() {
        // Guards the cases where start was never called or threw, leaving no producer to shut
        // down.
        if (Objects.nonNull(this.producer)) {
            this.producer.shutdown();
        }
    }

    /**
     * Null tags, the producer's default timeout and a retry count of 0, so this send gets the full
     * retry budget.
     */
    public SendResult syncSend(String topic, Object message) {
        return this.doSyncSend(topic, this.createMessage(topic, null, message), null, this.producer.getSendMsgTimeout(), 0);
    }

    /**
     * The int becomes the message's tag text in decimal, e.g. 7 becomes the tag "7".
     */
    public SendResult syncSend(String topic, Object message, int tag) {
        return this.doSyncSend(topic, this.createMessage(topic, String.valueOf(tag), message), null, this.producer.getSendMsgTimeout(), 0);
    }

    /**
     * No retry on this path; the outcome of the send is reported through the callback.
     */
    public void asyncSend(String topic, Object message, SendCallback callback) {
        this.doAsyncSend(topic, this.createMessage(topic, null, message), null, callback, this.producer.getSendMsgTimeout());
    }

    /**
     * Returns nothing, because a one-way send does not wait for the broker's reply.
     */
    public void sendOneWay(String topic, Object message) {
        this.doSendOneWay(topic, this.createMessage(topic, null, message), null);
    }

    /**
     * Messages with the same shardingKey hash to the same queue, which is what keeps them in order
     * relative to each other.
     */
    public SendResult syncSendOrderly(String topic, Object message, String shardingKey) {
        return this.doSyncSend(topic, this.createMessage(topic, null, message), shardingKey, this.producer.getSendMsgTimeout(), 0);
    }

    /**
     * The timeout replaces the producer's sendMsgTimeout for this call only.
     */
    public SendResult syncSend(String topic, Object message, long timeout) {
        return this.doSyncSend(topic, this.createMessage(topic, null, message), null, timeout, 0);
    }

    public void asyncSend(String topic, Object message, SendCallback callback, long timeout) {
        this.doAsyncSend(topic, this.createMessage(topic, null, message), null, callback, timeout);
    }

    public SendResult syncSendOrderly(String topic, Object message, String shardingKey, long timeout) {
        return this.doSyncSend(topic, this.createMessage(topic, null, message), shardingKey, timeout, 0);
    }

    public SendResult syncSend(String topic, Message<?> message) {
        return this.doSyncSend(topic, this.createMessage(topic, message), null, this.producer.getSendMsgTimeout(), 0);
    }

    /**
     * A non-zero currentRetryTimes uses up part of the retry budget; see doSyncSend for how the
     * count is compared.
     */
    public SendResult syncSend(String topic, Message<?> message, int currentRetryTimes) {
        return this.doSyncSend(topic, this.createMessage(topic, message), null, this.producer.getSendMsgTimeout(), currentRetryTimes);
    }

    public void asyncSend(String topic, Message<?> message, SendCallback callback) {
        this.doAsyncSend(topic, this.createMessage(topic, message), null, callback, this.producer.getSendMsgTimeout());
    }

    public void sendOneWay(String topic, Message<?> message) {
        this.doSendOneWay(topic, this.createMessage(topic, message), null);
    }

    public SendResult syncSendOrderly(String topic, Message<?> message, String shardingKey) {
        return this.doSyncSend(topic, this.createMessage(topic, message), shardingKey, this.producer.getSendMsgTimeout(), 0);
    }

    public SendResult syncSend(String topic, Message<?> message, long timeout) {
        return this.doSyncSend(topic, this.createMessage(topic, message), null, timeout, 0);
    }

    public SendResult syncSend(String topic, Message<?> message, long timeout, int currentRetryTimes) {
        return this.doSyncSend(topic, this.createMessage(topic, message), null, timeout, currentRetryTimes);
    }

    public void asyncSend(String topic, Message<?> message, SendCallback callback, long timeout) {
        this.doAsyncSend(topic, this.createMessage(topic, message), null, callback, timeout);
    }

    public SendResult syncSendOrderly(String topic, Message<?> message, String shardingKey, long timeout) {
        return this.doSyncSend(topic, this.createMessage(topic, message), shardingKey, timeout, 0);
    }

    /**
     * The ordered form of asyncSend; queue selection by shardingKey is the only difference.
     */
    public void asyncSendOrderly(String topic, Message<?> message, String shardingKey, SendCallback callback) {
        this.doAsyncSend(topic, this.createMessage(topic, message), shardingKey, callback, this.producer.getSendMsgTimeout());
    }

    /**
     * Queue selection still uses shardingKey, but no result is returned.
     */
    public void sendOneWayOrderly(String topic, Message<?> message, String shardingKey) {
        this.doSendOneWay(topic, this.createMessage(topic, message), shardingKey);
    }

    public void asyncSendOrderly(String topic, Message<?> message, String shardingKey, SendCallback callback, long timeout) {
        this.doAsyncSend(topic, this.createMessage(topic, message), shardingKey, callback, timeout);
    }

    public SendResult syncSend(String topic, Object message, long timeout, int currentRetryTimes) {
        return this.doSyncSend(topic, this.createMessage(topic, null, message), null, timeout, currentRetryTimes);
    }

    public void asyncSendOrderly(String topic, Object message, String shardingKey, SendCallback callback) {
        this.doAsyncSend(topic, this.createMessage(topic, null, message), shardingKey, callback, this.producer.getSendMsgTimeout());
    }

    public void asyncSendOrderly(String topic, Object message, String shardingKey, SendCallback callback, long timeout) {
        this.doAsyncSend(topic, this.createMessage(topic, null, message), shardingKey, callback, timeout);
    }

    public void sendOneWayOrderly(String topic, Object message, String shardingKey) {
        this.doSendOneWay(topic, this.createMessage(topic, null, message), shardingKey);
    }

    /**
     * Takes effect only at the next start.
     */
    public void setProducerConfig(ProducerConfig producerConfig) {
        this.producerConfig = producerConfig;
    }

    /**
     * The topic field of the Message is not read; tags pass through unchanged, so "a||b" reaches
     * the broker as one tags string.
     */
    private com.alibaba.rocketmq.common.message.Message createMessage(String topic, Message<?> message) {
        return this.createMessage(topic, message.getTags(), message.getBody());
    }

    /**
     * The reverse of the container's doConvertMessage. The sending thread's trace id, if any, goes
     * along so the consumer logs under the same id.
     */
    private com.alibaba.rocketmq.common.message.Message createMessage(String topic, String tags, Object body) {
        // A String is sent as its own characters, not JSON-quoted: "hello" becomes the bytes of
        // hello, while a bean with text "hello" becomes {"text":"hello"}.
        String text = body instanceof String ? (String) body : JSONObject.toJSONString(body);
        com.alibaba.rocketmq.common.message.Message message = new com.alibaba.rocketmq.common.message.Message(topic, tags, text.getBytes(Charset.forName(Constants.CHARSET)));
        // ThreadContext is per thread, so only sends made on a thread that has a trace id set
        // carry the property; untraced sends get no property at all.
        String traceId = ThreadContext.get(com.jalvivia.log.util.Constants.TRACE_ID);
        if (Objects.nonNull(traceId)) {
            message.putUserProperty(com.jalvivia.log.util.Constants.TRACE_ID, traceId);
        }
        return message;
    }

    /**
     * Sends and waits for the broker; a failure is tried again while currentRetryTimes + 1 stays
     * below retryTimesWhenSendFailed, then thrown.
     */
    private SendResult doSyncSend(String topic, com.alibaba.rocketmq.common.message.Message message, String shardingKey, long timeout, int currentRetryTimes) {
        // Each retry resends the same message object, so the body is converted only once.
        try {
            if (Objects.nonNull(shardingKey)) {
                return this.producer.send(message, this.messageQueueSelector, shardingKey, timeout);
            }
            return this.producer.send(message, timeout);
        } catch (Exception e) {
            // Worked example with retryTimesWhenSendFailed 2 and a start count of 0: the first
            // failure checks 1 < 2 and retries at 1; the second failure checks 2 < 2, which is
            // false, so two attempts are made before the exception is thrown.
            if (currentRetryTimes + 1 < this.producer.getRetryTimesWhenSendFailed()) {
                return this.doSyncSend(topic, message, shardingKey, timeout, currentRetryTimes + 1);
            }
            // Logged only once, at the final failure, then wrapped in an unchecked exception so
            // callers need no checked-exception handling.
            logger.error("syncSend failed. topic:{}", topic, e);
            throw new RuntimeException("syncSend failed. topic:" + topic, e);
        }
    }

    /**
     * Only an exception thrown by the send call itself is caught here; it is logged and rethrown
     * without any retry.
     */
    private void doAsyncSend(String topic, com.alibaba.rocketmq.common.message.Message message, String shardingKey, SendCallback callback, long timeout) {
        try {
            if (Objects.nonNull(shardingKey)) {
                this.producer.send(message, this.messageQueueSelector, shardingKey, callback, timeout);
            } else {
                this.producer.send(message, callback, timeout);
            }
        } catch (Exception e) {
            logger.error("asyncSend failed. topic:{}", topic, e);
            throw new RuntimeException("asyncSend failed. topic:" + topic, e);
        }
    }

    /**
     * Gets no SendResult; a failure thrown while handing the message over is logged and wrapped
     * like the other paths.
     */
    private void doSendOneWay(String topic, com.alibaba.rocketmq.common.message.Message message, String shardingKey) {
        try {
            if (Objects.nonNull(shardingKey)) {
                this.producer.sendOneway(message, this.messageQueueSelector, shardingKey);
            } else {
                this.producer.sendOneway(message);
            }
        } catch (Exception e) {
            logger.error("sendOneWay failed. topic:{}", topic, e);
            throw new RuntimeException("sendOneWay failed. topic:" + topic, e);
        }
    }
}
