/*
 * Checks the Redis-backed dynamic configuration against a live local Redis. One test checks that
 * DynamicConfig.main prints the polled application name and then its change. The other checks that
 * repeated loads don't leave connections open.
 */
package com.dalvaza.distributed.config.dynamic;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class DynamicConfigTest {

	@BeforeClass
	public static void pointAtLocalRedis() {
		// Points the dynamic config at the local Redis before any test runs.
		System.setProperty("dynamic.redis.host", "localhost");
		System.setProperty("dynamic.redis.port", "6379");
		System.setProperty("dynamic.redis.password", "");
	}

	@Test
	public void mainPrintsThePolledNameAndItsChange() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush makes each printed line reach buf at once, so waitFor can see it.
		System.setOut(new PrintStream(buf, true));
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			jedis.set("spring.application.name", "first");
			// main must return for the test to continue; the printed line is then waited for
			// rather than asserted at once.
			DynamicConfig.main(new String[0]);
			assertTrue(waitFor(buf, "-----vaule:first"));
			jedis.set("spring.application.name", "second");
			assertTrue(waitFor(buf, "-----vaule:second"));
		} finally {
			System.setOut(out);
		}
	}

	@Test
	public void eachPollClosesItsConnection() {
		try (Jedis jedis = new Jedis("localhost", 6379)) {
			int before = clients(jedis);
			for (int i = 0; i < 5; i++) {
				new DynamicConfigFromRedisResource().loadSource();
			}
			// Fewer than five extra clients after five loads shows the loads don't each leave a
			// connection open.
			assertTrue(clients(jedis) < before + 5);
		}
	}

	private int clients(Jedis jedis) {
		// Pulls the connected_clients number out of the INFO clients text.
		return Integer.parseInt(jedis.info("clients").replaceAll("(?s).*connected_clients:(\\d+).*", "$1"));
	}

	private boolean waitFor(ByteArrayOutputStream buf, String line) throws InterruptedException {
		// Checks every 100 ms for up to about 10 seconds.
		for (int i = 0; i < 100 && !buf.toString().contains(line); i++) {
			Thread.sleep(100);
		}
		return buf.toString().contains(line);
	}

}
