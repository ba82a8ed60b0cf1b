/*
 * Exposes sync jobs through an actuator endpoint with the id syncdata. A request on a job name
 * starts that job on a pool thread and answers at once. When the context is set, every
 * JobableAggregateSyncService bean is indexed by the endpoint name it reports, and the request
 * handler looks names up in that map. The pool is shut down when the bean is destroyed.
 */
package com.dalvaza.distributed.query.manager;

import com.dalvaza.distributed.query.bean.JobableAggregateSyncService;
import com.izhaowo.code.base.utils.AssertUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import org.springframework.beans.BeansException;
import org.springframework.boot.actuate.endpoint.AbstractEndpoint;
import org.springframework.boot.actuate.endpoint.mvc.EndpointMvcAdapter;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

public class AggregateSyncServiceManager extends EndpointMvcAdapter implements ApplicationContextAware {

    /**
     * A scheduled pool of 10 threads, used here only through execute, so each job starts without
     * delay once a thread is free.
     */
    private final ExecutorService exe = Executors.newScheduledThreadPool(10);
    /**
     * Filled in setApplicationContext and only read afterwards; if two services report the same
     * name, the one put last wins.
     */
    private final Map<String, JobableAggregateSyncService> serviceMap = new HashMap<>();

    public AggregateSyncServiceManager() {
        super(initJobableSyncDataEndpoints());
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        String[] jobableServiceNames = applicationContext.getBeanNamesForType(JobableAggregateSyncService.class);
        for (String name : jobableServiceNames) {
            JobableAggregateSyncService service = (JobableAggregateSyncService) applicationContext.getBean(name);
            serviceMap.put(service.jobCallEndpointName(), service);
        }
    }

    // Starts the named sync job in the background and answers at once
    @RequestMapping({"/{name}"})
    @ResponseBody
    public Object value(@PathVariable("name") String name) {
        exe.execute(() -> {
            // The lookup runs on the pool thread, so an unknown name does nothing while the caller
            // still gets ok.
            JobableAggregateSyncService service = serviceMap.get(name);
            if (!AssertUtil.isNull(service)) {
                service.doJobSync();
            }
        });
        return "ok";
    }

    /**
     * 容器关闭时停止线程池
     */
    @PreDestroy
    public void destroyPool() {
        // Jobs already queued or running still finish; no new ones are accepted after this.
        exe.shutdown();
    }

    public static JobableSyncEndpoints initJobableSyncDataEndpoints() {
        return new JobableSyncEndpoints();
    }

    /**
     * Supplies only the endpoint id; invoke returns null, and requests are handled by the value
     * method of the adapter.
     */
    private static class JobableSyncEndpoints extends AbstractEndpoint<Object> {

        public JobableSyncEndpoints() {
            super("syncdata");
        }

        @Override
        public Object invoke() {
            return null;
        }
    }
}
