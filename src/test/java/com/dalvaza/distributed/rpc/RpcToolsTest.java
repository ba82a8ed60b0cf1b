/*
 * Lays out a temporary service project with the sample package's compiled classes and sources,
 * starts a Nexus repository (NexusStub) on a free port, and runs RpcTools.doWork against them. The
 * tool is steered by the user.dir and nexus.url system properties. The test then opens the single
 * deployed jar and checks its manifest mark, the packed class and source entries, and the Feign
 * client source generated from SampleController.
 */
package com.dalvaza.distributed.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.junit.Test;

import stubs.NexusStub;

public class RpcToolsTest {

	private static final String SAMPLE = "com/dalvaza/distributed/rpc/sample";

	@Test
	public void doWorkPacksAndDeploysFeignClients() throws Exception {
		Path project = Files.createTempDirectory("service");
		// Classes go under target/classes and sources under src/main/java, the project layout the
		// tool reads from user.dir.
		copy(Paths.get("target/test-classes", SAMPLE), project.resolve("target/classes").resolve(SAMPLE));
		copy(Paths.get("src/test/java", SAMPLE), project.resolve("src/main/java").resolve(SAMPLE));
		Path repository = Files.createTempDirectory("nexus");
		NexusStub nexus = new NexusStub(0, repository);
		nexus.start();
		System.setProperty("user.dir", project.toString());
		System.setProperty("nexus.url", "http://localhost:" + nexus.getPort() + "/repository/releases");
		try {
			RpcTools.doWork("demo", "com.dalvaza.distributed.rpc.sample", "com.demo", "demo-rpc");
		} finally {
			// Stopped in finally, so the port is released even if doWork throws.
			nexus.stop();
		}

		// Group com.demo becomes the path com/demo, and one version directory must exist under the
		// artifact.
		File[] versions = repository.resolve("repository/releases/com/demo/demo-rpc").toFile().listFiles();
		assertEquals(1, versions.length);
		// The jar is named artifact-version.jar inside its version directory.
		try (JarFile jar = new JarFile(new File(versions[0], "demo-rpc-" + versions[0].getName() + ".jar"))) {
			assertEquals("YES", jar.getManifest().getMainAttributes().getValue(PackageClassAndSorceJava.IS_RPC_JAR));
			// The VO sources are packed, as are classes its fields reach, the nested Part and the
			// @RpcPacking class.
			for (String entry : new String[] { "SampleControllerService.class", "SampleVO.class", "SampleVO.java", "SampleDetail.class", "SampleDetail$Part.class", "SampleCode.class" }) {
				assertNotNull(entry, jar.getEntry(SAMPLE + "/" + entry));
			}
			// The \A delimiter makes next() return the whole entry as one string.
			String source = new Scanner(jar.getInputStream(jar.getEntry(SAMPLE + "/SampleControllerService.java")), "UTF-8").useDelimiter("\\A").next();
			assertTrue(source.contains("@FeignClient(value=\"demo\")"));
			// A @RequestParam becomes required=true, and the client mapping is the class path
			// joined with the method path.
			assertTrue(source.contains("@RequestMapping(value=\"/sample/get\")\n\tpublic SampleVO get(@RequestParam( value=\"id\", required=true ) String id);"));
			assertTrue(source.contains("public List<SampleVO> list(@PathVariable( value=\"type\", required=true ) String type,@RequestHeader( value=\"token\", required=true ) String token);"));
			assertTrue(source.contains("public boolean save(@RequestBody SampleVO vo);"));
			// A parameter with no annotation is written with a leading space and nothing before
			// its type.
			assertTrue(source.contains("public Map<String, List<SampleVO>> group( SampleVO filter);"));
			// Methods marked @IgnoreRpcPacking or @MQNotify are left out of the client.
			assertFalse(source.contains("hidden") || source.contains("notifyChange"));
		}
	}

	/**
	 * Copies only the files directly in from, not subdirectories; Files.copy throws if a target
	 * file already exists.
	 */
	private static void copy(Path from, Path to) throws Exception {
		Files.createDirectories(to);
		try (Stream<Path> files = Files.list(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, to.resolve(file.getFileName()));
			}
		}
	}

}
