/*
 * Handles messages for the tags its bean declares and returns the consume outcome.
 */
package com.jalvivia.mq.rocketmq.consumer;

public interface RocketMQTagHandler<T> {

	RocketMQConsumeAction onHandle(T message);
}
