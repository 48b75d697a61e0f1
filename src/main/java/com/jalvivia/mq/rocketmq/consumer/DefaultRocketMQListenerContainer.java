/*
 * Runs one RocketMQ push consumer and routes each received message either to per-tag handler beans
 * or to a single RocketMQListener. Setters supply the configuration and setApplicationContext
 * supplies the bean lookup; start() must then be called once. It collects @RocketMessageTag beans
 * into tagHandlerBeans, builds and subscribes the consumer, resolves the payload class from the
 * listener's generic type, and starts delivery. The orderly and concurrent inner listeners share
 * that map, the payload class and doConvertMessage, and differ only in the status they return on
 * failure. destroy() shuts the consumer down.
 */
package com.jalvivia.mq.rocketmq.consumer;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.jalvivia.log.factory.LogFactory;
import com.jalvivia.log.interfaces.Log;
import com.jalvivia.log.util.TraceIdGenerator;
import com.jalvivia.mq.rocketmq.config.ConsumeMode;
import com.jalvivia.mq.rocketmq.config.RocketMessageTag;
import com.jalvivia.mq.rocketmq.config.SelectorType;
import com.jalvivia.mq.rocketmq.util.Constants;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.ThreadContext;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;

/**
 * Most settings are read only by start(), so changing them afterwards does not affect the consumer
 * already built. Fields the inner listeners read per message (tagHandlerBeans, messageType,
 * rocketMQListener, suspendCurrentQueueTimeMillis, delayLevelWhenNextConsume) do take effect.
 */
public class DefaultRocketMQListenerContainer implements DisposableBean, ApplicationContextAware {

    private static Log logger = LogFactory.getLog(DefaultRocketMQListenerContainer.class);

    /**
     * 下次消费的延迟等级
     */
    private int delayLevelWhenNextConsume = 0;

    /**
     * 暂停当前队列时间，单位毫秒
     */
    private long suspendCurrentQueueTimeMillis = 1000;

    /**
     * 消费分组
     */
    private String consumerGroup;

    /**
     * 集群地址
     */
    private String nameServer;

    /**
     * Required: start() fails its Assert when this is null; it is subscribed together with
     * selectorExpress.
     */
    private String topic;

    /**
     * 消费模式：无序、有序
     */
    private ConsumeMode consumeMode = ConsumeMode.CONCURRENTLY;

    /**
     * 选择器模式：TAG
     */
    private SelectorType selectorType = SelectorType.TAG;

    /**
     * Tag expression passed to subscribe; "*" takes every tag of the topic.
     */
    private String selectorExpress = "*";

    /**
     * Passed unchanged to the consumer, with CLUSTERING as the default here.
     */
    private MessageModel messageModel = MessageModel.CLUSTERING;

    /**
     * 同时消费线程数
     */
    private int consumeThreadMax = 20;

    private JSONObject objectMapper = new JSONObject();

    /**
     * 是否启动
     */
    private boolean started;

    /**
     * Maps a trimmed tag to the bean that handles it. start() fills it and both inner listeners
     * read it for every message. Once it is non-empty, rocketMQListener.onMessage is never called.
     */
    private Map tagHandlerBeans = new ConcurrentHashMap();

    /**
     * Required. Its generic type argument decides the payload class, and if it also implements
     * ConsumerSetting it may adjust the consumer before start.
     */
    private RocketMQListener rocketMQListener;

    /**
     * Created in initRocketMQPushConsumer; stays null until start() runs, which destroy() checks
     * for.
     */
    private DefaultMQPushConsumer consumer;

    /**
     * Resolved once in start() from rocketMQListener and also used to convert messages for tag
     * handlers; the handlers' own type arguments are not consulted.
     */
    private Class messageType;

    /**
     * Optional; when it is null, start() registers no tag handlers and every message goes to
     * rocketMQListener.
     */
    private ApplicationContext applicationContext;

    public DefaultRocketMQListenerContainer() {
    }

    /**
     * Marks the container stopped before the shutdown so isStarted() already reads false. If
     * start() never ran, consumer is null and the shutdown is skipped.
     */
    public void destroy() throws Exception {
        this.setStarted(false);
        if (Objects.nonNull(this.consumer)) {
            this.consumer.shutdown();
        }

        logger.info("container destroyed, {}", this.toString());

    }

    /**
     * synchronized because started only becomes true after consumer.start(); without the lock two
     * callers could both pass the check. If any step throws, started stays false, and tag entries
     * already put stay in the map.
     */
    public synchronized void start() throws MQClientException {
        if (this.isStarted()) {
            throw new IllegalStateException("container already started. " + this.toString());
        } else {
            if (Objects.nonNull(this.applicationContext)) {
                for (Object bean : this.applicationContext.getBeansWithAnnotation(RocketMessageTag.class).values()) {
                    // Reads the annotation from the unproxied class, because a CGLIB proxy
                    // subclass does not inherit it (the annotation is not @Inherited). A tag
                    // listed by several beans maps to the bean put last, and trimming makes " A"
                    // and "A" the same key.
                    for (String tag : AopUtils.getTargetClass(bean).getAnnotation(RocketMessageTag.class).value()) {
                        this.tagHandlerBeans.put(tag.trim(), bean);
                    }
                }
            }
            this.initRocketMQPushConsumer();
            // Must follow initRocketMQPushConsumer, whose Assert guarantees rocketMQListener is
            // non-null before it is inspected here.
            this.messageType = this.getMessageType();
            logger.debug("msgType: {}", this.messageType.getName());
            // Delivery can begin once this returns; the listeners need messageType and
            // tagHandlerBeans, which are both filled above.
            this.consumer.start();
            this.setStarted(true);
            logger.info("started container: {}", this.toString());
        }
    }

    public String toString() {
        return "DefaultRocketMQListenerContainer{consumerGroup='" + this.consumerGroup + '\'' + ", nameServer='" + this.nameServer + '\'' + ", topic='" + this.topic + '\'' + ", consumeMode=" + this.consumeMode + ", selectorType=" + this.selectorType + ", selectorExpress='" + this.selectorExpress + '\'' + ", messageModel=" + this.messageModel + '}';
    }

    /**
     * Three cases. A listener typed on MessageExt gets the raw message; one typed on String gets
     * the body decoded with Constants.CHARSET; any other type gets the body parsed as JSON into
     * messageType by fastjson. Parse errors throw, and the calling listener's catch turns them
     * into a suspend or a retry.
     */
    private Object doConvertMessage(MessageExt messageExt) {
        if (Objects.equals(this.messageType, MessageExt.class)) {
            return messageExt;
        } else {
            String str = new String(messageExt.getBody(), Charset.forName(Constants.CHARSET));
            if (Objects.equals(this.messageType, String.class)) {
                return str;
            } else {
                return  JSONObject.parseObject(str, this.messageType);
            }
        }
    }

    /**
     * Scans only the interfaces declared directly on the listener's target class for
     * RocketMQListener<X> and returns X; for example, a class that implements
     * RocketMQListener<String> yields String.class. A raw RocketMQListener, or one reached through
     * a superclass or another interface, is not matched and yields Object.class.
     */
    private Class getMessageType() {
        Type[] interfaces = AopUtils.getTargetClass(this.rocketMQListener).getGenericInterfaces();
        if (Objects.nonNull(interfaces)) {
            for (Type type : interfaces) {
                if (type instanceof ParameterizedType) {
                    ParameterizedType parameterizedType = (ParameterizedType) type;
                    if (Objects.equals(parameterizedType.getRawType(), RocketMQListener.class)) {
                        Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
                        if (Objects.nonNull(actualTypeArguments) && actualTypeArguments.length > 0) {
                            return (Class) actualTypeArguments[0];
                        } else {
                            return Object.class;
                        }
                    }
                }
            }

            return Object.class;
        } else {
            return Object.class;
        }
    }

    /**
     * Builds the consumer without starting it. Each Assert throws IllegalArgumentException naming
     * the missing property.
     */
    private void initRocketMQPushConsumer() throws MQClientException {
        Assert.notNull(this.rocketMQListener, "Property 'rocketMQListener' is required");
        Assert.notNull(this.consumerGroup, "Property 'consumerGroup' is required");
        Assert.notNull(this.nameServer, "Property 'nameServer' is required");
        Assert.notNull(this.topic, "Property 'topic' is required");

        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(this.consumerGroup);
        consumer.setNamesrvAddr(this.nameServer);
        consumer.setConsumeThreadMax(this.consumeThreadMax);
        // Keeps the minimum no greater than the maximum; for example, a maximum of 5 against a
        // consumer minimum of 10 lowers the minimum to 5.
        if (this.consumeThreadMax < consumer.getConsumeThreadMin()) {
            consumer.setConsumeThreadMin(this.consumeThreadMax);
        }

        consumer.setMessageModel(this.messageModel);
        switch (this.selectorType) {
            case TAG:
                consumer.subscribe(this.topic, this.selectorExpress);
                break;
            default:
                throw new IllegalArgumentException("Property 'selectorType' was wrong.");
        }

        // Both listeners are inner classes so that they reach this container's handler map,
        // payload class and retry settings.
        switch (this.consumeMode) {
            case ORDERLY:
                consumer.setMessageListener(new DefaultMessageListenerOrderly());
                break;
            case CONCURRENTLY:
                consumer.setMessageListener(new DefaultMessageListenerConcurrently());
                break;
            default:
                throw new IllegalArgumentException("Property 'consumeMode' was wrong.");
        }

        // Runs last, so the listener's own settings override everything configured above, and
        // still before the consumer is started.
        if(this.rocketMQListener instanceof ConsumerSetting){
            ((ConsumerSetting) this.rocketMQListener).setting(consumer);
        }
        this.consumer = consumer;
    }


    /**
     * Used for ORDERLY. Any exception or non-success result suspends the queue, so the messages
     * are retried in order instead of being passed over.
     */
    public class DefaultMessageListenerOrderly implements MessageListenerOrderly {

        public DefaultMessageListenerOrderly() {
        }

        public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
            // Messages are handled in list order. The first failure ends the method, and its
            // status applies to the whole list passed in, including messages already handled.
            for (MessageExt messageExt : msgs) {
                // Adds the consumer host to this in-memory message, where handlers and the debug
                // log below can see it.
                messageExt.putUserProperty("CONSUMER_HOST", Constants.LOCALHOST);
                // Continues the producer's trace id when the message carries one and otherwise
                // starts a new one, so the log lines for this message share it.
                String traceId = messageExt.getUserProperty(com.jalvivia.log.util.Constants.TRACE_ID);
                if (traceId == null) {
                    ThreadContext.put(com.jalvivia.log.util.Constants.TRACE_ID, TraceIdGenerator.generate());
                } else {
                    ThreadContext.put(com.jalvivia.log.util.Constants.TRACE_ID, traceId);
                }

                logger.debug(String.format("received msg =%s", messageExt));

                try {
                    // Tag mode applies as soon as any tagged bean exists, even if none matches
                    // this message's tags.
                    if (tagHandlerBeans.size() > 0) {
                        String tagString = messageExt.getTags();
                        // Splits tags joined with "||" and trims each one; for example, "A || B"
                        // gives "A" and "B". The first tag with a registered handler decides the
                        // outcome. A null tag string throws here and is handled by the catch.
                        String[] tags = tagString.split("\\|\\|");
                        if (tags == null || tags.length <= 0) {
                            throw new RuntimeException("tagString split error");
                        }

                        for (String tag : tags) {
                            if (tag.length() > 0) {
                                String trimString = tag.trim();
                                if (trimString.length() > 0) {
                                    // A bean registered for this tag that is not a
                                    // RocketMQTagHandler fails this cast and is handled by the
                                    // catch.
                                    RocketMQTagHandler handler = (RocketMQTagHandler) tagHandlerBeans.get(trimString);
                                    if (handler != null) {
                                        RocketMQConsumeAction consumeAction = handler.onHandle(doConvertMessage(messageExt));
                                        // Success leaves the tag loop, and later tags are not
                                        // tried; processing moves on to the next message.
                                        if ("CONSUME_SUCCESS".equals(consumeAction.name())) {
                                            break;
                                        }

                                        // Unlike the exception path, this return does not set the
                                        // context's suspend time.
                                        return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                                    }

                                    // Reached when no handler is registered for this tag; the loop
                                    // goes on to the next tag.
                                    logger.error("tagHandler not find  for tag:{}", trimString);
                                }
                            }
                        }
                    } else {
                        // A null result throws on name() and is treated by the catch as a failure.
                        RocketMQConsumeAction consumeAction = rocketMQListener.onMessage(doConvertMessage(messageExt));
                        if ("CONSUME_SUCCESS".equals(consumeAction.name())) {
                            continue;
                        }

                        return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                    }
                } catch (Exception e) {
                    logger.error("consume message failed. messageExt:{}", messageExt, e);
                    // Applies this container's suspend interval before asking RocketMQ to retry
                    // the queue.
                    context.setSuspendCurrentQueueTimeMillis(suspendCurrentQueueTimeMillis);
                    return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                }
                finally {
                    // Runs on every exit, early returns included, so a trace id is not carried
                    // over to the next message handled on this thread.
                    ThreadContext.remove(com.jalvivia.log.util.Constants.TRACE_ID);
                }
            }
            // Reached once every message succeeded; a message whose tags have no handler is
            // acknowledged without being handled.
            return ConsumeOrderlyStatus.SUCCESS;
        }
    }

    /**
     * Used for CONCURRENTLY. Failures return RECONSUME_LATER, which has RocketMQ redeliver later
     * instead of suspending the queue.
     */
    public class DefaultMessageListenerConcurrently implements MessageListenerConcurrently {
        public DefaultMessageListenerConcurrently() {
        }

        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {
            // Processing stops at the first failure, and that status is returned for the whole
            // list.
            for (MessageExt messageExt : msgs) {
                messageExt.putUserProperty("CONSUMER_HOST", Constants.LOCALHOST);
                String traceId = messageExt.getUserProperty(com.jalvivia.log.util.Constants.TRACE_ID);
                if (traceId == null) {
                    ThreadContext.put(com.jalvivia.log.util.Constants.TRACE_ID, TraceIdGenerator.generate());
                } else {
                    ThreadContext.put(com.jalvivia.log.util.Constants.TRACE_ID, traceId);
                }

                logger.debug(String.format("received msg =%s", messageExt));

                try {
                    if (tagHandlerBeans.size() > 0) {
                        String tagString = messageExt.getTags();
                        String[] tags = tagString.split("\\|\\|");
                        if (tags == null || tags.length <= 0) {
                            throw new RuntimeException("tagString split error");
                        }

                        for (String tag : tags) {
                            if (tag.length() > 0) {
                                String trimString = tag.trim();
                                if (trimString.length() > 0) {
                                    RocketMQTagHandler handler = (RocketMQTagHandler) tagHandlerBeans.get(trimString);
                                    if (handler != null) {
                                        RocketMQConsumeAction consumeAction = handler.onHandle(doConvertMessage(messageExt));
                                        if (!"CONSUME_SUCCESS".equals(consumeAction.name())) {
                                            // Maps the action by name onto RocketMQ's status, so
                                            // every RocketMQConsumeAction other than
                                            // CONSUME_SUCCESS needs a ConsumeConcurrentlyStatus
                                            // constant with the same name; RECONSUME_LATER has
                                            // one.
                                            return ConsumeConcurrentlyStatus.valueOf(consumeAction.name());
                                        }
                                        // Success on the first matched tag ends the tag loop;
                                        // other tags are not tried.
                                        break;
                                    }

                                    logger.error("tagHandler not find  for tag:{}", trimString);
                                }
                            }
                        }
                    } else {
                        RocketMQConsumeAction consumeAction = rocketMQListener.onMessage(doConvertMessage(messageExt));
                        if (!"CONSUME_SUCCESS".equals(consumeAction.name())) {
                            return ConsumeConcurrentlyStatus.valueOf(consumeAction.name());
                        }
                    }
                } catch (Exception e) {
                    logger.error("consume message failed. messageExt:" + messageExt, e);
                    // Hands delayLevelWhenNextConsume, 0 unless set, to the context for this
                    // redelivery.
                    context.setDelayLevelWhenNextConsume(delayLevelWhenNextConsume);
                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                }
                finally {
                    ThreadContext.remove(com.jalvivia.log.util.Constants.TRACE_ID);
                }
            }
            // Reached once every message succeeded; a message whose tags have no handler is
            // acknowledged without being handled.
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
    }

    public void setDelayLevelWhenNextConsume(int delayLevelWhenNextConsume) {
        this.delayLevelWhenNextConsume = delayLevelWhenNextConsume;
    }

    public int getDelayLevelWhenNextConsume() {
        return delayLevelWhenNextConsume;
    }

    public void setSuspendCurrentQueueTimeMillis(long suspendCurrentQueueTimeMillis) {
        this.suspendCurrentQueueTimeMillis = suspendCurrentQueueTimeMillis;
    }

    public long getSuspendCurrentQueueTimeMillis() {
        return suspendCurrentQueueTimeMillis;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setNameServer(String nameServer) {
        this.nameServer = nameServer;
    }

    public String getNameServer() {
        return nameServer;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    public void setConsumeMode(ConsumeMode consumeMode) {
        this.consumeMode = consumeMode;
    }

    public ConsumeMode getConsumeMode() {
        return consumeMode;
    }

    public void setSelectorType(SelectorType selectorType) {
        this.selectorType = selectorType;
    }

    public SelectorType getSelectorType() {
        return selectorType;
    }

    public void setSelectorExpress(String selectorExpress) {
        this.selectorExpress = selectorExpress;
    }

    public String getSelectorExpress() {
        return selectorExpress;
    }

    public void setMessageModel(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public MessageModel getMessageModel() {
        return messageModel;
    }

    public void setConsumeThreadMax(int consumeThreadMax) {
        this.consumeThreadMax = consumeThreadMax;
    }

    public int getConsumeThreadMax() {
        return consumeThreadMax;
    }

    public void setObjectMapper(JSONObject objectMapper) {
        this.objectMapper = objectMapper;
    }

    public JSONObject getObjectMapper() {
        return objectMapper;
    }

    /**
     * Setting this to true before start() makes start() throw IllegalStateException.
     */
    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Entries put here before start() are kept, and start() adds the annotated beans to them.
     */
    public void setTagHandlerBeans(Map tagHandlerBeans) {
        this.tagHandlerBeans = tagHandlerBeans;
    }

    public Map getTagHandlerBeans() {
        return tagHandlerBeans;
    }

    public void setRocketMQListener(RocketMQListener rocketMQListener) {
        this.rocketMQListener = rocketMQListener;
    }

    /**
     * Beans of this context annotated with @RocketMessageTag become tag handlers on start.
     */
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

}
