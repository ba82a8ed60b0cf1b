/*
 * Builds the Java source of an AbstractESQueryBuilder subclass from a bean class, then writes it
 * under the target folder and prints it. build resets the shared buffer and writes the package,
 * imports, constructors and an escapeJson helper. It then sends each declared field, by its exact
 * type, to one of the four *QueryBuild methods. Each of these reads the AggregateField annotation
 * and hands off to a private build*DefaultQuery that appends method source. The generated methods
 * add JSON fragment strings to must, mustNot, like and sort, and call toJson, joinData and
 * dateFormater, which the generated class does not define and so resolves from its base class.
 */
package com.dalvaza.distributed.query.tools;

import com.dalvaza.distributed.query.bean.AggregateField;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/**
 * Generates the source of an ES query builder class for a bean, based on its declared field types.
 */
public class AggregateDataForESQueryBuilderTools {
    /**
     * Holds the whole generated class. build clears it first, so one instance serves any number of
     * build calls.
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * Resolved against the working directory when the class loads. build never creates this
     * folder, so if it is missing the FileWriter throws and only a stack trace is printed, though
     * the source still reaches stdout.
     */
    private static final String TARGET_FOLDER = System.getProperty("user.dir") + File.separator +"target";

    /**
     * A null packageName falls back to the bean's own package. For example, a bean com.x.User with
     * null gives class UserQueryBuilder in package com.x.
     */
    public void build(Class<?> clazz,String packageName) {
        if (packageName==null) {
            packageName = clazz.getPackage().getName();
        }
        String  className = clazz.getSimpleName()+"QueryBuilder";
        sb.setLength(0);
        sb.append("package "+packageName+";\n\n\n");
        sb.append("import java.util.Date;\n");
        sb.append("import com.dalvaza.distributed.query.es.AbstractESQueryBuilder;\n");
        sb.append("import java.util.List;\n\n");
        sb.append("public class "+className+" extends AbstractESQueryBuilder {\n\n\n");
        // The no-argument constructor chains to (0, 20), so a plain new builder passes from 0 and
        // size 20 to the base class.
        sb.append("public "+className+"(){\n \t this(0,20);\n}\n\n");
        sb.append("public "+className+"(int from, int size) {\n \t super(from, size);\n}\n\n");
        sb.append("private static String escapeJson(String value){\n" +
                "  if (value == null) {\n" +
                "    return null;\n" +
                "  }\n" +
                "  StringBuilder out = new StringBuilder(value.length());\n" +
                "  for (int i = 0; i < value.length(); i++) {\n" +
                "    char c = value.charAt(i);\n" +
                "    if (c == '\"' || c == '\\\\') {\n" +
                "      out.append('\\\\').append(c);\n" +
                "    } else if (c < 0x20) {\n" +
                "      out.append(String.format(\"\\\\u%04x\", (int) c));\n" +
                "    } else {\n" +
                "      out.append(c);\n" +
                "    }\n" +
                "  }\n" +
                "  return out.toString();\n" +
                "}\n\n");
        // getDeclaredFields returns private and static fields but not inherited ones, so a static
        // String constant also gets query methods. Reflection does not promise any order.
        Field[] fields = clazz.getDeclaredFields();
        // The type checks are separate ifs compared by exact class equality. A subclass such as
        // java.sql.Timestamp or a field declared as ArrayList matches none of them, and fields of
        // unlisted types produce no methods.
        for (Field field : fields) {
            if (field.getType().equals(String.class)) {
                sb.append(stringQueryBuild(className,field));
            }
            // char, float and boolean are absent from this list, so fields of those types are
            // skipped.
            if (field.getType().equals(int.class) ||
                    field.getType().equals(Integer.class) ||
                    field.getType().equals(long.class) ||
                    field.getType().equals(Long.class) ||
                    field.getType().equals(byte.class) ||
                    field.getType().equals(Byte.class) ||
                    field.getType().equals(short.class) ||
                    field.getType().equals(Short.class) ||
                    field.getType().equals(double.class) ||
                    field.getType().equals(Double.class)
                    ) {
                sb.append(numberQueryBuild(className,field));
            }
            if (field.getType().equals(Date.class)) {
                sb.append(dateQueryBuild(className,field));
            }
            // Compares the raw declared type, so List<String> and List<Long> both match, whatever
            // the element type.
            if (field.getType().equals(List.class)) {
                sb.append(listQueryBuild(className,field));
            }

        }
        // Closes the generated class only after every field's methods have been appended.
        sb.append("}");
        // The file name must equal className for the generated public class to compile. An
        // existing file is overwritten.
        File file = new File(TARGET_FOLDER+File.separator+clazz.getSimpleName()+"QueryBuilder.java");
        try {
            BufferedWriter bw = new BufferedWriter(new FileWriter(file));
            bw.write(sb.toString());
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Printed even when writing the file failed, so the console output is the fallback copy of
        // the source.
        System.out.println(sb.toString());
        System.out.println("~~~ok~~~~");

    }


    /**
     * Default methods are emitted when there is no annotation or when index is not_analyzed. A
     * field marked analyzed, or with any other index value such as no, yields an empty string.
     */
    public String stringQueryBuild(String className,Field field) {
        StringBuilder sb = new StringBuilder();
        AggregateField aggregateField = field.getAnnotation(AggregateField.class);
        if (aggregateField!=null) {
            if (aggregateField.index().equals(AggregateField.IndexType.not_analyzed)) {
                buildStringDefaultQuery(className,field.getName(),sb);
            }
            if (aggregateField.index().equals(AggregateField.IndexType.analyzed)) {
            }
        }else{
            buildStringDefaultQuery(className,field.getName(),sb);
        }
        return sb.toString();
    }


    /**
     * Emits six methods: Eq and NotEq as term queries, Like as a wildcard query into the like
     * list, In and NotIn as terms queries over toJson(pram), and Sort. For example, for fieldName
     * name, nameEq("a\"b") adds {"term": {"name":"a\"b"}}.
     */
    private void buildStringDefaultQuery(String className, String fieldName, StringBuilder sb) {
        String methodEq = "public "+className+" "+fieldName+"Eq(String pram){\t\n" +
                "  must.add(\" {\\\"term\\\": {\\\""+fieldName+"\\\":\\\"\"+ escapeJson(pram) +\"\\\"}} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodEq);
        String methodNotEq = "public "+className+" "+fieldName+"NotEq(String pram){\t\n" +
                "  mustNot.add(\" {\\\"term\\\": {\\\""+fieldName+"\\\":\\\"\"+ escapeJson(pram) +\"\\\"}} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodNotEq);
        // Like adds no wildcard characters itself, so the caller puts * or ? in pram. The boost is
        // emitted as a quoted string, e.g. boost 2 gives "boost": "2".
        String methodLike = "public "+className+" "+fieldName+"Like(String pram,int boost){\t\n" +
                "  like.add(\" {\\\"wildcard\\\": {\\\""+fieldName+"\\\": {\\\"value\\\": \\\"\"+ escapeJson(pram) +\"\\\",\\\"boost\\\": \\\"\"+ boost +\"\\\"}}} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodLike);
        String methodIn = "public "+className+" "+fieldName+"In(List<String> pram){\t\n" +
                "  must.add(\" {\\\"terms\\\": {\\\""+fieldName+"\\\":\"+ toJson(pram) +\"}} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodIn);
        String methodNotIn = "public "+className+" "+fieldName+"NotIn(List<String> pram){\t\n" +
                "  mustNot.add(\" {\\\"terms\\\": {\\\""+fieldName+"\\\":\"+ toJson(pram) +\"}} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodNotIn);
        // The sort direction is lowercased before escaping, so "DESC" becomes "desc". A null type
        // throws in the generated code before anything is added.
        String methodSort = "public "+className+" "+fieldName+"Sort(String type){\t\n" +
                "  sort.add(\" {\\\""+fieldName+"\\\":\\\"\"+ escapeJson(type.toLowerCase()) + \"\\\"} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodSort);
    }


    /**
     * Numeric methods are skipped only when the annotation sets index to no. Both helpers map
     * boxed and primitive types to the same parameter type, so an Integer field gets int
     * parameters and its generated methods cannot receive null.
     */
    public String numberQueryBuild(String className,Field field) {
        StringBuilder sb = new StringBuilder();
        AggregateField aggregateField = field.getAnnotation(AggregateField.class);
        if (aggregateField==null || (aggregateField!=null&&!aggregateField.index().equals(AggregateField.IndexType.no))) {
            // classType types the scalar parameters. classTypeWrap types the In and NotIn lists,
            // because generics cannot take primitives.
            String classType =  getClassType(field.getType());
            String classTypeWrap = getClassTypeWrap(field.getType());
            buildNumberDefaultQuery(className,field.getName(),classType,classTypeWrap,sb);
        }
        return sb.toString();
    }

    private void buildNumberDefaultQuery(String className, String fieldName, String classType,String classTypeWrap,StringBuilder sb) {
        // With border true the bound is inclusive (gte), otherwise exclusive (gt). For example,
        // ageGreaterThanWithBorder(18, true) adds {"range": {"age": {"gte": 18}}} with the number
        // unquoted.
        String greaterThanWithBorder = "public "+className+" "+fieldName+"GreaterThanWithBorder("+classType+" pram,boolean border){\t\n" +
                "  \t if(border){\t\n" +
                " must.add(\" {\\\"range\\\": {\\\""+fieldName+"\\\": {\\\"gte\\\": \"+ pram +\"}}} \");\n" +
                "\t\t }else{\t\n" +
                " must.add( \"{\\\"range\\\": {\\\""+fieldName+"\\\": {\\\"gt\\\": \"+ pram +\"}}} \" );\t\n" +
                "\t}\n" +
                " return this;\n" +
                "\t}\n\n";
        sb.append(greaterThanWithBorder);
        // Mirrors the greater-than method, with lte for border true and lt for false.
        String lessThanWithBorder = "public "+className+" "+fieldName+"LessThanWithBorder("+classType+" pram,boolean border){\t\n" +
                "  \t if(border){\t\n" +
                " must.add(\" {\\\"range\\\": {\\\""+fieldName+"\\\": {\\\"lte\\\": \"+ pram +\"}}} \");\n" +
                "\t\t }else{\t\n" +
                " must.add( \"{\\\"range\\\": {\\\""+fieldName+"\\\": {\\\"lt\\\": \"+ pram +\"}}} \" );\t\n" +
                "\t}\n" +
                " return this;\n" +
                "\t}\n\n";
        sb.append(lessThanWithBorder);
        // Range methods emit the number bare, but Eq and NotEq quote it. For example, methodEq(5)
        // emits {"term": {"age":"5"}}.
        String methodEq = "public "+className+" "+fieldName+"Eq("+classType+" pram){\t\n" +
                "  must.add(\" {\\\"term\\\": {\\\""+fieldName+"\\\":\\\"\"+ pram +\"\\\"}} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodEq);
        String methodNotEq = "public "+className+" "+fieldName+"NotEq("+classType+" pram){\t\n" +
                "  mustNot.add(\" {\\\"term\\\": {\\\""+fieldName+"\\\":\\\"\"+ pram +\"\\\"}} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodNotEq);
        // The parameter named lt is the upper bound and gt the lower. For example,
        // ageBetweenWithBorder(30, 18, false) adds {"range": {"age": {"gt": 18,"lt": 30}}}. This
        // method is emitted on a single line.
        String betweenWithBorder = "public "+className+" "+fieldName+"BetweenWithBorder("+classType+" lt,"+classType+" gt,boolean border){"+
                "\tif(border){ must.add( \" {\\\"range\\\": {\\\""+fieldName+"\\\": {\\\"gte\\\": \"+ gt +\",\\\"lte\\\": \"+ lt +\"}}} \");" +
                "}else{ must.add( \" {\\\"range\\\": {\\\""+fieldName+"\\\": {\\\"gt\\\": \"+ gt +\",\\\"lt\\\": \"+ lt +\"}}} \");" +
                "\t}" +
                "return this;" +
                "\t}\n\n";
        sb.append(betweenWithBorder);
        // The list is serialized by toJson, so the inherited helper decides the JSON form of the
        // values.
        String methodIn = "public "+className+" "+fieldName+"In(List<"+classTypeWrap+"> pram){\t\n" +
                "  must.add(\" {\\\"terms\\\": {\\\""+fieldName+"\\\":\"+ toJson(pram) +\"}} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodIn);
        String methodNotIn = "public "+className+" "+fieldName+"NotIn(List<"+classTypeWrap+"> pram){\t\n" +
                "  mustNot.add(\" {\\\"terms\\\": {\\\""+fieldName+"\\\":\"+ toJson(pram) +\"}} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodNotIn);
        String methodSort = "public "+className+" "+fieldName+"Sort(String type){\t\n" +
                "  sort.add(\" {\\\""+fieldName+"\\\":\\\"\"+ escapeJson(type.toLowerCase()) + \"\\\"} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodSort);
    }

    /**
     * Falls through to double for anything not matched above. build passes only the listed numeric
     * types, so that fallback covers only double and Double.
     */
    private String getClassType(Class<?> clazz) {
        if (clazz.equals(int.class) || clazz.equals(Integer.class)) {
            return "int";
        }
        if (clazz.equals(long.class) || clazz.equals(Long.class)) {
            return "long";
        }
        if (clazz.equals(byte.class) || clazz.equals(Byte.class)) {
            return "byte";
        }
        if (clazz.equals(short.class) || clazz.equals(Short.class)) {
            return "short";
        }
        return "double";
    }

    /**
     * Checks types in the same order as getClassType, so the scalar and list types of one field
     * always agree, e.g. long and Long.
     */
    private String getClassTypeWrap(Class<?> clazz) {
        if (clazz.equals(int.class) || clazz.equals(Integer.class)) {
            return "Integer";
        }
        if (clazz.equals(long.class) || clazz.equals(Long.class)) {
            return "Long";
        }
        if (clazz.equals(byte.class) || clazz.equals(Byte.class)) {
            return "Byte";
        }
        if (clazz.equals(short.class) || clazz.equals(Short.class)) {
            return "Short";
        }
        return "Double";
    }



    /**
     * Like numbers, dates are skipped only when the annotation's index is no.
     */
    public String dateQueryBuild(String className,Field field) {
        StringBuilder sb = new StringBuilder();
        AggregateField aggregateField = field.getAnnotation(AggregateField.class);
        if (aggregateField==null || (aggregateField!=null&&!aggregateField.index().equals(AggregateField.IndexType.no))) {
            buildDateDefaultQuery(className,field.getName(),sb);
        }
        return sb.toString();
    }

    /**
     * Unlike numeric ranges, date bounds are passed through dateFormater and quoted as strings, so
     * the string format decides how the index compares them.
     */
    private void buildDateDefaultQuery(String className, String fieldName, StringBuilder sb) {
        String greaterThanWithBorder = "public "+className+" "+fieldName+"GreaterThanWithBorder(Date pram,boolean border){\t\n" +
                "  \t if(border){\t\n" +
                " must.add(\" {\\\"range\\\": {\\\""+fieldName+"\\\": {\\\"gte\\\": \\\"\"+ dateFormater(pram) +\"\\\"}}} \");\n" +
                "\t\t }else{\t\n" +
                " must.add( \"{\\\"range\\\": {\\\""+fieldName+"\\\": {\\\"gt\\\": \\\"\"+ dateFormater(pram) +\"\\\"}}} \" );\t\n" +
                "\t}\n" +
                " return this;\n" +
                "\t}\n\n";
        sb.append(greaterThanWithBorder);
        String lessThanWithBorder = "public "+className+" "+fieldName+"LessThanWithBorder(Date pram,boolean border){\t\n" +
                "  \t if(border){\t\n" +
                " must.add(\" {\\\"range\\\": {\\\""+fieldName+"\\\": {\\\"lte\\\": \\\"\"+ dateFormater(pram) +\"\\\"}}} \");\n" +
                "\t\t }else{\t\n" +
                " must.add( \"{\\\"range\\\": {\\\""+fieldName+"\\\": {\\\"lt\\\": \\\"\"+ dateFormater(pram) +\"\\\"}}} \" );\t\n" +
                "\t}\n" +
                " return this;\n" +
                "\t}\n\n";
        sb.append(lessThanWithBorder);
        // Eq and NotEq use a term query on the formatted string, so a match depends on the stored
        // value having exactly that format.
        String methodEq = "public "+className+" "+fieldName+"Eq(Date pram){\t\n" +
                "  must.add(\" {\\\"term\\\": {\\\""+fieldName+"\\\":\\\"\"+ dateFormater(pram) +\"\\\"}} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodEq);
        String methodNotEq = "public "+className+" "+fieldName+"NotEq(Date pram){\t\n" +
                "  mustNot.add(\" {\\\"term\\\": {\\\""+fieldName+"\\\":\\\"\"+ dateFormater(pram) +\"\\\"}} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodNotEq);
        // Uses the same naming as the numeric version: lt is the upper date and gt the lower, and
        // border picks between the gte/lte and gt/lt pairs.
        String betweenWithBorder = "public "+className+" "+fieldName+"BetweenWithBorder(Date lt,Date gt,boolean border){\n"+
                "\tif(border){ \n must.add( \" {\\\"range\\\": {\\\""+fieldName+"\\\": {\\\"gte\\\": \\\"\"+ dateFormater(gt) +\"\\\",\\\"lte\\\": \\\"\"+ dateFormater(lt) +\"\\\" }}} \");\n" +
                " }else{ \n must.add( \" {\\\"range\\\": {\\\""+fieldName+"\\\": {\\\"gt\\\": \\\"\"+ dateFormater(gt) +\"\\\",\\\"lt\\\": \\\"\"+ dateFormater(lt) +\"\\\"}}} \");" +
                "\t\n} return this;" +
                "\t\n}\n\n";
        sb.append(betweenWithBorder);
        String methodSort = "public "+className+" "+fieldName+"Sort(String type){\t\n" +
                "  sort.add(\" {\\\""+fieldName+"\\\":\\\"\"+ escapeJson(type.toLowerCase()) + \"\\\"} \");\t\n" +
                "  return this;\t\n" +
                "}\n\n";
        sb.append(methodSort);
    }









    /**
     * Uses the same annotation rule as numbers and dates: every value except index no emits the
     * list methods.
     */
    public String listQueryBuild(String className,Field field) {
        StringBuilder sb = new StringBuilder();
        AggregateField aggregateField = field.getAnnotation(AggregateField.class);
        if (aggregateField==null || (aggregateField!=null && !aggregateField.index().equals(AggregateField.IndexType.no))) {
            buildListDefaultQuery(className,field.getName(),sb);
        }
        return sb.toString();
    }

    /**
     * The list methods build match queries over the text from joinData, escaped and quoted. In
     * uses operator or, AllIn uses and, and NotIn sets no operator, which leaves the match default
     * of or. For example, tagsAllIn(list) adds {"match": {"tags" : {"query": "<joined>",
     * "operator" : "and" }}}.
     */
    private void buildListDefaultQuery(String className, String fieldName, StringBuilder sb) {
        String in = "public "+className+" "+fieldName+"In(List<?> list){\n" +
                " must.add( \"{\\\"match\\\": {\\\""+fieldName+"\\\" : {\\\"query\\\": \\\"\"+  escapeJson(joinData(list)) + \"\\\", \\\"operator\\\" : \\\"or\\\" }}} \");\n" +
                " return this;\n" +
                "}\n\n";
        sb.append(in);
        // Goes to mustNot, so a document is excluded when its field matches any of the joined
        // terms.
        String notIn = "public "+className+" "+fieldName+"NotIn(List<?> list){\n" +
                " mustNot.add( \"{\\\"match\\\": {\\\""+fieldName+"\\\" : {\\\"query\\\": \\\"\"+  escapeJson(joinData(list)) + \"\\\"}}} \");\n" +
                " return this;\n" +
                "}\n\n";
        sb.append(notIn);
        String allIn = "public "+className+" "+fieldName+"AllIn(List<?> list){\n" +
                " must.add( \"{\\\"match\\\": {\\\""+fieldName+"\\\" : {\\\"query\\\": \\\"\"+  escapeJson(joinData(list)) + \"\\\", \\\"operator\\\" : \\\"and\\\" }}} \");\n" +
                " return this;\n" +
                "}\n\n";
        sb.append(allIn);
    }










}
