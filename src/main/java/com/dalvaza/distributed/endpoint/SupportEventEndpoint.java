/*
 * Lists event types as an HTML page at actuator endpoint eventSupport. After injection, if a scan
 * package is configured, a background thread finds AbstractEvent subclasses in it. Each one is
 * instantiated through its String constructor with an empty argument. Its simple class name and
 * eventMemo text are then appended to the shared list, which invoke renders as one heading pair
 * per event.
 */
package com.dalvaza.distributed.endpoint;

import com.dalvaza.distributed.endpoint.bean.EventInfoBean;
import com.dalvaza.distributed.event.config.EventConfigBean;
import com.dalvaza.distributed.util.ClassUtil;
import com.izhaowo.code.base.event.AbstractEvent;
import com.izhaowo.code.base.utils.AssertUtil;
import com.izhaowo.code.base.utils.StringUtil;
import com.izhaowo.code.base.view.ResultHtml;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.actuate.endpoint.AbstractEndpoint;

public class SupportEventEndpoint extends AbstractEndpoint<ResultHtml> implements InitializingBean {

	@Autowired
	private EventConfigBean eventConfigBean;
	
	public static final String ENDPOINT_NAME = "eventSupport";

	public SupportEventEndpoint() {
		super(ENDPOINT_NAME);
	}
	// 扫描线程写入时端点可同时读取
	private List<EventInfoBean> list=new CopyOnWriteArrayList<EventInfoBean>();

	@Override
	public ResultHtml invoke() {
		if(AssertUtil.isNull(list)){
			return new ResultHtml("<html><body><h3>未配置事件</h3></body></html>");
		}
		// Requests that arrive while the scan thread is running show only the events found so far.
		return new ResultHtml("<html><body>"+showEvent(list)+"</body></html>");
	}

	private String showEvent(List<EventInfoBean> list) {
		StringBuilder sb=new StringBuilder();
		for(EventInfoBean bean : list){
			sb.append("<h3>"+bean.getName() + "</h3>");
			sb.append("<h4>"+bean.getMemo()+ "</h4>");
			sb.append("<hr />");
		}
		return sb.toString();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if(!StringUtil.stringIsEmpty(eventConfigBean.getScanPackage())){
			
			// The scan runs off the startup thread, so bean initialization does not wait for it.
			new Thread(() -> {
				Set<Class<?>> clazzs = ClassUtil.getClasses(eventConfigBean.getScanPackage());
				if (!clazzs.isEmpty()) {
					for (Class<?> clazz : clazzs) {
						if (AbstractEvent.class.isAssignableFrom(clazz)) {
							try {
								Class<?> c = Class.forName(clazz.getName());
								// Classes that are abstract, or that lack a public constructor
								// taking one String, throw here; the error is printed and the
								// class is skipped.
								Constructor<?> constructor = c.getConstructor(String.class);
								AbstractEvent event=(AbstractEvent) constructor.newInstance("");
								EventInfoBean bean=new EventInfoBean();
								 bean.setMemo(event.eventMemo());
								 bean.setName(clazz.getSimpleName());
								list.add(bean);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
	
				}
			}).start();
		}
	}
}
