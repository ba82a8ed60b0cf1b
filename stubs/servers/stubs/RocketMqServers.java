/*
 * Starts a RocketMQ name server and broker in-process (the real ones from rocketmq-namesrv and
 * rocketmq-broker), with common_event_topic created on the broker. The broker also listens on
 * brokerPort - 2 and brokerPort + 1.
 */
package stubs;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.TopicConfig;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;

public class RocketMqServers {

	public final NamesrvController namesrv;
	public final BrokerController broker;
	public final String namesrvAddr;

	public RocketMqServers(int namesrvPort, int brokerPort, String folder) throws Exception {
		System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
		namesrvAddr = "127.0.0.1:" + namesrvPort;
		NamesrvConfig namesrvConfig = new NamesrvConfig();
		namesrvConfig.setKvConfigPath(folder + "/kvConfig.json");
		namesrvConfig.setConfigStorePath(folder + "/namesrv.properties");
		NettyServerConfig namesrvNetty = new NettyServerConfig();
		namesrvNetty.setListenPort(namesrvPort);
		namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
		namesrv.initialize();
		namesrv.start();

		BrokerConfig brokerConfig = new BrokerConfig();
		brokerConfig.setBrokerName("stub-broker");
		brokerConfig.setBrokerIP1("127.0.0.1");
		brokerConfig.setNamesrvAddr(namesrvAddr);
		NettyServerConfig brokerNetty = new NettyServerConfig();
		brokerNetty.setListenPort(brokerPort);
		MessageStoreConfig store = new MessageStoreConfig();
		store.setStorePathRootDir(folder + "/store");
		store.setStorePathCommitLog(folder + "/store/commitlog");
		// Each commit-log file is 64 MB here, against RocketMQ's default of 1 GB per file.
		store.setMappedFileSizeCommitLog(64 * 1024 * 1024);
		store.setHaListenPort(brokerPort + 1);
		broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), store);
		broker.initialize();
		// The topic gets 4 read and 4 write queues; permission 6 is PermName's read flag (4) plus
		// write flag (2).
		broker.getTopicConfigManager().updateTopicConfig(new TopicConfig("common_event_topic", 4, 4, 6));
		broker.start();
	}

	public void stop() {
		broker.shutdown();
		namesrv.shutdown();
	}

}
