/*
 * Serves users through the cache: find builds a user stamped with its load time and keeps it for
 * 60 seconds under example:user: plus the id, and forget evicts that key.
 */
package com.dalvaza.example;

import com.dalvaza.distributed.cache.bean.Cacheable;

import org.springframework.stereotype.Service;

@Service
public class UserService {

	@Cacheable(key = "example:user:,id", expTime = 60)
	public UserVO find(String id) {
		return new UserVO(id, "user " + id + " loaded at " + System.currentTimeMillis());
	}

	@Cacheable(key = "example:user:,id", clean = true)
	public void forget(String id) {
	}

}
