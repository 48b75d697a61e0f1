package com.jalvivia.mq.rocketmq;

import com.alibaba.rocketmq.broker.BrokerController;
import com.alibaba.rocketmq.common.BrokerConfig;
import com.alibaba.rocketmq.common.MQVersion;
import com.alibaba.rocketmq.common.TopicConfig;
import com.alibaba.rocketmq.common.namesrv.NamesrvConfig;
import com.alibaba.rocketmq.namesrv.NamesrvController;
import com.alibaba.rocketmq.remoting.netty.NettyClientConfig;
import com.alibaba.rocketmq.remoting.netty.NettyServerConfig;
import com.alibaba.rocketmq.remoting.protocol.RemotingCommand;
import com.alibaba.rocketmq.store.config.MessageStoreConfig;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * The real name server and broker, started once in this JVM on 127.0.0.1 with free ports and a
 * store under target/; retries are redelivered after one second.
 */
public class EmbeddedRocketMQ {

    private static String nameServer;

    private static NamesrvController namesrvController;

    private static BrokerController brokerController;

    /**
     * Starts both servers on the first call and returns the name server address.
     */
    public static synchronized String start() throws Exception {
        if (nameServer == null) {
            // As the servers' own startup classes do: without it the broker's topics never reach the name server.
            System.setProperty(RemotingCommand.RemotingVersionKey, Integer.toString(MQVersion.CurrentVersion));
            System.setProperty("rocketmq.client.log.loadconfig", "false");
            File home = new File("target/rocketmq-" + System.currentTimeMillis());

            NamesrvConfig namesrvConfig = new NamesrvConfig();
            namesrvConfig.setKvConfigPath(new File(home, "kvConfig.json").getPath());
            NettyServerConfig namesrvServerConfig = new NettyServerConfig();
            namesrvServerConfig.setListenPort(freePort());
            namesrvController = new NamesrvController(namesrvConfig, namesrvServerConfig);
            namesrvController.initialize();
            namesrvController.start();
            nameServer = "127.0.0.1:" + namesrvServerConfig.getListenPort();

            BrokerConfig brokerConfig = new BrokerConfig();
            brokerConfig.setNamesrvAddr(nameServer);
            brokerConfig.setBrokerIP1("127.0.0.1");
            NettyServerConfig brokerServerConfig = new NettyServerConfig();
            brokerServerConfig.setListenPort(freePort());
            MessageStoreConfig storeConfig = new MessageStoreConfig();
            storeConfig.setStorePathRootDir(home.getPath());
            storeConfig.setStorePathCommitLog(new File(home, "commitlog").getPath());
            storeConfig.setMapedFileSizeCommitLog(16 * 1024 * 1024);
            storeConfig.setHaListenPort(freePort());
            storeConfig.setMessageDelayLevel("1s");
            brokerController = new BrokerController(brokerConfig, brokerServerConfig, new NettyClientConfig(), storeConfig);
            brokerController.initialize();
            brokerController.start();
        }
        return nameServer;
    }

    /**
     * Creates the topic with the given number of queues, and the retry topic of the group, and
     * registers both with the name server at once.
     */
    public static void createTopic(String topic, String consumerGroup, int queues) {
        brokerController.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, queues, queues, 6));
        brokerController.getTopicConfigManager().updateTopicConfig(new TopicConfig("%RETRY%" + consumerGroup, 1, 1, 6));
        brokerController.registerBrokerAll(true, false);
    }

    /**
     * Stops the broker, then the name server.
     */
    public static synchronized void shutdown() {
        brokerController.shutdown();
        namesrvController.shutdown();
        nameServer = null;
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
