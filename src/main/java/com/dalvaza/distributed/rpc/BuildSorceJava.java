/*
 * Generates, for each class under a package that has at least one @RequestMapping method, the
 * source of a Feign client interface named after the class plus "Service". buildSourceCode picks
 * the classes, turns each qualifying method into a MethodConstruction through getReturnValue,
 * buildParameterDescription and the annotation generators, then writes the file under target/tmp.
 * Every qualified type name met while building signatures is recorded on the method and merged
 * into the imports just before writing, so a class's methods must be collected first.
 */
package com.dalvaza.distributed.rpc;

import com.dalvaza.distributed.bus.MQNotify;
import com.dalvaza.distributed.util.ClassUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ValueConstants;

public class BuildSorceJava {

	public Set<Class<?>> getClasses(String packagePath){
		return ClassUtil.getClasses(packagePath);
	}
	
	private List<SourceJavaConstruction> filterBuildSourceClass(String packagePath,String projectName){
		List<SourceJavaConstruction> list = new ArrayList<SourceJavaConstruction>();
		Set<Class<?>> set = this.getClasses(packagePath);
		for(Class<?> cla : set) {
			Method[] methods = cla.getDeclaredMethods();
			for(Method method : methods) {
				if(method.getAnnotation(RequestMapping.class)!=null) {
					SourceJavaConstruction sourceJavaConstruction = new SourceJavaConstruction();
					RequestMapping rm = cla.getAnnotation(RequestMapping.class);
					sourceJavaConstruction.setProjectName(projectName);
					sourceJavaConstruction.setName(cla.getSimpleName()+"Service");
					sourceJavaConstruction.setPackageInfo(cla.getPackage().getName());
					sourceJavaConstruction.setSourceClass(cla);
					if(rm!=null) {
						if(rm.value()!=null &&rm.value().length > 0) {
							sourceJavaConstruction.setBaseUrl(rm.value()[0]);
						}
					}
					list.add(sourceJavaConstruction);
					break;
				}
			}
		}
		
		return list;
	}
	/**
	 * 创建仅仅带有@requestMapping的方法的声明
	 * @param sourceJavaConstruction
	 */
	private void filterBuildSourceClassMethod(SourceJavaConstruction sourceJavaConstruction) {
		Method[] methods = sourceJavaConstruction.getSourceClass().getDeclaredMethods();
		for(Method method : methods) {
			RequestMapping rm = method.getAnnotation(RequestMapping.class);
			IgnoreRpcPacking ignore = method.getAnnotation(IgnoreRpcPacking.class);
			MQNotify mQNotify = method.getAnnotation(MQNotify.class);
			// Mapped methods marked @IgnoreRpcPacking or @MQNotify are left out;
			// getDeclaredMethods has no fixed order, so method order in the generated file may
			// vary.
			if(rm!=null&&ignore==null&&mQNotify==null){
				MethodConstruction methodConstruction = new MethodConstruction();
				methodConstruction.setName(method.getName());
				methodConstruction.setRequestMapping(this.getRequestMapping(rm));
				methodConstruction.setReturnValue(getReturnValue(methodConstruction,method));
				buildParameterDescription(methodConstruction,method);
				sourceJavaConstruction.addMethod(methodConstruction);
			}
		}
	}
	/**
	 * 获取返回值
	 * @param methodConstruction
	 * @param method
	 * @return
	 */
	private String getReturnValue(MethodConstruction methodConstruction, Method method) {
		// Generic types go through genericTypeName so every type inside the brackets is imported;
		// otherwise the qualified name is recorded and the simple name returned, e.g.
		// java.lang.Long gives "Long". Primitives and void record names without a dot, which
		// buildSourceFile skips when writing imports.
		String type = method.getGenericReturnType().getTypeName();
		if(type.contains("<")&&type.contains(">")) {
			return genericTypeName(methodConstruction,type);
		}
		methodConstruction.addUsedClasses(method.getReturnType().getName());
		return method.getReturnType().getSimpleName();
	}
    /**
     * 构建参数描述
     * @param methodConstruction
     * @param method
     */
	private void buildParameterDescription(MethodConstruction methodConstruction,Method method) {
		Type[] parameterClass = method.getGenericParameterTypes();
		System.out.println(method.getName());
		Class<?>[] parameterClassReal=method.getParameterTypes();
		if(parameterClass.length==0 || parameterClassReal.length==0) {
			methodConstruction.setParameterDescription("");
		}else {
			// Names come from the class file's local variable table, so they repeat the
			// controller's own parameter names.
			LocalVariableTableParameterNameDiscoverer table = new LocalVariableTableParameterNameDiscoverer();
			String[] names = table.getParameterNames(method);
			Annotation[][] ans = method.getParameterAnnotations();
			// The generic types and the per-parameter annotations are indexed together below, so a
			// length mismatch stops generation with the method name as the message.
			if(ans.length!=parameterClass.length) {
				//抛出 无法获取方法参数泛型的异常
				throw new RuntimeException(method.getName());
			}
		
			StringBuilder sb= new StringBuilder();
		
			for(int i=0;i<parameterClass.length;i++) {
				Annotation[] annotations = ans[i];
				// 无注解的参数原样生成
				Annotation annotation= annotations.length==0 ? null : annotations[0];
				sb.append(annotation==null ? "" : getAnnotation(annotation));
				// For (@RequestParam("id") Long id, @RequestBody User user) the builder becomes
				// @RequestParam( value="id", required=true ) Long id,@RequestBody User user, and
				// the last comma is cut below.
				if(parameterClass[i].getTypeName().contains("<")&&parameterClass[i].getTypeName().contains(">")) {
					sb.append(" "+genericTypeName(methodConstruction,parameterClass[i].getTypeName())+" "+names[i]+",");
				}else {
					sb.append(" "+parameterClassReal[i].getSimpleName()+" "+names[i]+",");
					methodConstruction.addUsedClasses(parameterClassReal[i].getName());
				}
				// The annotation type is imported even when getAnnotation produced no text for it.
				if(annotation!=null) methodConstruction.addUsedClasses(annotation.annotationType().getName());
			}
			methodConstruction.setParameterDescription(sb.substring(0,sb.length()-1));
		}
		
	}
	
	/**
	 * 泛型类型的简单名称，其中每个类（嵌套泛型也算）都加入导入
	 * @param methodConstruction
	 * @param typeName 例如 java.util.Map<java.lang.String, java.util.List<a.B>>
	 * @return 例如 Map<String, List<B>>
	 */
	private String genericTypeName(MethodConstruction methodConstruction, String typeName) {
		// Each run of word characters, dots and dollars is taken as a type name, recorded for
		// import and replaced by its text after the last dot; a word such as "extends" in a
		// wildcard bound has no dot and so is never imported. quoteReplacement stops a $ in a
		// nested class name from being read as a group reference.
		Matcher m = Pattern.compile("[\\w.$]+").matcher(typeName);
		StringBuffer sb = new StringBuffer();
		while(m.find()) {
			methodConstruction.addUsedClasses(m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group().substring(m.group().lastIndexOf(".")+1)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * 取得注解的生成
	 * @return
	 */
	private String getAnnotation(Annotation annotation) {
		// Types are matched by name; any annotation other than these four yields an empty string.
		if(annotation.annotationType().getName().equals(RequestParam.class.getName())) {
			return this.requestParamGenerate(annotation);
		}
		if(annotation.annotationType().getName().equals(RequestHeader.class.getName())) {
			return this.requestHeaderGenerate(annotation);
		}
		if(annotation.annotationType().getName().equals(RequestBody.class.getName())) {
			return this.requestBodyGenerate(annotation);
		}
		if(annotation.annotationType().getName().equals(PathVariable.class.getName())) {
			return this.pathVariableGenerate(annotation);
		}
		return "";
	}
	private String pathVariableGenerate(Annotation annotation) {
		PathVariable rp = (PathVariable) annotation;
		StringBuilder sb = new StringBuilder();
		// name and value are written only when non-empty and required always, e.g. @PathVariable(
		// value="id", required=true ).
		sb.append("@PathVariable( ");
		if(!rp.name().equals("")) {
			sb.append("name=\""+rp.name()+"\", ");
		}
		if(!rp.value().equals("")) {
			sb.append("value=\""+rp.value()+"\", ");
		}
		sb.append("required="+rp.required()+" )");
		return sb.toString();
	}
	/**
	 * 生成@RequestParam
	 * @param annotation
	 * @return
	 */
	private String requestParamGenerate(Annotation annotation) {
		RequestParam rp = (RequestParam) annotation;
		StringBuilder sb = new StringBuilder();
		sb.append("@RequestParam( ");
		if(!rp.name().equals("")) {
			sb.append("name=\""+rp.name()+"\", ");
		}
		if(!rp.value().equals("")) {
			sb.append("value=\""+rp.value()+"\", ");
		}
		// DEFAULT_NONE marks an unset default, so defaultValue is written only when the controller
		// declared one.
		if(!rp.defaultValue().equals(ValueConstants.DEFAULT_NONE)) {
			sb.append("defaultValue=\""+rp.defaultValue()+"\", ");
		}
		sb.append("required="+rp.required()+" )");
		return sb.toString();
	}
	/**
	 * 生成@requestHeader 
	 * @param annotation
	 * @return
	 */
	private String requestHeaderGenerate(Annotation annotation) {
		RequestHeader rp = (RequestHeader) annotation;
		StringBuilder sb = new StringBuilder();
		sb.append("@RequestHeader( ");
		if(!rp.name().equals("")) {
			sb.append("name=\""+rp.name()+"\", ");
		}
		if(!rp.value().equals("")) {
			sb.append("value=\""+rp.value()+"\", ");
		}
		if(!rp.defaultValue().equals(ValueConstants.DEFAULT_NONE)) {
			sb.append("defaultValue=\""+rp.defaultValue()+"\", ");
		}
		sb.append("required="+rp.required()+" )");
		return sb.toString();
	}
	/**
	 * 生成@RequestBody
	 * @param annotation
	 * @return
	 */
	private String requestBodyGenerate(Annotation annotation) {
		// No attributes are copied, so a required=false on the controller is not carried over.
		return "@RequestBody";
	}
	/**
	 * 获取@RequestMapping的url
	 * @param rm
	 * @return
	 */
	private String[] getRequestMapping(RequestMapping rm) {
		String[] path = null;
		// path wins over value; with neither set, the empty value array is returned.
		if(rm.path()!=null&&rm.path().length!=0) {
			path = rm.path();
		}else {
			path = rm.value();
		}
		return path;
	}
	/**
	 * 构建源码
	 * @param projectName
	 * @param packagePath
	 * @throws Exception
	 */
	public List<SourceJavaConstruction> buildSourceCode(String projectName,String packagePath)throws Exception {
		// Each class's methods are collected before its file is written; the list is returned for
		// compiling and packaging.
		List<SourceJavaConstruction> list = this.filterBuildSourceClass(packagePath,projectName);
		for(SourceJavaConstruction sourceJavaConstruction :list) {
			this.filterBuildSourceClassMethod(sourceJavaConstruction);
			this.buildSourceFile(sourceJavaConstruction);
		}
		System.out.println("源码生成完成");
		return list;
	}
	/**
	 * 	真正生成 java 源代码
	 * @param sourceJavaConstruction
	 */
	private void buildSourceFile(SourceJavaConstruction sourceJavaConstruction) throws Exception{
		// The package folders under target/tmp are created first so FileWriter can open the file;
		// an existing file is replaced.
		File f = new File(sourceJavaConstruction.getFileNameAndMakeDirs());
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(f))) {
			bw.write("package " + sourceJavaConstruction.getPackageInfo() + ";\n\n");
			// Must precede the loop so that types recorded by each method become imports.
			sourceJavaConstruction.mergeImportClass();
			for(String className : sourceJavaConstruction.getImportClass()) {
				// 基本类型与void无需导入
				if(className.contains(".")) bw.write("import " + className +";\n");
			}
			bw.write("\n\n");
			bw.write("@FeignClient(value=\""+sourceJavaConstruction.getProjectName()+"\")\n");
			bw.write("public interface " + sourceJavaConstruction.getName() + " {\n\n");
			for (MethodConstruction mc : sourceJavaConstruction.getMethod()) {
				bw.write("\n");
				// Only the first path of each method mapping is kept and appended to the base URL,
				// e.g. /user and /get give value="/user/get"; other attributes such as the HTTP
				// method are not written.
				bw.write("	@RequestMapping(value=\"" + sourceJavaConstruction.getBaseUrl() + mc.getRequestMapping()[0] +"\")\n");
				bw.write("	public " + mc.getReturnValue() + " " + mc.getName() + "(" + mc.getParameterDescription()+");\n");
				bw.write("\n");
				bw.write("\n");
			}
			bw.write("}");
		}
	}
}
