/*
 * Starts a full service named demo on a random port and checks the base setup from outside. It
 * covers the service API listing, Feign clients decoding results through Ribbon, a load-balanced
 * RestTemplate, RestTemplatePlus, the Tomcat connector settings and the health indicators. A stub
 * case service starts once before the Spring context. The demo service id points back at this same
 * server, so calls to it reach CaseController.
 */
package com.dalvaza.distributed.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvaza.distributed.health.IgnoreDBHealthIndicator;
import com.dalvaza.distributed.health.IgnoreRedisHealthIndicator;
import com.dalvaza.distributed.web.RestTemplatePlus;
import com.izhaowo.code.base.view.ResultBean;
import com.izhaowo.code.base.view.ResultState;
import com.izhaowo.code.spring.plus.base.web.BaseController;
import com.izhaowo.code.spring.plus.interceptor.account.LoginRequired;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.catalina.connector.Connector;
import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.http11.Http11AprProtocol;
import org.apache.coyote.http11.Http11NioProtocol;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.embedded.EmbeddedWebApplicationContext;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainer;
import org.springframework.boot.context.embedded.tomcat.TomcatEmbeddedServletContainerFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import stubs.CaseServiceStub;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ServiceBaseTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.application.name=demo", "management.security.enabled=false",
		"case-service.ribbon.listOfServers=localhost:${case.port}", "demo.ribbon.listOfServers=localhost:${local.server.port}" })
public class ServiceBaseTest {

	private static CaseServiceStub caseService;

	@Autowired
	private TestRestTemplate http;

	@Autowired
	private RestTemplate restTemplate;

	@Autowired
	private CaseClient caseClient;

	@Autowired
	private DemoClient demoClient;

	@Autowired
	private ApplicationContext context;

	@BeforeClass
	public static void startCaseService() throws Exception {
		// The stub is asked for port 0 and its actual port is read back through getPort.
		caseService = new CaseServiceStub(0);
		caseService.start();
		// Has to run before the Spring context loads, because the case-service ribbon list refers
		// to case.port.
		System.setProperty("case.port", String.valueOf(caseService.getPort()));
	}

	@AfterClass
	public static void stopCaseService() {
		// The stub is static, so it serves every test in the class and is stopped once.
		caseService.stop();
	}

	@Test
	public void serviceApiSplitsHandlersByLoginRequired() {
		JSONObject api = JSON.parseObject(http.getForObject("/serviceApi", String.class));
		assertEquals("demo", api.getString("serviceName"));
		// /case/{id}, which has no LoginRequired, lands in the login list, and /case/list, marked
		// request = false, lands in the ignore list.
		assertEquals(Arrays.asList("/case/{id}"), api.getJSONArray("loginRequestApi"));
		assertEquals(Arrays.asList("/case/list"), api.getJSONArray("loginIgnoreApi"));
	}

	@Test
	public void feignDecodesResultBeanAndGenericList() {
		ResultBean bean = caseClient.queryCase("c-1");
		assertEquals(ResultState.SUCCESS.getRcode(), bean.getRcode());
		// The untyped rdata comes back as a map and is read by key.
		assertEquals("c-1", ((Map<?, ?>) bean.getRdata()).get("caseId"));
		// For an empty caseId the call still returns normally, carrying rcode 1 from the stub.
		assertEquals(Integer.valueOf(1), caseClient.queryCase("").getRcode());

		// The generic List<CaseVO> return type is decoded element by element, through Ribbon back
		// to this server.
		List<CaseVO> list = demoClient.list();
		assertEquals(2, list.size());
		assertEquals("b", list.get(1).getName());
	}

	@Test
	public void loadBalancedRestTemplateResolvesServiceId() {
		// demo here is a service id rather than a host; the RestTemplate resolves it through the
		// demo ribbon list.
		assertEquals("a", JSON.parseArray(restTemplate.getForObject("http://demo/case/list", String.class)).getJSONObject(0).getString("name"));
	}

	@Test
	public void restTemplatePlusPrintsTheCase() {
		System.setProperty("case.service.url", "http://localhost:" + caseService.getPort());
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped to capture what main prints and restored in finally even if main
		// throws, so later tests print normally.
		System.setOut(new PrintStream(buf));
		try {
			RestTemplatePlus.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The capture must be a single JSON object; trim drops the trailing newline.
		JSONObject printed = JSON.parseObject(buf.toString().trim());
		assertEquals(0, printed.getIntValue("rcode"));
		assertEquals("f253b8f8-5256-4dfa-8958-acb3ab06ac5d", printed.getJSONObject("rdata").getString("caseId"));
	}

	@Test
	public void tomcatRunsNioWithDefaultThreads() {
		// Reaches the connector of the server this context started, through its embedded
		// container.
		Connector connector = ((TomcatEmbeddedServletContainer) ((EmbeddedWebApplicationContext) context).getEmbeddedServletContainer()).getTomcat().getConnector();
		Http11NioProtocol protocol = (Http11NioProtocol) connector.getProtocolHandler();
		// With no Tomcat settings bound, maxThreads and backlog both read 500.
		assertEquals(500, protocol.getMaxThreads());
		assertEquals(500, protocol.getBacklog());
	}

	@Test
	public void tomcatTakesMaxThreadsAndApr() {
		TomcatConfigBean bean = new TomcatConfigBean();
		bean.setMaxThreads(200);
		AbstractProtocol<?> nio = startedProtocol(bean);
		assertTrue(nio instanceof Http11NioProtocol);
		assertEquals(200, nio.getMaxThreads());
		// The backlog follows maxThreads: with 200 set, both read 200.
		assertEquals(200, ((Http11NioProtocol) nio).getBacklog());

		bean = new TomcatConfigBean();
		bean.setUseApr(true);
		AbstractProtocol<?> apr = startedProtocol(bean);
		assertTrue(apr instanceof Http11AprProtocol);
		// useApr switches only the protocol; maxThreads stays at 500.
		assertEquals(500, apr.getMaxThreads());
	}

	// Builds a factory from HighPerformanceTomcatConfig outside Spring, starts a container on a
	// free port and returns its protocol handler; finally stops the container so no port stays
	// bound.
	private AbstractProtocol<?> startedProtocol(TomcatConfigBean bean) {
		// A fresh ServerProperties carries no server settings, so only the bean shapes the result.
		TomcatEmbeddedServletContainerFactory factory = (TomcatEmbeddedServletContainerFactory) new HighPerformanceTomcatConfig().servletContainer(bean, new ServerProperties());
		factory.setPort(0);
		TomcatEmbeddedServletContainer container = (TomcatEmbeddedServletContainer) factory.getEmbeddedServletContainer();
		try {
			container.start();
			assertTrue(container.getPort() > 0);
			return (AbstractProtocol<?>) container.getTomcat().getConnector().getProtocolHandler();
		} finally {
			container.stop();
		}
	}

	@Test
	public void healthIndicatorsReportUp() {
		// Both indicators are built directly, with no database or Redis behind them, and still
		// report UP.
		assertEquals(Status.UP, new IgnoreDBHealthIndicator().health().getStatus());
		assertEquals(Status.UP, new IgnoreRedisHealthIndicator().health().getStatus());
	}

	@Configuration
	@EnableAutoConfiguration
	@EnableFeignClients(clients = { CaseClient.class, DemoClient.class })
	@Import({ BaseDistributedConfig.class, HighPerformanceTomcatConfig.class, CaseController.class })
	static class App {
	}

	// case-service resolves to the stub through its ribbon server list.
	@FeignClient("case-service")
	interface CaseClient {

		@RequestMapping("/v1/queryWeddingCaseDisplayById")
		ResultBean queryCase(@RequestParam("caseId") String caseId);
	}

	@FeignClient("demo")
	interface DemoClient {

		@RequestMapping("/case/list")
		List<CaseVO> list();
	}

	@RestController
	@RequestMapping("/case")
	public static class CaseController extends BaseController {

		@RequestMapping("/{id}")
		public CaseVO get(@PathVariable("id") String id) {
			return new CaseVO(id);
		}

		@LoginRequired(request = false)
		@RequestMapping("/list")
		public List<CaseVO> list() {
			return Arrays.asList(new CaseVO("a"), new CaseVO("b"));
		}
	}

	// Needs the no-argument constructor and setter so Feign can rebuild it from JSON.
	public static class CaseVO {

		private String name;

		public CaseVO() {
		}

		public CaseVO(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

}
