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
import com.jalvivia.mq.rocketmq.config.ConsumeMode;
import com.jalvivia.mq.rocketmq.consumer.DefaultRocketMQListenerContainer;
import com.jalvivia.mq.rocketmq.consumer.RocketMQListener;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;

/**
 * The real name server and broker, started once in this JVM on 127.0.0.1 with free ports and a
 * store under target/; retries are redelivered after one second.
 */
public class EmbeddedRocketMQ {

    /**
     * Null before start and again after shutdown; doubles as the started flag.
     */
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
            // Keeps the client from loading its own log configuration.
            System.setProperty("rocketmq.client.log.loadconfig", "false");
            // A new directory for each run, so no store or consumer offsets carry over from an
            // earlier run.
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
            // 16 * 1024 * 1024 = 16,777,216 bytes per commit log file keeps the store under
            // target/ small.
            storeConfig.setMapedFileSizeCommitLog(16 * 1024 * 1024);
            storeConfig.setHaListenPort(freePort());
            // A single delay level: every redelivery waits 1 second, whatever its retry count.
            storeConfig.setMessageDelayLevel("1s");
            brokerController = new BrokerController(brokerConfig, brokerServerConfig, new NettyClientConfig(), storeConfig);
            brokerController.initialize();
            brokerController.start();
        }
        return nameServer;
    }

    /**
     * Creates the topic with the given number of queues, and the retry topic of its group
     * "topic-group", registers both with the name server at once, and returns a container for them,
     * not yet started.
     */
    public static DefaultRocketMQListenerContainer container(String topic, ConsumeMode mode, int queues, RocketMQListener<?> listener) {
        // Tests depend on this naming, e.g. topic "traced" gives group "traced-group".
        String consumerGroup = topic + "-group";
        // Read and write queue counts are equal. Perm 6 is read (4) plus write (2).
        brokerController.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, queues, queues, 6));
        // Created up front so RECONSUME_LATER and thrown failures have a retry topic to be
        // redelivered through.
        brokerController.getTopicConfigManager().updateTopicConfig(new TopicConfig("%RETRY%" + consumerGroup, 1, 1, 6));
        // Pushes the new routes to the name server now instead of at the next periodic
        // registration, so clients find them at once.
        brokerController.registerBrokerAll(true, false);
        DefaultRocketMQListenerContainer container = new DefaultRocketMQListenerContainer();
        container.setNameServer(nameServer);
        container.setConsumerGroup(consumerGroup);
        container.setTopic(topic);
        container.setConsumeMode(mode);
        container.setRocketMQListener(listener);
        return container;
    }

    /**
     * Stops the broker, then the name server.
     */
    public static synchronized void shutdown() {
        brokerController.shutdown();
        namesrvController.shutdown();
        // Lets a later start build fresh servers and a fresh store directory.
        nameServer = null;
    }

    /**
     * Takes count values from the queue, failing when one takes longer than 30 seconds.
     */
    public static List<String> take(BlockingQueue<String> queue, int count) throws InterruptedException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // The 30 seconds apply to each value, not the whole list: 3 values may take up to 90
            // seconds.
            String value = queue.poll(30, TimeUnit.SECONDS);
            Assert.assertNotNull("only received " + list, value);
            list.add(value);
        }
        return list;
    }

    /**
     * A port that nothing listens on now.
     */
    public static int freePort() throws IOException {
        // Port 0 asks the OS for a free port. The socket closes before the port is returned, so
        // another process could take it before a server binds.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
