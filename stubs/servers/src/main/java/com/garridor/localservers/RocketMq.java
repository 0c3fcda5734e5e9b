// Stand-in for the RocketMQ 4.x cluster: a real RocketMQ 4.9 name server and broker run in-process
// on 127.0.0.1, with the topics of the classpath file mq/topics.txt created up front.
package com.garridor.localservers;

import java.nio.file.Path;
import java.util.List;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.logging.InternalLoggerFactory;
import org.apache.rocketmq.logging.inner.Level;
import org.apache.rocketmq.logging.inner.Logger;
import org.apache.rocketmq.logging.inner.LoggingBuilder;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

public class RocketMq {
    private static final int QUEUES = 4;

    public static void start(Path dir, int namesrvPort, int brokerPort) throws Exception {
        // Without the version the broker's first registration carries no topics.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        // The servers log errors to the console only.
        InternalLoggerFactory.setCurrentLoggerType(InternalLoggerFactory.LOGGER_INNER);
        Logger.getRootLogger().setLevel(Level.ERROR);
        Logger.getRootLogger().addAppender(LoggingBuilder.newAppenderBuilder()
                .withConsoleAppender(LoggingBuilder.SYSTEM_ERR).withLayout(LoggingBuilder.newLayoutBuilder().withDefaultLayout().build()).build());

        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(dir.resolve("namesrv/kvConfig.json").toString());
        namesrvConfig.setConfigStorePath(dir.resolve("namesrv/namesrv.properties").toString());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(namesrvPort);
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        if (!namesrv.initialize()) {
            throw new IllegalStateException("RocketMQ name server did not initialize");
        }
        namesrv.start();

        String namesrvAddr = "127.0.0.1:" + namesrvPort;
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setBrokerIP2("127.0.0.1");
        brokerConfig.setNamesrvAddr(namesrvAddr);
        brokerConfig.setAutoCreateTopicEnable(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(brokerPort);
        MessageStoreConfig store = new MessageStoreConfig();
        store.setStorePathRootDir(dir.resolve("store").toString());
        store.setStorePathCommitLog(dir.resolve("store/commitlog").toString());
        store.setHaListenPort(brokerPort + 1);
        // These store files are much smaller than RocketMQ's defaults. Each commit log file is 16
        // MiB instead of 1 GiB. A consume queue file holds 10,000 entries of 20 bytes instead of
        // 300,000. The index uses 10,000 hash slots and 40,000 entries instead of 5,000,000 and
        // 20,000,000.
        store.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        store.setMappedFileSizeConsumeQueue(10_000 * 20);
        store.setMaxHashSlotNum(10_000);
        store.setMaxIndexNum(40_000);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
        if (!broker.initialize()) {
            throw new IllegalStateException("RocketMQ broker did not initialize");
        }
        broker.start();

        List<String> topics = LocalServers.lines("mq/topics.txt");
        for (String topic : topics) {
            broker.getTopicConfigManager().updateTopicConfig(new TopicConfig(topic, QUEUES, QUEUES, 6));
        }
        broker.registerBrokerAll(true, false, true);
        for (String topic : topics) {
            for (int i = 0; namesrv.getRouteInfoManager().pickupTopicRouteData(topic) == null; i++) {
                if (i == 100) {
                    throw new IllegalStateException("RocketMQ name server has no route for " + topic);
                }
                Thread.sleep(100);
            }
        }
    }
}
