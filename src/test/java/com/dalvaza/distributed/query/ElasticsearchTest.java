/*
 * Starts an embedded Elasticsearch on a free port, then boots the app with the aggregate config
 * and a sync job named "users". The job builds a users table, creates the index and its mapping
 * from User, and indexes three rows. sync() runs the job once through the /syncdata endpoint,
 * waits for the last document and refreshes the index, and every test calls it first. The tests
 * check the sync endpoint, DocExist, the annotation-driven mapping, and a query builder generated
 * from User, compiled and loaded at run time. The rows are u1 (age 20, created 2017, tags a b), u2
 * (30, 2018, b c) and u3 (40, 2019, c).
 */
package com.dalvaza.distributed.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvaza.distributed.query.bean.AggregateField;
import com.dalvaza.distributed.query.bean.AggregateField.IndexType;
import com.dalvaza.distributed.query.bean.JobableAggregateSyncService;
import com.dalvaza.distributed.query.config.AggregateForESConfig;
import com.dalvaza.distributed.query.es.AbstractESQueryBuilder;
import com.dalvaza.distributed.query.es.DocExist;
import com.dalvaza.distributed.query.es.MappingBuilder;
import com.dalvaza.distributed.query.tools.AggregateDataForESQueryBuilderTools;

import io.searchbox.client.JestClient;
import io.searchbox.client.JestResult;
import io.searchbox.core.Index;
import io.searchbox.core.Search;
import io.searchbox.indices.CreateIndex;
import io.searchbox.indices.Refresh;
import io.searchbox.indices.mapping.GetMapping;
import io.searchbox.indices.mapping.PutMapping;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit4.SpringRunner;

import stubs.ElasticsearchServer;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ElasticsearchTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"management.security.enabled=false", "izhaowoes.host=http://localhost:${es.port}" })
public class ElasticsearchTest {

	private static ElasticsearchServer es;

	@Autowired
	private JestClient jest;

	@Autowired
	private TestRestTemplate http;

	@BeforeClass
	public static void startElasticsearch() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		es = new ElasticsearchServer(port, Files.createTempDirectory("es").toString());
		// Set before the context starts, so izhaowoes.host resolves to this port.
		System.setProperty("es.port", String.valueOf(port));
	}

	@AfterClass
	public static void stopElasticsearch() {
		es.stop();
	}

	// Static because JUnit makes a new instance per test, and the job must not run twice, since
	// its create table would then fail.
	private static boolean synced;

	private void sync() throws Exception {
		if (!synced) {
			// A name with no job behind it still answers "ok".
			assertEquals("ok", http.getForObject("/syncdata/nothing", String.class));
			assertEquals("ok", http.getForObject("/syncdata/users", String.class));
			// The job runs in the background, so this polls up to 100 times, 100 ms apart, for u3,
			// the last row indexed.
			for (int i = 0; i < 100 && !jest.execute(new DocExist.Builder("users", "u3").build()).isSucceeded(); i++) {
				Thread.sleep(100);
			}
			// The refresh makes the newly indexed documents visible to search.
			jest.execute(new Refresh.Builder().addIndex("users").build());
			synced = true;
		}
	}

	@Test
	public void syncdataRunsTheNamedJobInTheBackground() throws Exception {
		sync();
		// A builder with no conditions added matches all three documents.
		assertEquals(3, ids(new AbstractESQueryBuilder(0, 10) {
		}.build()).size());
	}

	@Test
	public void docExistAnswersForStoredAndMissingIds() throws Exception {
		sync();
		assertTrue(jest.execute(new DocExist.Builder("users", "u1").build()).isSucceeded());
		JestResult missing = jest.execute(new DocExist.Builder("users", "u9").build());
		assertFalse(missing.isSucceeded());
		// A missing id answers 404 and counts as not succeeded.
		assertEquals(404, missing.getResponseCode());
	}

	@Test
	public void mappingTakesIndexAndAnalyzerFromTheAnnotation() throws Exception {
		sync();
		JSONObject mapping = JSON.parseObject(jest.execute(new GetMapping.Builder().addIndex("users").build()).getJsonString())
				.getJSONObject("users").getJSONObject("mappings").getJSONObject("user").getJSONObject("properties");
		// An unannotated String field gets not_analyzed, the annotated title gets its whitespace
		// analyzer, and int maps to integer.
		assertEquals("not_analyzed", mapping.getJSONObject("id").getString("index"));
		assertEquals("whitespace", mapping.getJSONObject("title").getString("analyzer"));
		assertEquals("integer", mapping.getJSONObject("age").getString("type"));
	}

	@Test
	public void generatedQueryBuilderCompilesAndItsQueriesRun() throws Exception {
		sync();
		Path out = Files.createTempDirectory("gen");
		// Writes target/UserQueryBuilder.java in package gen.
		new AggregateDataForESQueryBuilderTools().build(User.class, "gen");
		File source = new File("target", "UserQueryBuilder.java");
		String code = new String(Files.readAllBytes(source.toPath()), "UTF-8");
		// No methods are made for hidden (index no) or for title's exact match, since title is
		// analyzed.
		assertFalse(code.contains("hiddenEq") || code.contains("titleEq"));
		// Compiles with the test classpath into a temp directory; 0 means success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d", out.toString(), source.getPath()));
		// The parent is the test's loader, so the generated class shares AbstractESQueryBuilder
		// with the cast in query().
		Class<?> builder = new URLClassLoader(new java.net.URL[] { out.toUri().toURL() }, getClass().getClassLoader()).loadClass("gen.UserQueryBuilder");

		assertEquals(Arrays.asList("u1"), ids(query(builder, false, "idEq", "u1")));
		assertEquals(2, ids(query(builder, false, "idIn", Arrays.asList("u1", "u2"))).size());
		// Not u1, sorted by id ascending, gives u2 then u3.
		assertEquals(Arrays.asList("u2", "u3"), ids(query(builder, false, "idNotEq", "u1", "idSort", "asc")));
		// Every id matches u*, and age descending orders them 40, 30, 20.
		assertEquals(Arrays.asList("u3", "u2", "u1"), ids(query(builder, false, "idLike", "u*", 1, "ageSort", "DESC")));
		// In a scored request, the u3 condition given 5 ranks above u1 given 1; both lie in 20..40
		// inclusive (bounds passed high first), and u2 matches neither like.
		assertEquals(Arrays.asList("u3", "u1"), ids(query(builder, true, "idLike", "u1", 1, "idLike", "u3", 5, "ageBetweenWithBorder", 40, 20, true)));
		// Without borders only age 30 lies strictly between 20 and 40.
		assertEquals(Arrays.asList("u2"), ids(query(builder, false, "ageBetweenWithBorder", 40, 20, false)));
		// Strictly above 30 leaves only u3 at 40.
		assertEquals(Arrays.asList("u3"), ids(query(builder, false, "ageGreaterThanWithBorder", 30, false)));
		// Only u1 is created before the given instant, with the border included.
		assertEquals(Arrays.asList("u1"), ids(query(builder, false, "createdLessThanWithBorder", new Date(1500000000000L), true)));
		// Any of a or c matches all three: u1 has a, u2 and u3 have c.
		assertEquals(3, ids(query(builder, false, "tagsIn", Arrays.asList("a", "c"))).size());
		// Both b and c together appear only on u2.
		assertEquals(Arrays.asList("u2"), ids(query(builder, false, "tagsAllIn", Arrays.asList("b", "c"))));
		// A quote and backslash in the value must be escaped for the query to be valid JSON; it
		// then matches nothing.
		assertEquals(0, ids(query(builder, false, "idEq", "a\"b\\")).size());
	}

	// calls is a flat list of a method name followed by as many arguments as that method takes.
	// For example, with "idLike","u*",1,"ageSort","DESC", idLike takes two arguments, so i skips
	// u* and 1 and lands on ageSort. Only the first public method with a name is used, so
	// overloads are not told apart.
	private String query(Class<?> builderClass, boolean scored, Object... calls) throws Exception {
		AbstractESQueryBuilder builder = (AbstractESQueryBuilder) builderClass.newInstance();
		builder.setScoreRequest(scored);
		for (int i = 0; i < calls.length; i++) {
			String name = (String) calls[i];
			java.lang.reflect.Method method = Arrays.stream(builderClass.getMethods()).filter(m -> m.getName().equals(name)).findFirst().get();
			Object[] args = Arrays.copyOfRange(calls, i + 1, i + 1 + method.getParameterCount());
			method.invoke(builder, args);
			i += method.getParameterCount();
		}
		return builder.build();
	}

	private List<Object> ids(String query) throws Exception {
		// Parsing first fails the test on malformed JSON before the search is sent.
		JSON.parseObject(query);
		JestResult result = jest.execute(new Search.Builder(query).addIndex("users").build());
		// The search error message becomes the assertion message.
		assertTrue(result.getErrorMessage(), result.isSucceeded());
		return JSON.parseObject(result.getJsonString()).getJSONObject("hits").getJSONArray("hits").stream()
				.map(hit -> ((JSONObject) hit).getString("_id")).collect(java.util.stream.Collectors.toList());
	}

	@Configuration
	@EnableAutoConfiguration
	@Import({ AggregateForESConfig.class, UserSyncJob.class })
	static class App {
	}

	public static class UserSyncJob implements JobableAggregateSyncService {

		@Autowired
		private JdbcTemplate jdbcTemplate;

		@Autowired
		private JestClient jestClient;

		@Override
		public String jobCallEndpointName() {
			// Matches the path segment in /syncdata/users.
			return "users";
		}

		@Override
		public void doJobSync() {
			try {
				// Runs against the auto-configured JdbcTemplate's DataSource.
				jdbcTemplate.execute("create table users(id varchar(8), title varchar(32), age int, created timestamp, tags varchar(32))");
				jdbcTemplate.update("insert into users values ('u1', 'red apple', 20, '2017-01-01 00:00:00', 'a b'),"
						+ " ('u2', 'green red pear', 30, '2018-01-01 00:00:00', 'b c'), ('u3', 'cherry', 40, '2019-01-01 00:00:00', 'c')");
				jestClient.execute(new CreateIndex.Builder("users").build());
				jestClient.execute(new PutMapping.Builder("users", "user", MappingBuilder.createMapping("user", User.class)).build());
				for (Map<String, Object> row : jdbcTemplate.queryForList("select * from users")) {
					Map<String, Object> doc = new HashMap<>();
					// Column labels are lowercased so document keys match User's field names
					// whatever case the database returns.
					row.forEach((column, value) -> doc.put(column.toLowerCase(), value));
					// The space-separated tags become a list, giving tagsIn and tagsAllIn an array
					// field to match.
					doc.put("tags", Arrays.asList(((String) doc.get("tags")).split(" ")));
					// The row id is the document id, which DocExist looks up.
					jestClient.execute(new Index.Builder(doc).index("users").type("user").id((String) doc.get("id")).build());
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	// Never instantiated; only its fields and annotations drive the mapping and the generated
	// builder.
	public static class User {
		private String id;
		@AggregateField(index = IndexType.analyzed, analyzer = "whitespace")
		private String title;
		private int age;
		private Date created;
		private List<String> tags;
		@AggregateField(index = IndexType.no)
		private int hidden;
	}

}
