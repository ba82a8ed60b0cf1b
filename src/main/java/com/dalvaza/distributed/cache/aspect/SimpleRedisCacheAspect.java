package com.dalvaza.distributed.cache.aspect;

import com.alibaba.fastjson.JSON;
import com.dalvaza.distributed.cache.bean.Cacheable;
import com.dalvaza.distributed.cache.service.LocalCacheService;
import com.izhaowo.code.base.utils.AssertUtil;
import com.izhaowo.code.base.utils.StringUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;

@Aspect
public class SimpleRedisCacheAspect {

	private static Logger logger = Logger.getLogger(SimpleRedisCacheAspect.class);

	@Autowired
	private StringRedisTemplate stringRedisTemplate;

	@Autowired
	private LocalCacheService localCacheService;

	/**
	 * Binding the annotation as `cache` routes every Cacheable method through here, carrying its
	 * key, expiry and flags.
	 */
	@Around(" @annotation(cache) ")
	public Object doCacheAction(ProceedingJoinPoint pjp, Cacheable cache) throws Throwable {
		Object obj = null;
		try {
			MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
			String key = getKey(cache.key(), paramsToMap(methodSignature.getParameterNames(),pjp.getArgs()));
			if (cache.clean()) {
				obj = doClean(pjp,key);
			} else {
				obj = doCache(pjp, cache, methodSignature, key);
			}
		} catch (InvocationTargetException e) {
			// 目标方法自身的异常原样抛出，不再重复调用
			throw e.getTargetException();
		} catch (Exception e) {
			obj = pjp.proceed();
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * <p>清除redis中的缓存数据</p>
	 * @param pjp
	 * @param key
	 * @return
	 * @throws Throwable 
	 */
	private Object doClean(ProceedingJoinPoint pjp, String key) throws Throwable {
		// The key and its local null marker are removed before the call, so they are gone even if
		// the method then throws.
		stringRedisTemplate.delete(key);
		localCacheService.clean(key);
		return proceed(pjp);
	}

	/**
	 * <p>缓存数据|redis中获取缓存数据</p>
	 * @param pjp
	 * @param cache
	 * @param methodSignature
	 * @param key
	 * @return
	 * @throws Throwable
	 */
	private Object doCache(ProceedingJoinPoint pjp, Cacheable cache, MethodSignature methodSignature, String key) throws Throwable {
		// A key recently recorded locally as yielding null returns null at once, skipping Redis
		// and the target until that local entry expires.
		if (!checkCacheBreakthrough(key)) {
			logger.info("cache breakthrough!");
			return null;
		}
		Object obj = getOrTouch(cache, key);
		if (AssertUtil.isNull(obj)) {
			// 使用常量池中的同一实例，保证相同key的请求互斥
			synchronized (key.intern()) {
				// This second lookup inside the lock lets a waiting thread pick up the value the
				// previous holder just stored, instead of calling the target again.
				obj = getOrTouch(cache, key);
				if (AssertUtil.isNull(obj)) {
					obj = proceed(pjp);
					if (!AssertUtil.isNull(obj)) {
						// Only non-null results reach Redis, with expTime in seconds. A null
						// result is marked in the local cache instead.
						stringRedisTemplate.opsForValue().set(key, objectSerialize(obj), cache.expTime(), TimeUnit.SECONDS);
					} else {
						saveIllegalKey(key);
					}
				}
			}
		} else {
			// Redis holds JSON, so a hit is converted back to the method's declared return type.
			obj = cacheConverter(StringUtil.valueOfNull(obj), methodSignature);
			logger.debug("#################### hit cache########################");
		}
		return obj;
	}

	private Object cacheConverter(String json, MethodSignature method) {
		Object obj = null;
		try {
			// Only a return type of exactly List reads its element type from the generic
			// signature. For example, List<User> parses as an array of User.
			if (!method.getReturnType().equals(List.class)) {
				obj = JSON.parseObject(json, method.getReturnType());
			} else {
				// The whole generic return type is parsed, so nested element types and a raw List work
				// too.
				obj = JSON.parseObject(json, method.getMethod().getGenericReturnType());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * <p>调用目标方法，其异常包装为InvocationTargetException，与缓存自身的异常区分</p>
	 * @param pjp
	 * @return
	 * @throws InvocationTargetException
	 */
	private Object proceed(ProceedingJoinPoint pjp) throws InvocationTargetException {
		try {
			return pjp.proceed();
		} catch (Throwable e) {
			throw new InvocationTargetException(e);
		}
	}

	/**
	 * <p>对对象进行序列化操作</p>
	 * @param object
	 * @return
	 */
	private String objectSerialize(Object object) {
		return JSON.toJSONString(object);
	}

	/**
	 * <p>获取缓存并使缓存时间可自增长</p>
	 * @param cache
	 * @param key
	 * @return
	 */
	private Object getOrTouch(Cacheable cache, String key) {
		return cache.getAndTouch() ? getAndTouch(key, cache.expTime()) : get(key);
	}

	/**
	 * <p>获取缓存并重置缓存时间。保证热点缓存稳定</p>
	 * @param key
	 * @param time
	 * @return
	 */
	private String getAndTouch(String key, long time) {
		String json = stringRedisTemplate.opsForValue().get(key);
		// The expiry is reset on every read, so a key read at least once per expTime seconds never
		// lapses.
		stringRedisTemplate.expire(key, time, TimeUnit.SECONDS);
		return json;
	}

	/**
	 * <p>单纯的获取缓存的值</p>
	 * @param key
	 * @return
	 */
	private String get(String key) {
		return stringRedisTemplate.opsForValue().get(key);
	}

	/**
	 * <p>将参数名与对应位置的key值构造成映射</p>
	 * @param paramNames
	 * @param params
	 * @return
	 */
	private Map<String, Object> paramsToMap(String[] paramNames, Object[] params) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Names and values pair by position. Both come from the same join point.
		for (int i = 0; i < paramNames.length; i++) {
			map.put(paramNames[i], params[i]);
		}
		return map;
	}

	/**
	 * <p>根据key值获取对应的值，构建redis存储的key</p>
	 * @param keyStrs
	 * @param paramsMap
	 * @return
	 */
	private String getKey(String keyStrs, Map<String, Object> paramsMap) {
		StringBuilder sb = new StringBuilder();
		// Example: key "user:,id" with id=42 gives "user:42". Parts naming no parameter, or a null
		// one, are appended literally, with no separator.
		String[] keyStr = keyStrs.split(",");
		for (String key : keyStr) {
			Object paramValue = paramsMap.get(key);
			if (AssertUtil.isNull(paramValue)) {
				sb.append(key);
			} else {
				sb.append(paramsMap.get(key));
			}
		}
		return sb.toString();
	}

	/**
	 * <p>
	 * 检查是否击穿缓存。
	 * 本地会缓存返回为null的结果一定的时间。
	 * <p>
	 * 
	 * @param key
	 * @return
	 */
	private boolean checkCacheBreakthrough(String key) {
		// True means the key is not marked, so the lookup may proceed.
		return AssertUtil.isNull(localCacheService.get(key));
	}

	/**
	 * <p>本地缓存异常key值</p>
	 * @param key
	 */
	private void saveIllegalKey(String key) {
		// The value 1 is only a presence marker. It lasts localExpireTime seconds after last
		// access.
		localCacheService.put(key, 1);
	}
}
