/*
 * Starts the name server and broker, then starts a template whose config sets only the name server
 * and the producer group. Three listener containers are registered across two Spring contexts with
 * start as their init method, so each refresh starts them. A trace id is set on the main thread
 * before any send. For each text, the Note object is sent to the notes topic three ways, the text
 * is sent in order to one topic and as a tagged message to another. The main thread then waits for
 * every delivery to be counted and shuts down containers, the template and the servers in that
 * order.
 */
package com.jalvivia.mq.rocketmq;

import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.jalvivia.log.util.Constants;
import com.jalvivia.log.util.TraceIdGenerator;
import com.jalvivia.mq.rocketmq.config.ConsumeMode;
import com.jalvivia.mq.rocketmq.config.ProducerConfig;
import com.jalvivia.mq.rocketmq.config.RocketMessageTag;
import com.jalvivia.mq.rocketmq.consumer.DefaultRocketMQListenerContainer;
import com.jalvivia.mq.rocketmq.consumer.RocketMQConsumeAction;
import com.jalvivia.mq.rocketmq.consumer.RocketMQListener;
import com.jalvivia.mq.rocketmq.consumer.RocketMQTagHandler;
import com.jalvivia.mq.rocketmq.converter.Message;
import com.jalvivia.mq.rocketmq.producer.RocketMQTemplate;
import lombok.Data;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.context.support.GenericApplicationContext;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Uses the library as an application would, against the real name server and broker started in
 * this JVM: sends each program argument every way, and prints what each listener and tag handler
 * receives.
 */
public class Example {

    /**
     * Counts deliveries across all consumer threads; it starts at zero, and print releases one
     * permit per message received.
     */
    private static final Semaphore received = new Semaphore(0);

    @Data
    public static class Note {
        private String text;
    }

    /**
     * Receives messages tagged red or blue on the container of its own context.
     */
    @RocketMessageTag({"red", "blue"})
    public static class ColourHandler implements RocketMQTagHandler<MessageExt> {
        public RocketMQConsumeAction onHandle(MessageExt message) {
            print(message.getTopic(), message.getTags(), new String(message.getBody()));
            return RocketMQConsumeAction.CONSUME_SUCCESS;
        }
    }

    /**
     * Shared by both listeners and the tag handler; it returns CONSUME_SUCCESS so callers can
     * return its result directly. The trace id it prints is read on the consuming thread.
     */
    private static RocketMQConsumeAction print(String topic, String tag, Object body) {
        System.out.println("received topic=" + topic + " tag=" + tag + " body=" + body
                + " traceId=" + ThreadContext.get(Constants.TRACE_ID));
        received.release();
        return RocketMQConsumeAction.CONSUME_SUCCESS;
    }

    private static void register(GenericApplicationContext context, String name, Supplier<DefaultRocketMQListenerContainer> container) {
        // Setting "start" as the init method makes refresh start each container; no explicit start
        // call is needed.
        context.registerBean(name, DefaultRocketMQListenerContainer.class, container, definition -> definition.setInitMethodName("start"));
    }

    public static void main(String[] args) throws Exception {
        // Without arguments the example sends "hello" and "world".
        String[] texts = args.length > 0 ? args : new String[]{"hello", "world"};
        ProducerConfig config = new ProducerConfig();
        config.setNameServer(EmbeddedRocketMQ.start());
        config.setProducerGroup("example-producer");
        RocketMQTemplate template = new RocketMQTemplate(config);
        template.start();

        GenericApplicationContext context = new GenericApplicationContext();
        // The Note type argument lets the container turn each JSON body back into a Note.
        register(context, "notes", () -> EmbeddedRocketMQ.container("notes", ConsumeMode.CONCURRENTLY, 4, new RocketMQListener<Note>() {
            public RocketMQConsumeAction onMessage(Note note) {
                return print("notes", null, note);
            }
        }));
        // Four queues, but every send below uses the sharding key "one key", so all these messages
        // land on one queue and arrive in send order.
        register(context, "ordered", () -> EmbeddedRocketMQ.container("ordered", ConsumeMode.ORDERLY, 4, new RocketMQListener<String>() {
            public RocketMQConsumeAction onMessage(String text) {
                return print("ordered", null, text);
            }
        }));
        context.refresh();
        // Tag handlers go to every container of their context, so the tag-routed one has its own.
        GenericApplicationContext tagContext = new GenericApplicationContext();
        tagContext.registerBean(ColourHandler.class);
        // The listener overrides nothing; every message sent to this topic is tagged red or blue,
        // so ColourHandler is the one that receives them.
        register(tagContext, "coloured", () -> EmbeddedRocketMQ.container("coloured", ConsumeMode.CONCURRENTLY, 4, new RocketMQListener<MessageExt>() {
        }));
        tagContext.refresh();

        // Set before the loop so createMessage attaches this id to every send that follows.
        ThreadContext.put(Constants.TRACE_ID, TraceIdGenerator.generate());
        for (int i = 0; i < texts.length; i++) {
            Note note = new Note();
            note.setText(texts[i]);
            template.syncSend("notes", note);
            // The callback only prints failures; arrival is counted by print on the consumer side,
            // not here.
            template.asyncSend("notes", note, new SendCallback() {
                public void onSuccess(SendResult sendResult) {
                }

                public void onException(Throwable e) {
                    e.printStackTrace();
                }
            });
            template.sendOneWay("notes", note);
            // A String body, so the ordered listener receives the raw text rather than JSON.
            template.syncSendOrderly("ordered", texts[i], "one key");
            Message<String> message = new Message<>();
            // Even indices go to red and odd indices to blue; with the default texts, "hello" is
            // red and "world" is blue.
            message.setTags(i % 2 == 0 ? "red" : "blue");
            message.setBody(texts[i]);
            template.syncSend("coloured", message);
        }
        // Five deliveries per text (three notes, one ordered, one coloured), so the default two
        // texts need ten permits within 60 seconds.
        if (!received.tryAcquire(5 * texts.length, 60, TimeUnit.SECONDS)) {
            throw new IllegalStateException("not every message arrived");
        }
        // Containers close before the template and servers shut down, so no consumer is still
        // pulling when the broker stops.
        context.close();
        tagContext.close();
        template.destroy();
        EmbeddedRocketMQ.shutdown();
        // The 3.2.6 broker leaves some of its non-daemon threads running after shutdown.
        System.exit(0);
    }
}
