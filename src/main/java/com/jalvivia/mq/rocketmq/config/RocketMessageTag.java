/*
 * Marks a Spring bean as the handler for the listed message tags; the listener container reads it
 * at runtime when it starts.
 */
package com.jalvivia.mq.rocketmq.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于指定RocketMQConsumer的具体tag topic
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RocketMessageTag {
    String[] value();
}
