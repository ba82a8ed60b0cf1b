/*
 * Builds a jar in target holding the generated interfaces together with the classes they depend on
 * from the project's own source package. packaging runs three steps in order: mergePackagingClass
 * gathers class names into classes, filterPackagingClass drops names outside sourcePath, and pack
 * writes each remaining class's .class and .java file plus the package directories collected in
 * items. Both sets live on the instance and are never cleared, so a second call on the same object
 * still includes earlier names.
 */
package com.dalvaza.distributed.rpc;

import com.dalvaza.distributed.util.ClassUtil;
import com.izhaowo.code.base.vo.AbstractVO;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class PackageClassAndSorceJava {
	private static final String CLASS_FOLDER = System.getProperty("user.dir")+File.separator+"target"+File.separator+"classes";
	private static final String CLASS_FOLDER_TMP = System.getProperty("user.dir")+File.separator+"target"+File.separator+"tmp";
	private static final String SOURCE_FOLDER = System.getProperty("user.dir")+File.separator+"src"+File.separator+"main"+File.separator+"java";
	private static final String SOURCE_FOLDER_TMP = System.getProperty("user.dir")+File.separator+"target"+File.separator+"tmp";
	private static final String TARGET_FOLDER = System.getProperty("user.dir")+File.separator+"target";
	/**
	 * The jar is named after the last folder of the working directory, e.g. /work/order-service
	 * gives order-serviceRPC.jar.
	 */
	private static final String JAR_NAME = System.getProperty("user.dir").substring(System.getProperty("user.dir").lastIndexOf(File.separator)+1, System.getProperty("user.dir").length())+"RPC.jar";
	/**
	 * Written into the manifest with value YES to mark jars produced here.
	 */
	public static final String IS_RPC_JAR = "IS_RPC_JAR";
	//储存要打包的class
	private Set<String> classes = new HashSet<>();
	//虚拟路径
	private Set<String> items = new HashSet<>();
	//包路径
	private String sourcePath;
	/**
	 * 构造函数
	 * @param sourcePath 源码 包路径
	 */
	public PackageClassAndSorceJava(String sourcePath){
		this.sourcePath =sourcePath;
	}
	/**
	 * 打包
	 * @param list
	 * @return
	 * @throws Exception
	 */
	public File packaging(List<SourceJavaConstruction> list)throws Exception {
		// The returned file is the jar path even when pack wrote nothing because no class survived
		// filtering.
		this.mergePackagingClass(list);
		this.filterPackagingClass();
		pack();
		return new File(TARGET_FOLDER+File.separator+JAR_NAME);
	}
	/**
	 * 合并需要打包的类
	 * @param list
	 */
	private void mergePackagingClass(List<SourceJavaConstruction> list) {
		for(SourceJavaConstruction sourceJavaConstruction : list) {
			// Each generated interface adds its imports, expanded one level by deepFindClass, and
			// its own name; the @RpcPacking scan repeats per interface, and the set keeps one copy
			// of each name.
			classes.addAll(deepFindClass(sourceJavaConstruction.getImportClass()));
			classes.addAll(findRpcPackingClass());
			classes.add(sourceJavaConstruction.getNewClassName());
		}
	}
	/**
	 * 找出导入类中AbstractVO子类的字段所引用的类
	 * @param classSet
	 * @return
	 */
	private Set<String> deepFindClass(Set<String> classSet){
		Set<String> temp = new HashSet<>();
		for(String cla : classSet) {
			try{
				// Only directly declared fields of AbstractVO subclasses are read; a field type is
				// kept when it contains a dot and does not start with "java", which drops
				// primitives and JDK types. Names that fail to load are printed and skipped but
				// still returned.
				Class<?> c =Class.forName(cla);
				System.out.println(c.getName());
				if(AbstractVO.class.isAssignableFrom(c)){
					Field[] fs = c.getDeclaredFields();
					for(Field f : fs) {
						if((!f.getGenericType().getTypeName().startsWith("java"))&&
								f.getGenericType().getTypeName().contains(".")){
							temp.add(f.getGenericType().getTypeName());
						}
						
					}
				}
				
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		temp.addAll(classSet);
		return temp;
	}
	
	public Set<Class<?>> getClasses(String packagePath){
		return ClassUtil.getClasses(packagePath);
	}
	
	/**
	 * 查找使用@RpcPacking注解打包的子节点中的class
	 * @return
	 */
	private Set<String> findRpcPackingClass() {
		Set<String> temp = new HashSet<>();
		Set<Class<?>> set = this.getClasses(sourcePath);
		for(Class<?> cla : set) {
			RpcPacking packing = cla.getAnnotation(RpcPacking.class);
			if(packing!=null) {
				temp.add(cla.getName());
			}
		}
		return temp;
	}
	/**
	 * 过滤一部分包（不在源码包内的类）
	 */
	private void filterPackagingClass() {
		for(Iterator<String> it = classes.iterator();it.hasNext();) {
			// A plain substring test: with sourcePath com.x.api, com.x.api.User stays and
			// java.lang.String goes. Removing through the iterator avoids a concurrent
			// modification error.
			if(!it.next().contains(sourcePath))  it.remove();
		}
	}

	/**
	 * 打包
	 */
	private void pack() throws Exception {
		// With no classes nothing is written, and any earlier jar at that path is left as it was.
		if(!classes.isEmpty()) {
		 Manifest man = new Manifest();  
         // 设置MANIFEST.MF的文件内容,若不设置则会生成一个默认的MANIFEST.MF文件  
		 man.getMainAttributes().putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");  
        man.getMainAttributes().putValue(IS_RPC_JAR, "YES");  
        // 启动一个JAR输出流  
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(new File(TARGET_FOLDER+File.separator+JAR_NAME)), man)) {
        for(String clazz : classes){
        	// A class may have a .class file, a .java file, both or neither; each is added on its
        	// own, and package directories are recorded only for classes that had a .class file.
        	File classfile = getClassFileFromClass(clazz);
        	if(classfile!=null) {
        		String className = getClassNameFromClass(clazz);
        		jos.putNextEntry(new JarEntry(className));  
        		Files.copy(classfile.toPath(), jos);
        		jos.closeEntry(); 
        		this.getClassItems(className);
        	}
        	
        	File sourcefile = getSourceFileFromClass(clazz);
        	if(sourcefile!=null) {
        		String sourceName = getSourceNameFromClass(clazz);
        		jos.putNextEntry(new JarEntry(sourceName));
        		Files.copy(sourcefile.toPath(), jos);
        		jos.closeEntry(); 
        	}
        }
        
        // Directory entries are added after the files; the items set makes each appear once.
        for(String item :items){
        	 jos.putNextEntry(new ZipEntry(item));
        	 jos.closeEntry();
        }
        jos.flush();
        }
		}
	}
	/**
	 * 通过class名字获取 源码文件
	 * @param clazz
	 * @return
	 */
	private File getSourceFileFromClass(String clazz) {
		File file = null;
		// The separator is escaped because replaceAll treats a backslash in the replacement
		// specially. Project sources are searched before target/tmp, where the generated
		// interfaces are written.
		String path = clazz.replaceAll("\\.", "\\"+File.separator);
		file = new File(SOURCE_FOLDER+File.separator+path+".java");
		if(file.exists()){
			return file;
		}
		file = new File(SOURCE_FOLDER_TMP+File.separator+path+".java");
		return file.exists() ? file : null;
	}
	/**
	 * 获取class名称
	 * @param clazz
	 * @return
	 */
	private String getClassNameFromClass(String clazz) {
		// Jar entry names use forward slashes on every platform.
		return clazz.replaceAll("\\.", "/")+".class";
	}

	/**
	 * 通过class名字获取 字节码文件
	 * @param clazz
	 * @return
	 */
	private File getClassFileFromClass(String clazz) {
		File file = null;
		String path = clazz.replaceAll("\\.", "\\"+File.separator);
		file = new File(CLASS_FOLDER+File.separator+path+".class");
		if(file.exists()){
			return file;
		}
		file = new File(CLASS_FOLDER_TMP+File.separator+path+".class");
		return file.exists() ? file : null;
	}

	private void getClassItems(String className){
		// Records every parent folder of an entry, e.g. com/x/api/UserService.class gives com/,
		// com/x/ and com/x/api/.
		String[] itemStrs = className.substring(0,className.lastIndexOf("/")).split("/");
		StringBuilder sb= new StringBuilder();
		for(String itemStr : itemStrs) {
			sb.append(itemStr+"/");
			items.add(sb.toString());
		}
	}
	/**
	 * 获取 java name
	 * @param clazz
	 * @return
	 */
	private String getSourceNameFromClass(String clazz) {
		return clazz.replaceAll("\\.", "/")+".java";
	}
	
	
}
