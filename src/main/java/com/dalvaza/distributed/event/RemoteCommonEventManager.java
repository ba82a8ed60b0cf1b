/*
 * Publishes events to a RocketMQ topic as JSON packages holding the event's class name and target
 * id, and delivers received events to bean methods marked with OnEvent. The producer starts when
 * the bean is initialised. When the application runs, the manager scans every bean for handler
 * methods, caching them by event class name and collecting their tags, and only then starts a
 * consumer that subscribes to those tags. Each consumed message is turned back into an event
 * object through its String constructor and passed to every cached handler for that class.
 */
package com.dalvaza.distributed.event;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.dalvaza.distributed.event.bean.EventPackage;
import com.dalvaza.distributed.event.bind.EventMethodCache;
import com.dalvaza.distributed.event.bind.OnEvent;
import com.dalvaza.distributed.event.config.CommonEventConfigBean;
import com.dalvaza.distributed.util.SpringTargetObjUtil;
import com.izhaowo.code.base.event.AbstractEvent;
import com.izhaowo.code.base.event.EventRegisterAble;
import com.izhaowo.code.base.utils.AssertUtil;
import com.izhaowo.code.base.utils.StringUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.MessageSelector;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class RemoteCommonEventManager implements ApplicationContextAware,ApplicationRunner,EventRegisterAble,EventRegister {
	private static Logger logger=Logger.getLogger(RemoteCommonEventManager.class);
	private static final String GROUP_CONSUMER_HEADER="GROUP_CONSUMER_";
	private static final String GROUP_PRODUCER_HEADER="GROUP_PRODUCER_";
    private static final String TOPIC="common_event_topic";
	/**
	 * Static, so every instance of this class in the JVM adds to and reads from one tag set.
	 */
	private static final Set<String> TAG_SET=new HashSet<>();
	public static final String DEFAULT_CHARSET="UTF-8";
	@Value("${spring.application.name}")
	private String serviceName;
	private CommonEventConfigBean commonEventConfigBean;
	private ApplicationContext context;
	/**
	 * Maps a fully qualified event class name to all of its handlers, so several methods can
	 * receive the same event.
	 */
	private final ArrayListMultimap<String, EventMethodCache> call = ArrayListMultimap.create();	
	private DefaultMQProducer producer;		
	public RemoteCommonEventManager(CommonEventConfigBean commonEventConfigBean){
		this.commonEventConfigBean=commonEventConfigBean;
	}
	
	@Override
	public void registerEvent(AbstractEvent event) {
		EventPackage eventPackage=new EventPackage();
		eventPackage.setAttach(event.getTargetId());
		eventPackage.setName(event.getClass().getName());
        // The tag is the simple class name while the body carries the full name, e.g.
        // com.x.OrderPaid is tagged OrderPaid. Only the target id travels, so other event fields
        // are not sent.
        Message msg=new Message(TOPIC,event.getClass().getSimpleName(),StringUtil.stringToBytes(JSON.toJSONString(eventPackage)));
		try {
	        // Any send failure, including one caused by a producer that never started, is only
	        // printed, and the caller gets no error.
	        SendResult sr=producer.send(msg);
            logger.info("#event send:"+sr.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.context=applicationContext;
	}

	@Override
	public void run(ApplicationArguments args) throws Exception {
		// Handlers must be scanned first because the consumer builds its tag filter from TAG_SET
		// when it subscribes.
		registerSelfListen();
		startEventConsumer();
	}
	
	private boolean check(Method method){
		// Only void methods with exactly one parameter are accepted; any other annotated method is
		// logged and skipped.
		if(!method.getReturnType().equals(void.class)||method.getParameterCount()!=1){
			logger.info("[注册事件方法只能有一个参数返回值为void]-["+method.getName()+" 不满足]");
			return false;
		}
		return true;
	}
	
	private void registerSelfListen(){
		String[] beans=context.getBeanDefinitionNames();
		for (String bean : beans) {
			try {
				Object objAop=context.getBean(bean);
				// The annotation is read from the unwrapped target class rather than the Spring
				// proxy.
				Object objOriginal = SpringTargetObjUtil.getTargetObj(objAop);
				Class<?> clazz=objOriginal.getClass();
				// getMethods covers only public methods, including inherited ones.
				Method[] methods=clazz.getMethods();
				for (Method method : methods) {
					OnEvent onEvent=method.getAnnotation(OnEvent.class);
					if(onEvent==null||!check(method)) continue;
					TAG_SET.add(onEvent.event().getSimpleName());
					// The method is resolved on the proxy's class so calls pass through it; if
					// the proxy does not expose it, the rest of this bean's methods are skipped.
					EventMethodCache cache=new EventMethodCache(onEvent.event(),objAop,AopUtils.selectInvocableMethod(method,objAop.getClass()),onEvent.transactionEvent());
                    call.put(onEvent.event().getName(),cache);
                    logger.info("[find register event method :"+method.getName()+"]");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// 生产者随bean初始化启动，事件发布前已就绪
	@PostConstruct
	private void startEventProducer(){
		try {
			// serviceName has already been injected when PostConstruct runs, e.g. order-service
			// gives GROUP_PRODUCER_ORDER-SERVICE.
			String producerGroup=GROUP_PRODUCER_HEADER+serviceName.toUpperCase();
			producer=new DefaultMQProducer(producerGroup);
			producer.setNamesrvAddr(commonEventConfigBean.getHost());
			producer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startEventConsumer(){
		new Thread(()->{
			// Instances of the same service share one consumer group.
			String consumerGroup=GROUP_CONSUMER_HEADER+serviceName.toUpperCase();
			DefaultMQPushConsumer consumer=new DefaultMQPushConsumer(consumerGroup);
			consumer.setNamesrvAddr(commonEventConfigBean.getHost());
			// A group with no stored offset starts from the earliest message on the topic.
			consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
			// Tags are joined into one selector expression, e.g. OrderPaid and UserJoined give
			// OrderPaid||UserJoined.
			String tags=Joiner.on("||").join(TAG_SET);
			try {
				consumer.subscribe(TOPIC,MessageSelector.byTag(tags));
				consumer.registerMessageListener(new MessageListenerConcurrently() {
					@Override
					public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,ConsumeConcurrentlyContext context) {
						if(msgs!=null){
							for (MessageExt me : msgs) {
								EventPackage eventPackage=JSON.parseObject(StringUtil.byteToString(me.getBody()),EventPackage.class);
								List<EventMethodCache> methods=call.get(eventPackage.getName());
								// Messages for event classes with no local handler are skipped.
								if(AssertUtil.isNull(methods)) continue;
								for (EventMethodCache method : methods) {
									try {
										// rebuild the event through its (String targetId) constructor
										Class<?> c=Class.forName(eventPackage.getName());
										// Each handler gets its own new event instance, and a
										// failure for one handler is printed without stopping the
										// others.
										Constructor<?> constructor=c.getConstructor(String.class);
										Object obj=constructor.newInstance(eventPackage.getAttach());
										method.run(obj);
									} catch (Exception e) {e.printStackTrace();}
								}
							}
						}
						// Success is returned even when handlers fail, so the broker is not asked
						// to redeliver the batch.
						return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
					}
				});
				consumer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}
	
}
