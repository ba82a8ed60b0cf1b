/*
 * Compiles each generated interface source with the JDK's system compiler, one task and one file
 * manager per file; the first file that fails to compile stops the loop, and its path becomes the
 * exception message.
 */
package com.dalvaza.distributed.rpc;

import java.io.File;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class CompileSorceJava {

	public void compile(List<SourceJavaConstruction> list)throws Exception {
		JavaCompiler j = ToolProvider.getSystemJavaCompiler();
		// getSystemJavaCompiler returns null on a runtime that lacks the compiler.
		if(j==null) {
			throw new RuntimeException("你的编译环境缺少tool.jar 请参考此文章 "+"http://docs.example/tools-jar"+" 修改");
		}
		for(SourceJavaConstruction sourceJavaConstruction : list) {
			 StandardJavaFileManager fileManager = j.getStandardFileManager(null, null,
			            null);
			 Iterable<String> options = null;
			 String filePath = sourceJavaConstruction.getFileName();
			 File fileInput = new File(filePath);
			 Iterable<? extends JavaFileObject> files = fileManager
			            .getJavaFileObjects(fileInput);
			 boolean result = 
					 j.getTask(null, fileManager, null, options, null, files).call();//编译类生成class文件(在源码旁),诊断信息输出到System.err
			 fileManager.close();
			 System.out.println(result);
			if(!result) {
				throw new RuntimeException(sourceJavaConstruction.getFileName());
				
			}
		}
		System.out.println("源码编译完成");
	}

}
