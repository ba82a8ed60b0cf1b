/*
 * Wires the Elasticsearch side of the aggregate queries and pulls in the JdbcTemplate setup
 * through the import. Connection settings bound from configuration properties become a Jest HTTP
 * client configuration, which in turn builds the shared JestClient. It also registers the manager
 * that starts sync jobs from an endpoint.
 */
package com.dalvaza.distributed.query.config;

import com.google.gson.GsonBuilder;
import com.dalvaza.distributed.query.es.ElasticsearchConfigBean;
import com.dalvaza.distributed.query.manager.AggregateSyncServiceManager;

import io.searchbox.client.JestClient;
import io.searchbox.client.JestClientFactory;
import io.searchbox.client.config.HttpClientConfig;

import java.util.Arrays;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * ES配置类
 */
@Import({AggregateConfig.class})
public class AggregateForESConfig {

    @Bean
    public AggregateSyncServiceManager initAggregateSyncServiceManager() {
        return new AggregateSyncServiceManager();
    }

    @Bean
    @ConfigurationProperties(prefix = "izhaowoes")
    public ElasticsearchConfigBean buildElasticsearchBean() {
        return new ElasticsearchConfigBean();
    }

    @Bean
    public HttpClientConfig httpClientConfig(ElasticsearchConfigBean bean) {
        // The host property is a comma-separated list, e.g. "a:9200,b:9200" gives two entries;
        // nothing is trimmed, so a space after a comma stays in the host string, and a null host
        // fails here.
        List<String> hosts = Arrays.asList(bean.getHost().split(","));
        // Dates go out in the same pattern the query builder formats them with; the connect and
        // read timeouts are 10000 milliseconds each.
        HttpClientConfig httpClientConfig = new HttpClientConfig
                .Builder(hosts)
                .gson(new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create())
                .multiThreaded(true)
                .connTimeout(10000)
                .readTimeout(10000)
                .build();
        return httpClientConfig;
    }

    @Bean
    public JestClient jestClient(HttpClientConfig config) {
        JestClientFactory factory = new JestClientFactory();
        // The config must be set before getObject, which builds the client from it.
        factory.setHttpClientConfig(config);
        return factory.getObject();
    }

}
