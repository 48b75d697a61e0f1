package com.jalvivia.mq.rocketmq.consumer;

/**
 * Names must match ConsumeConcurrentlyStatus constants, which the concurrent listener looks up
 * with valueOf.
 */
public enum RocketMQConsumeAction {
    CONSUME_SUCCESS,
    RECONSUME_LATER; // consume fail,but will be reconsume later
}
