/*
 * Stand-in for the maker's case service: GET /v1/queryWeddingCaseDisplayById?caseId=... answers a
 * ResultBean whose rdata is built from the caseId; without a caseId the rcode is 1.
 */
package stubs;

import com.alibaba.fastjson.JSON;
import com.izhaowo.code.base.view.ResultBean;
import com.izhaowo.code.base.view.ResultState;

import java.util.LinkedHashMap;
import java.util.Map;

public class CaseServiceStub extends StubHttp {

	public CaseServiceStub(int port) throws Exception {
		super(port);
		server.createContext("/v1/queryWeddingCaseDisplayById", ex -> {
			String caseId = query(ex).get("caseId");
			ResultBean bean = new ResultBean();
			if (caseId == null || caseId.isEmpty()) {
				bean.setRcode(1);
				bean.setRdata("caseId required");
			} else {
				Map<String, Object> display = new LinkedHashMap<>();
				display.put("caseId", caseId);
				display.put("title", "case " + caseId);
				bean.setRcode(ResultState.SUCCESS.getRcode());
				bean.setRdata(display);
			}
			replyJson(ex, JSON.toJSONString(bean));
		});
	}

}
