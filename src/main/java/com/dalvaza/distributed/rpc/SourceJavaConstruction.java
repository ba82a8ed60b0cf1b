/*
 * Holds what is needed to write one generated Feign interface for a controller class: project
 * name, base URL, interface name, package, method descriptions and the classes to import. The
 * import set starts with FeignClient and RequestMapping and receives every method's used classes
 * through mergeImportClass, which the writer calls before emitting imports.
 */
package com.dalvaza.distributed.rpc;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SourceJavaConstruction {
	
	private String projectName;				//工程名字
	private String baseUrl;					//URL基础路径
	private String name;					//文件名+Service 
	private Set<String> importClass = new HashSet<String>();	//import类
	private String packageInfo;
	private Class<?> sourceClass;					//类名
	private List<MethodConstruction> method = new ArrayList<>();
	
	/**
	 * 获取新的类名称
	 * @return
	 */
	public String getNewClassName() {
		// Matches the interface the generator writes into the source class's package, e.g.
		// a.b.UserController gives a.b.UserControllerService.
		return this.sourceClass.getName()+"Service";
	}
	
	/**
	 * Both path methods build the same path, e.g. a.b.UserController maps to
	 * user.dir/target/tmp/a/b/UserControllerService.java; this one also creates the folders, so
	 * the writer uses it while the compiler uses getFileName.
	 */
	public String getFileNameAndMakeDirs() {
		StringBuilder folder = new StringBuilder();
		folder.append(System.getProperty("user.dir")+File.separator+"target"+File.separator+"tmp");
		String [] strs = sourceClass.getName().split("\\.");
		for(int i=0;i< strs.length-1;i++) {
			folder.append(File.separator+strs[i]);
		}
		File file = new File(folder.toString());
		file.mkdirs();
		folder.append(File.separator+strs[strs.length-1]+"Service"+".java");
		return folder.toString();
	}
	
	public String getFileName() {
		StringBuilder folder = new StringBuilder();
		folder.append(System.getProperty("user.dir")+File.separator+"target"+File.separator+"tmp");
		String [] strs = sourceClass.getName().split("\\.");
		for(int i=0;i< strs.length-1;i++) {
			folder.append(File.separator+strs[i]);
		}
		folder.append(File.separator+strs[strs.length-1]+"Service"+".java");
		return folder.toString();
	}
	
	/**
	 * 合并所有的导入类
	 */
	public void mergeImportClass(){
		// Because importClass is a set, repeated calls and classes shared by several methods add
		// no duplicates.
		for(MethodConstruction m : method) {
			importClass.addAll(m.getUsedClasses());
		}
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	/**
	 * 构造函数
	 */
	public SourceJavaConstruction() {
		importClass.add("org.springframework.cloud.netflix.feign.FeignClient");
		importClass.add("org.springframework.web.bind.annotation.RequestMapping");
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<String> getImportClass() {
		return importClass;
	}

	public void setImportClass(Set<String> importClass) {
		this.importClass = importClass;
	}

	public String getPackageInfo() {
		return packageInfo;
	}

	public void setPackageInfo(String packageInfo) {
		this.packageInfo = packageInfo;
	}




	public List<MethodConstruction> getMethod() {
		return method;
	}

	public void addMethod(MethodConstruction method) {
		this.method.add(method);
	}

	public Class<?> getSourceClass() {
		return sourceClass;
	}

	public void setSourceClass(Class<?> sourceClass) {
		this.sourceClass = sourceClass;
	}
	
	
	

}
