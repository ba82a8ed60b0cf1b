/*
 * Rebuilds the search copy of users on demand. It creates the index and puts a mapping derived
 * from UserVO, then indexes each row of users under its own id, so a rerun overwrites documents
 * rather than duplicating them.
 */
package com.dalvaza.example;

import com.dalvaza.distributed.query.bean.JobableAggregateSyncService;
import com.dalvaza.distributed.query.es.MappingBuilder;

import io.searchbox.client.JestClient;
import io.searchbox.core.Index;
import io.searchbox.indices.CreateIndex;
import io.searchbox.indices.mapping.PutMapping;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Copies the users table into the Elasticsearch index example_users; /syncdata/users starts it.
 */
@Component
public class UserSyncJob implements JobableAggregateSyncService {

	private static Logger logger = Logger.getLogger(UserSyncJob.class);

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private JestClient jestClient;

	@Override
	public String jobCallEndpointName() {
		return "users";
	}

	@Override
	public void doJobSync() {
		try {
			// Results of these calls are not checked, so a failed result returned without an
			// exception does not stop the row copy.
			jestClient.execute(new CreateIndex.Builder("example_users").build());
			jestClient.execute(new PutMapping.Builder("example_users", "user", MappingBuilder.createMapping("user", UserVO.class)).build());
			for (UserVO user : jdbcTemplate.query("select id, name from users", new BeanPropertyRowMapper<>(UserVO.class))) {
				jestClient.execute(new Index.Builder(user).index("example_users").type("user").id(user.getId()).build());
			}
			logger.info("[users synced]");
		} catch (Exception e) {
			logger.error("[users sync fail]", e);
		}
	}

}
