package com.dalvaza.distributed.rpc;

import java.io.File;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class CompileSorceJava {

	private static final String CLASS_FOLDER = System.getProperty("user.dir")+File.separator+"target"+File.separator+"tmp";
	
	public void compile(List<SourceJavaConstruction> list)throws Exception {
		JavaCompiler j = ToolProvider.getSystemJavaCompiler();
		if(j==null) {
			throw new RuntimeException("你的编译环境缺少tool.jar 请参考此文章 "+"http://docs.example/tools-jar"+" 修改");
		}
		for(SourceJavaConstruction sourceJavaConstruction : list) {
			 StandardJavaFileManager fileManager = j.getStandardFileManager(null, null,
			            null);
			 Iterable<String> options = null;
			 String filePath = sourceJavaConstruction.getFileName();
			 File fileInput = new File(filePath);
			 //输出.class文件
			 File fileOutput = new File(getFileOutputPath(sourceJavaConstruction.getNewClassName()));
			 Iterable<? extends JavaFileObject> files = fileManager
			            .getJavaFileObjects(fileInput);
			 boolean result = 
					 j.getTask(null, fileManager, null, options, null, files).call();//编译类生成class文件,诊断信息输出到System.err
			 fileManager.close();
			 System.out.println(result);
			if(!result) {
				throw new RuntimeException("" + sourceJavaConstruction.getFileName());
				
			}
		}
		System.out.println("源码编译完成");
	}
	/**
	 * 创建编译的class存放的地址
	 * @param className
	 * @return
	 */
	private String getFileOutputPath(String className) {
		String name = className.replaceAll("\\.", "/");
		return CLASS_FOLDER+File.separator+name+".class";
	}

}
