package com.dalvaza.example;

import com.dalvaza.distributed.config.BaseDistributedConfig;
import com.dalvaza.distributed.config.HighPerformanceTomcatConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@Import({ BaseDistributedConfig.class, HighPerformanceTomcatConfig.class })
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

}
