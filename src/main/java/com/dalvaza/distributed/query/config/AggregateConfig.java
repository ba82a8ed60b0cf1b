/*
 * Supplies a JdbcTemplate bound to the context's DataSource, registered under the name
 * jdbcTemplate only when no JdbcTemplate bean is already defined.
 */
package com.dalvaza.distributed.query.config;

import javax.sql.DataSource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

public class AggregateConfig {

    @ConditionalOnMissingBean
    @Bean("jdbcTemplate")
    public JdbcTemplate buildJdbcTemplate(DataSource dataSource) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate();
        jdbcTemplate.setDataSource(dataSource);
        return jdbcTemplate;
    }

}
