package com.dalvaza.distributed.config.dynamic;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import redis.clients.jedis.Jedis;

public class DynamicConfigTest {

	@Test
	public void mainPrintsThePolledNameAndItsChange() throws Exception {
		System.setProperty("dynamic.redis.host", "localhost");
		System.setProperty("dynamic.redis.port", "6379");
		System.setProperty("dynamic.redis.password", "");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true));
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			jedis.set("spring.application.name", "first");
			DynamicConfig.main(new String[0]);
			assertTrue(waitFor(buf, "-----vaule:first"));
			jedis.set("spring.application.name", "second");
			assertTrue(waitFor(buf, "-----vaule:second"));
		} finally {
			System.setOut(out);
		}
	}

	private boolean waitFor(ByteArrayOutputStream buf, String line) throws InterruptedException {
		for (int i = 0; i < 100 && !buf.toString().contains(line); i++) {
			Thread.sleep(100);
		}
		return buf.toString().contains(line);
	}

}
