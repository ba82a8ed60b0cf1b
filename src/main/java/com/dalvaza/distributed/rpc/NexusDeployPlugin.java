/*
 * Uploads one jar in a single PUT and throws on any non-2xx answer; build it with the artifact
 * coordinates, then call deploy.
 */
package com.dalvaza.distributed.rpc;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * 部署插件: PUTs the jar to a Maven repository (Nexus) at its standard layout path. The repository
 * comes from the setting nexus.url, credentials from nexus.username and nexus.password if set.
 */
public class NexusDeployPlugin {

	private static final String DEFAULT_URL = "http://localhost:8081/repository/maven-releases";

	private String jarPath;
	private String groupId;
	private String artifactId;
	private String version;

	public NexusDeployPlugin(String jarPath, String groupId, String artifactId, String version) {
		this.jarPath = jarPath;
		this.groupId = groupId;
		this.artifactId = artifactId;
		this.version = version;
	}

	public void deploy() throws Exception {
		// For groupId com.a, artifactId x and version 1.0 the path is the base URL followed by
		// /com/a/x/1.0/x-1.0.jar; a base ending in a slash yields a double slash.
		String url = System.getProperty("nexus.url", DEFAULT_URL) + "/" + groupId.replace('.', '/') + "/" + artifactId + "/"
				+ version + "/" + artifactId + "-" + version + ".jar";
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("PUT");
		conn.setDoOutput(true);
		String user = System.getProperty("nexus.username");
		if (user != null) {
			// A username without nexus.password sends an empty password.
			String auth = user + ":" + System.getProperty("nexus.password", "");
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		}
		// The whole file streams into the request body, and the stream is closed before the
		// response code is read.
		try (OutputStream out = conn.getOutputStream()) {
			Files.copy(Paths.get(jarPath), out);
		}
		int code = conn.getResponseCode();
		// Integer division keeps the hundreds digit, so 200 to 299 pass while 301 or 401 throw.
		if (code / 100 != 2) {
			throw new RuntimeException("部署失败 " + code + " " + url);
		}
		System.out.println("部署完成 " + url);
	}

}
