/*
 * Tests a RocketMQ send template against an embedded broker: one test checks that synchronous,
 * asynchronous, one-way, tagged and orderly sends each reach a started listener container, and the
 * other checks that bad setups fail. In the first test the listener and tag handler run on
 * consumer threads and write into the two shared queues, while the test thread drains them with
 * take or poll. Containers are started before any send and destroyed before the template.
 */
package com.jalvivia.mq.rocketmq.producer;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.SendStatus;
import com.jalvivia.log.util.Constants;
import com.jalvivia.mq.rocketmq.EmbeddedRocketMQ;
import com.jalvivia.mq.rocketmq.config.ConsumeMode;
import com.jalvivia.mq.rocketmq.config.ProducerConfig;
import com.jalvivia.mq.rocketmq.consumer.DefaultRocketMQListenerContainer;
import com.jalvivia.mq.rocketmq.consumer.DefaultRocketMQListenerContainerTest.Order;
import com.jalvivia.mq.rocketmq.consumer.RocketMQConsumeAction;
import com.jalvivia.mq.rocketmq.consumer.RocketMQListener;
import com.jalvivia.mq.rocketmq.consumer.RocketMQTagHandler;
import com.jalvivia.mq.rocketmq.converter.Message;
import org.apache.logging.log4j.ThreadContext;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.jalvivia.mq.rocketmq.EmbeddedRocketMQ.take;
import static org.junit.Assert.*;

public class RocketMQTemplateTest {

    /**
     * Holds names added by the listener and the tag handler; each check takes exactly as many
     * entries as it has just sent, so the queue is empty before the next group of sends.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /**
     * Holds the trace id each listener call saw in ThreadContext; String.valueOf records a missing
     * id as "null".
     */
    private final BlockingQueue<String> traceIds = new LinkedBlockingQueue<>();

    private static Order order(String name) {
        Order order = new Order();
        order.setName(name);
        return order;
    }

    /**
     * nameServer may be null, which the second test uses to check that start refuses it.
     */
    private static ProducerConfig config(String nameServer, String producerGroup) {
        ProducerConfig config = new ProducerConfig();
        config.setNameServer(nameServer);
        config.setProducerGroup(producerGroup);
        return config;
    }

    @Test
    public void sendsEveryWayToContainers() throws Exception {
        // The value EmbeddedRocketMQ.start() returns is used as the name server address.
        RocketMQTemplate template = new RocketMQTemplate(config(EmbeddedRocketMQ.start(), "template-test"));
        template.start();
        RocketMQListener<Order> listener = new RocketMQListener<Order>() {
            public RocketMQConsumeAction onMessage(Order order) {
                traceIds.add(String.valueOf(ThreadContext.get(Constants.TRACE_ID)));
                received.add(order.getName());
                return RocketMQConsumeAction.CONSUME_SUCCESS;
            }
        };
        DefaultRocketMQListenerContainer plain = EmbeddedRocketMQ.container("sent", ConsumeMode.CONCURRENTLY, 4, listener);
        DefaultRocketMQListenerContainer tagged = EmbeddedRocketMQ.container("sent-tagged", ConsumeMode.CONCURRENTLY, 4, listener);
        // Messages tagged "T" on this topic go to this handler, so the tagged order arrives as
        // "handled tagged", not as its plain name.
        tagged.getTagHandlerBeans().put("T", (RocketMQTagHandler<Order>) order -> {
            received.add("handled " + order.getName());
            return RocketMQConsumeAction.CONSUME_SUCCESS;
        });
        DefaultRocketMQListenerContainer orderly = EmbeddedRocketMQ.container("sent-orderly", ConsumeMode.ORDERLY, 4, listener);
        List<DefaultRocketMQListenerContainer> containers = Arrays.asList(plain, tagged, orderly);
        try {
            for (DefaultRocketMQListenerContainer container : containers) {
                container.start();
            }
            // The id is set only around the synchronous send and removed right after, so later
            // sends go out without it.
            ThreadContext.put(Constants.TRACE_ID, "trace-9");
            assertEquals(SendStatus.SEND_OK, template.syncSend("sent", order("sync")).getSendStatus());
            ThreadContext.remove(Constants.TRACE_ID);
            assertEquals(Collections.singletonList("sync"), take(this.received, 1));
            // A poll without waiting works here because the listener adds to traceIds before
            // received, so once "sync" has been taken, its trace id is already queued.
            assertEquals("trace-9", this.traceIds.poll());

            BlockingQueue<SendResult> results = new LinkedBlockingQueue<>();
            template.asyncSend("sent", order("async"), new SendCallback() {
                public void onSuccess(SendResult sendResult) {
                    results.add(sendResult);
                }

                public void onException(Throwable e) {
                }
            });
            // onException does nothing, so a failed asynchronous send shows up only as this poll
            // returning null after 30 seconds.
            assertEquals(SendStatus.SEND_OK, results.poll(30, TimeUnit.SECONDS).getSendStatus());
            template.sendOneWay("sent", order("oneway"));
            Message<Order> message = new Message<>();
            message.setTags("T");
            message.setBody(order("tagged"));
            template.syncSend("sent-tagged", message);
            // Compared as sets because these three messages go to two containers and may arrive in
            // any order.
            assertEquals(new HashSet<>(Arrays.asList("async", "oneway", "handled tagged")), new HashSet<>(take(this.received, 3)));

            List<String> sent = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                // Every message uses the same key, "one key", so the orderly container should
                // deliver them in send order; that is why the list is compared exactly: o0, o1,
                // through o7.
                template.syncSendOrderly("sent-orderly", order("o" + i), "one key");
                sent.add("o" + i);
            }
            assertEquals(sent, take(this.received, 8));
        } finally {
            for (DefaultRocketMQListenerContainer container : containers) {
                container.destroy();
            }
            template.destroy();
        }
    }

    @Test
    public void refusesMissingNameServerAndThrowsWhenSendsFail() throws Exception {
        try {
            // A null name server must make start throw IllegalArgumentException.
            new RocketMQTemplate(config(null, "template-unnamed")).start();
            fail("started without a name server");
        } catch (IllegalArgumentException expected) {
            // refused before any producer is built
        }

        ProducerConfig small = config(EmbeddedRocketMQ.start(), "template-small");
        // With the limit at 8, the 23-character body is too large, and the failure is expected to
        // come back as a RuntimeException wrapping an MQClientException.
        small.setMaxMessageSize(8);
        RocketMQTemplate template = new RocketMQTemplate(small);
        template.start();
        try {
            template.syncSend("sent", "longer than eight bytes");
            fail("sent over maxMessageSize");
        } catch (RuntimeException expected) {
            assertTrue(expected.getCause() instanceof MQClientException);
        } finally {
            template.destroy();
        }

        // No broker listens on a free port. start sits outside the try, so it must return
        // normally; only the send is expected to fail, with the topic name in its message.
        RocketMQTemplate nowhere = new RocketMQTemplate(config("127.0.0.1:" + EmbeddedRocketMQ.freePort(), "template-nowhere"));
        nowhere.start();
        try {
            nowhere.syncSend("nowhere", "lost");
            fail("sent without a broker");
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("nowhere"));
            assertTrue(expected.getCause() instanceof MQClientException);
        } finally {
            nowhere.destroy();
        }
    }
}
