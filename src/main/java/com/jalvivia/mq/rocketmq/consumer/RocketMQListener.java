/*
 * Receives each payload of type T; the default acknowledges it without handling it.
 */
package com.jalvivia.mq.rocketmq.consumer;

public interface RocketMQListener<T> {

	// 推荐使用tag方式消费消息，在RocketMQConsumer上指定Tag:@RocketMessageTag，无需实现该方法
	default RocketMQConsumeAction onMessage(T message) {
		return RocketMQConsumeAction.CONSUME_SUCCESS;
	}
}
