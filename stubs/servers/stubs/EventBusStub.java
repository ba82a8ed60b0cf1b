/*
 * Stand-in for the maker's event bus. POST /v1/subscribeEvent keeps each subscription (eventName,
 * serviceName, notifyEndpoint, transaction); POST /v1/publishEvent calls every subscriber of the
 * event at <service address>/<notifyEndpoint>?event=...&targetId=... Both check sysSecret, the
 * upper-case MD5 of the secret. A service's address is set with setServiceAddress, or by the
 * launcher from the system property eventbus.services (name=url,name=url).
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.izhaowo.code.base.view.ResultBean;
import com.izhaowo.code.base.view.ResultState;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.codec.digest.DigestUtils;

public class EventBusStub extends StubHttp {

	private final String secretMd5;
	private final Map<String, String> serviceAddress = new ConcurrentHashMap<>();
	public final List<JSONObject> subscriptions = new CopyOnWriteArrayList<>();

	public EventBusStub(int port, String secret) throws Exception {
		super(port);
		secretMd5 = DigestUtils.md5Hex(secret.getBytes(StandardCharsets.UTF_8)).toUpperCase();
		server.createContext("/v1/subscribeEvent", ex -> {
			List<JSONObject> list = JSON.parseArray(new String(body(ex), StandardCharsets.UTF_8), JSONObject.class);
			boolean ok = list.stream().allMatch(s -> secretMd5.equals(s.getString("sysSecret")));
			if (ok) {
				subscriptions.addAll(list);
			}
			replyJson(ex, result(ok, ok));
		});
		server.createContext("/v1/publishEvent", ex -> {
			JSONObject event = JSON.parseObject(new String(body(ex), StandardCharsets.UTF_8));
			boolean ok = secretMd5.equals(event.getString("sysSecret"));
			if (ok) {
				publish(event.getString("eventName"), event.getString("eventTargetId"));
			}
			replyJson(ex, result(ok, ok));
		});
	}

	public void setServiceAddress(String serviceName, String url) {
		serviceAddress.put(serviceName, url);
	}

	private void publish(String eventName, String targetId) throws IOException {
		for (JSONObject s : subscriptions) {
			String address = serviceAddress.get(s.getString("serviceName"));
			if (!eventName.equals(s.getString("eventName")) || address == null) {
				continue;
			}
			String url = address + "/" + s.getString("notifyEndpoint") + "?event=" + URLEncoder.encode(eventName, "UTF-8")
					+ "&targetId=" + URLEncoder.encode(targetId, "UTF-8");
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			System.out.println("[event bus] " + url + " -> " + conn.getResponseCode());
			conn.disconnect();
		}
	}

	private static String result(boolean ok, Object data) {
		ResultBean bean = new ResultBean();
		bean.setRcode(ok ? ResultState.SUCCESS.getRcode() : 1);
		bean.setRdata(data);
		return JSON.toJSONString(bean);
	}

}
