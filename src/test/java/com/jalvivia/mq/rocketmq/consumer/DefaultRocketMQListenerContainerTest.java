/*
 * Runs DefaultRocketMQListenerContainer against the real servers started in this JVM. A plain
 * DefaultMQProducer shared by the whole class writes raw bodies in Constants.CHARSET, so decoding
 * is exercised without the template. Each test builds one-queue containers through the helper,
 * which records them so the After method destroys them before the next test. record makes the
 * first delivery of "later" or "boom" fail, so the number and order of redeliveries show how each
 * consume mode retries. Tag handlers report to a static queue because Spring, not the test
 * instance, creates them.
 */
package com.jalvivia.mq.rocketmq.consumer;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.jalvivia.log.util.Constants;
import com.jalvivia.mq.rocketmq.EmbeddedRocketMQ;
import com.jalvivia.mq.rocketmq.config.ConsumeMode;
import com.jalvivia.mq.rocketmq.config.RocketMessageTag;
import lombok.Data;
import org.apache.logging.log4j.ThreadContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.jalvivia.mq.rocketmq.EmbeddedRocketMQ.take;
import static org.junit.Assert.*;

public class DefaultRocketMQListenerContainerTest {

    private static String nameServer;

    private static DefaultMQProducer producer;

    /**
     * Destroyed after each test, which frees their consumer groups for later tests.
     */
    private final List<DefaultRocketMQListenerContainer> containers = new ArrayList<>();

    /**
     * Every delivery in arrival order, including redeliveries.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    /**
     * A concurrent set, because consumer threads call record in parallel.
     */
    private final Set<String> delivered = ConcurrentHashMap.newKeySet();

    @Data
    public static class Order {
        private String name;
    }

    /**
     * Static because Spring creates the handler instances, and they have no reference to the test
     * object.
     */
    private static final BlockingQueue<String> handled = new LinkedBlockingQueue<>();

    /**
     * Prefixes the subclass name, e.g. HandlerAB receiving body "a" adds "HandlerAB a"; the base
     * class carries no tag annotation and is never registered.
     */
    public static class Handler implements RocketMQTagHandler<MessageExt> {
        public RocketMQConsumeAction onHandle(MessageExt message) {
            handled.add(getClass().getSimpleName() + " " + new String(message.getBody()));
            return RocketMQConsumeAction.CONSUME_SUCCESS;
        }
    }

    /**
     * The spaces around B are deliberate; the routing test expects a message tagged "Z || B" to
     * reach this handler.
     */
    @RocketMessageTag({"A", " B "})
    public static class HandlerAB extends Handler {
    }

    @RocketMessageTag("C")
    public static class HandlerC extends Handler {
    }

    /**
     * Keeps the consumer the container passes to setting, so tests can check its group, name
     * server and message listener.
     */
    public static class SettingListener implements RocketMQListener<String>, ConsumerSetting<DefaultMQPushConsumer> {
        public final BlockingQueue<String> traceIds = new LinkedBlockingQueue<>();
        public DefaultMQPushConsumer consumer;

        public RocketMQConsumeAction onMessage(String message) {
            this.traceIds.add(ThreadContext.get(Constants.TRACE_ID));
            return RocketMQConsumeAction.CONSUME_SUCCESS;
        }

        public void setting(DefaultMQPushConsumer consumer) {
            this.consumer = consumer;
        }
    }

    @BeforeClass
    public static void startServers() throws Exception {
        nameServer = EmbeddedRocketMQ.start();
        producer = new DefaultMQProducer("container-test-producer");
        producer.setNamesrvAddr(nameServer);
        producer.start();
    }

    @AfterClass
    public static void stopProducer() {
        producer.shutdown();
    }

    @After
    public void destroyContainers() throws Exception {
        for (DefaultRocketMQListenerContainer container : this.containers) {
            container.destroy();
        }
    }

    /**
     * One queue per topic, so in orderly mode every message shares a single queue.
     */
    private DefaultRocketMQListenerContainer container(String topic, ConsumeMode mode, RocketMQListener<?> listener) {
        DefaultRocketMQListenerContainer container = EmbeddedRocketMQ.container(topic, mode, 1, listener);
        this.containers.add(container);
        return container;
    }

    private static void send(String topic, String tags, String body) throws Exception {
        // Encoded with the same charset constant that the template uses.
        producer.send(new Message(topic, tags, body.getBytes(com.jalvivia.mq.rocketmq.util.Constants.CHARSET)));
    }

    /**
     * Records the delivery; on the first delivery only, answers RECONSUME_LATER for "later" and
     * throws for "boom".
     */
    private RocketMQConsumeAction record(String body) {
        // add returns true only the first time a body is seen, so each failure happens once and
        // the redelivery succeeds.
        boolean first = this.delivered.add(body);
        this.received.add(body);
        if (first && "boom".equals(body)) {
            throw new IllegalStateException("boom");
        }
        return first && "later".equals(body) ? RocketMQConsumeAction.RECONSUME_LATER : RocketMQConsumeAction.CONSUME_SUCCESS;
    }

    @Test
    public void concurrentlyConvertsJsonAndRetriesFailures() throws Exception {
        container("concurrent", ConsumeMode.CONCURRENTLY, new RocketMQListener<Order>() {
            public RocketMQConsumeAction onMessage(Order order) {
                return record(order.getName());
            }
        }).start();
        // Three sends give five deliveries: "later" and "boom" twice each and "ok" once.
        // Concurrent mode does not fix the order, so only the counts are compared.
        send("concurrent", null, "{\"name\":\"later\"}");
        send("concurrent", null, "{\"name\":\"boom\"}");
        send("concurrent", null, "{\"name\":\"ok\"}");
        List<String> all = take(this.received, 5);
        assertEquals(2, Collections.frequency(all, "later"));
        assertEquals(2, Collections.frequency(all, "boom"));
        assertEquals(1, Collections.frequency(all, "ok"));
    }

    @Test
    public void orderlyDecodesStringsAndSuspendsQueueOnFailure() throws Exception {
        container("orderly", ConsumeMode.ORDERLY, new RocketMQListener<String>() {
            public RocketMQConsumeAction onMessage(String message) {
                return record(message);
            }
        }).start();
        for (String body : new String[]{"later", "boom", "ok"}) {
            send("orderly", null, body);
        }
        // The exact order holds because the single queue is held back until the failed message
        // succeeds, so "ok" cannot overtake it.
        assertEquals(Arrays.asList("later", "later", "boom", "boom", "ok"), take(this.received, 5));
    }

    @Test
    public void routesTagsToAnnotatedHandlersOnly() throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(HandlerAB.class);
        context.registerBean(HandlerC.class);
        context.registerBean(DefaultRocketMQListenerContainer.class, () -> container("tags", ConsumeMode.CONCURRENTLY,
                new RocketMQListener<MessageExt>() {
                    public RocketMQConsumeAction onMessage(MessageExt message) {
                        received.add("listener");
                        return RocketMQConsumeAction.CONSUME_SUCCESS;
                    }
                }));
        context.refresh();
        context.getBean(DefaultRocketMQListenerContainer.class).start();

        // Of five sends, only three reach handlers: tag Z and the untagged message have no
        // handler, and the listener is never called.
        send("tags", "Z", "unhandled");
        send("tags", null, "untagged");
        send("tags", "A", "a");
        send("tags", "Z || B", "b");
        send("tags", "C", "c");
        assertEquals(new HashSet<>(Arrays.asList("HandlerAB a", "HandlerAB b", "HandlerC c")), new HashSet<>(take(handled, 3)));
        // Waits long enough for a redelivery delayed by one second to arrive before asserting that
        // nothing else came.
        Thread.sleep(1500);
        assertTrue(handled.isEmpty() && this.received.isEmpty());
        context.close();
    }

    @Test
    public void appliesConsumerSettingAndCarriesTraceId() throws Exception {
        SettingListener listener = new SettingListener();
        container("traced", ConsumeMode.CONCURRENTLY, listener).start();
        // setting has already run when start returns, so the consumer can be inspected at once.
        assertEquals("traced-group", listener.consumer.getConsumerGroup());
        assertEquals(nameServer, listener.consumer.getNamesrvAddr());

        send("traced", null, "untraced");
        // The raw producer sets no trace id, yet the listener still sees a non-null one.
        assertNotNull(listener.traceIds.poll(30, TimeUnit.SECONDS));

        // These messages never pass through the broker; the container's message listener is called
        // directly on the test thread, with a null context.
        MessageExt direct = new MessageExt();
        direct.setBody("direct".getBytes());
        direct.putUserProperty(Constants.TRACE_ID, "trace-2");
        MessageExt second = new MessageExt();
        second.setBody("second".getBytes());
        second.putUserProperty(Constants.TRACE_ID, "trace-3");
        MessageListenerConcurrently messageListener = (MessageListenerConcurrently) listener.consumer.getMessageListener();
        // A batch of two: each message is handled, not only the first.
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, messageListener.consumeMessage(Arrays.asList(direct, second), null));
        assertEquals(Arrays.asList("trace-2", "trace-3"), Arrays.asList(listener.traceIds.poll(), listener.traceIds.poll()));
        // The trace id is cleared from the calling thread once consumeMessage returns.
        assertNull(ThreadContext.get(Constants.TRACE_ID));
    }

    @Test
    public void startsOnceChecksPropertiesAndReleasesOnDestroy() throws Exception {
        DefaultRocketMQListenerContainer unnamed = container("lifecycle", ConsumeMode.CONCURRENTLY, new SettingListener());
        // Start must reject the missing name server with IllegalArgumentException and leave the
        // container marked not started.
        unnamed.setNameServer(null);
        try {
            unnamed.start();
            fail("started without a name server");
        } catch (IllegalArgumentException expected) {
            assertFalse(unnamed.isStarted());
        }

        SettingListener listener = new SettingListener();
        DefaultRocketMQListenerContainer container = container("lifecycle", ConsumeMode.CONCURRENTLY, listener);
        container.start();
        try {
            // A second start must throw IllegalStateException while the first consumer keeps
            // running.
            container.start();
            fail("started twice");
        } catch (IllegalStateException expected) {
            assertTrue(container.isStarted());
        }
        // Shuts down the consumer so the same group can be started again below.
        container.destroy();
        assertFalse(container.isStarted());
        // The group is free again only once the first consumer has shut down.
        container("lifecycle", ConsumeMode.CONCURRENTLY, new SettingListener()).start();
    }
}
