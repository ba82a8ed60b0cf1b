/* Starts a real Elasticsearch 2.4 node in-process, answering HTTP on localhost:httpPort. */
package stubs;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

public class ElasticsearchServer {

	public final Node node;

	public ElasticsearchServer(int httpPort, String folder) {
		Settings settings = Settings.settingsBuilder()
				.put("path.home", folder)
				.put("cluster.name", "stub-" + httpPort)
				.put("network.host", "127.0.0.1")
				.put("http.enabled", true)
				.put("http.port", httpPort)
				.build();
		// Local transport keeps cluster traffic inside this JVM; only HTTP is networked.
		node = NodeBuilder.nodeBuilder().local(true).settings(settings).node();
		node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
	}

	public void stop() {
		node.close();
	}

}
