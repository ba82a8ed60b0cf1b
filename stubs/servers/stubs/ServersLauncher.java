/*
 * Starts every server the example needs on this machine, until stopped: ZooKeeper (curator-test)
 * on 2181, the case service stand-in on 60015, the event bus stand-in on 7070, the Nexus stand-in
 * on 8081, a RocketMQ name server on 9876 and broker on 10911, Elasticsearch on 9200. Their data
 * goes under target/servers. Redis comes from Debian's redis-server.
 */
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.curator.test.TestingServer;

public class ServersLauncher {

	public static void main(String[] args) throws Exception {
		Path folder = Files.createDirectories(Paths.get("target", "servers").toAbsolutePath());
		new TestingServer(2181, folder.resolve("zookeeper").toFile(), true);
		new CaseServiceStub(60015).start();
		EventBusStub bus = new EventBusStub(7070, System.getProperty("eventbus.secret", "YOUR_SYS_SECRET"));
		for (String service : System.getProperty("eventbus.services", "example=http://localhost:8080").split(",")) {
			String[] nameUrl = service.split("=", 2);
			bus.setServiceAddress(nameUrl[0], nameUrl[1]);
		}
		bus.start();
		new NexusStub(8081, Files.createDirectories(folder.resolve("nexus"))).start();
		new RocketMqServers(9876, 10911, folder.resolve("rocketmq").toString());
		new ElasticsearchServer(9200, folder.resolve("elasticsearch").toString());
		System.out.println("[servers started]");
		Thread.currentThread().join();
	}

}
