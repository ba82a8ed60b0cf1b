/*
 * Finds classes by matching .class resources under a package across the class path. It reads each
 * class name from the class file's metadata, then loads the class without initialising it.
 */
package com.dalvaza.distributed.util;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.util.ClassUtils;

/**
 * 类扫描工具
 */
public class ClassUtil {

	private static Logger logger = Logger.getLogger(ClassUtil.class);

	/**
	 * Every class of the package and its sub-packages on the class path, from folders and jars.
	 */
	public static Set<Class<?>> getClasses(String packageName) {
		// LinkedHashSet keeps the resolver's order and drops a class found in two class path
		// roots.
		Set<Class<?>> classes = new LinkedHashSet<>();
		ClassLoader loader = ClassUtils.getDefaultClassLoader();
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(loader);
		MetadataReaderFactory readerFactory = new CachingMetadataReaderFactory(resolver);
		try {
			String pattern = "classpath*:" + ClassUtils.convertClassNameToResourcePath(packageName) + "/**/*.class";
			for (Resource resource : resolver.getResources(pattern)) {
				String className = readerFactory.getMetadataReader(resource).getClassMetadata().getClassName();
				// false keeps static initialisers from running during the scan.
				classes.add(Class.forName(className, false, loader));
			}
		} catch (Exception e) {
			// The first class that can't be read or loaded ends the scan; the error is only logged
			// and the classes found so far are returned.
			logger.error("[scan package " + packageName + " fail]", e);
		}
		return classes;
	}

}
