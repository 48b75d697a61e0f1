/*
 * Hook that lets a listener adjust the push consumer before it starts.
 */
package com.jalvivia.mq.rocketmq.consumer;

/**
 * 用于个性化设定consumer的配置
 * <p>
 * 如需使用该功能，请在RocketMQListener实现类中实现本接口的setting(consumer)方法
 */
public interface ConsumerSetting<T> {
    void setting(T consumer);

}
