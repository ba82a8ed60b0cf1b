/*
 * Stand-in for the maker's Nexus repository: stores what is PUT under its path in a folder and
 * serves it back on GET.
 */
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;

public class NexusStub extends StubHttp {

	public NexusStub(int port, Path folder) throws Exception {
		super(port);
		server.createContext("/", ex -> {
			Path file = folder.resolve(ex.getRequestURI().getPath().substring(1));
			if ("PUT".equals(ex.getRequestMethod())) {
				Files.createDirectories(file.getParent());
				Files.write(file, body(ex));
				reply(ex, 201, new byte[0], "text/plain");
			} else if (Files.isRegularFile(file)) {
				reply(ex, 200, Files.readAllBytes(file), "application/octet-stream");
			} else {
				reply(ex, 404, new byte[0], "text/plain");
			}
		});
	}

}
