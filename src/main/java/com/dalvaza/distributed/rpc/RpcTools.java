/*
 * Runs the whole chain for one service: generate the interface sources, compile them, pack them
 * with their supporting classes into a jar, then deploy that jar with the given group and artifact
 * ids and the current time in milliseconds as the last argument.
 */
package com.dalvaza.distributed.rpc;

import java.io.File;
import java.util.List;

@Deprecated
public class RpcTools {
	/**
	 * 工作
	 * 
	 * @param projectName  服务项目名字
	 * @param sourcePath	源码包路径
	 * @param groupId		包名
	 * @param artifactId	软件名
	 * @throws Exception
	 */
	public static void doWork(String projectName,String sourcePath,String groupId,String artifactId)throws Exception {
		BuildSorceJava buildSorceJava = new BuildSorceJava();
		List<SourceJavaConstruction> list = buildSorceJava.buildSourceCode(projectName, sourcePath);
		CompileSorceJava compileSorceJava = new CompileSorceJava();
		compileSorceJava.compile(list);
		PackageClassAndSorceJava packageClassAndSorceJava = new PackageClassAndSorceJava(sourcePath);
		File file = packageClassAndSorceJava.packaging(list);
		System.out.println(file.getAbsolutePath());
		//定义部署插件
		NexusDeployPlugin nexus = new NexusDeployPlugin(file.toPath().toString(), groupId, artifactId, String.valueOf(System.currentTimeMillis()));
		nexus.deploy();
		
	}
	
}
