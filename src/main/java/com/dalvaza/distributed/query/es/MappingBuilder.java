/*
 * Builds an Elasticsearch type mapping as nested maps by reflecting over the fields a class
 * declares. Each field whose type is String, a primitive number, boolean, Date or List gets a
 * property entry keyed by its name, and every entry sets include_in_all to false. The result has
 * the shape {typeName: {dynamic, properties}}.
 */
package com.dalvaza.distributed.query.es;

import com.dalvaza.distributed.query.bean.AggregateField;
import com.izhaowo.code.base.utils.AssertUtil;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MappingBuilder {

    /**
     * Fields of any other type, boxed numbers such as Integer included, get no entry.
     * getDeclaredFields returns static and private fields but not inherited ones, so a static long
     * such as serialVersionUID is mapped too.
     */
    public static Map<String, Object> createMapping(String typeName, Class<?> clazz) {
        Map<String, Object> properties = new HashMap<String, Object>();
        Map<String, Object> typeDetail = new HashMap<String, Object>();
        typeDetail.put("dynamic", "dynamic");
        typeDetail.put("properties", properties);
        Map<String, Object> types = new HashMap<String, Object>();
        types.put(typeName, typeDetail);
        Field[] fields = clazz.getDeclaredFields();
        for (Field field : fields) {
            // The checks compare exact Class objects, so only a field declared as String matches
            // here. In the same way, int.class matches only the primitive int, never Integer.
            if (field.getType().equals(String.class)) {
                Map<String, Object> fieldMap = new HashMap<String, Object>();
                AggregateField annotation = field.getAnnotation(AggregateField.class);
                // With AggregateField the index and analyzer values come from the annotation;
                // without it the field is kept whole as one unanalyzed term.
                if (!AssertUtil.isNull(annotation)) {
                    fieldMap.put("type", "string");
                    fieldMap.put("index", annotation.index());
                    fieldMap.put("analyzer", annotation.analyzer());
                    fieldMap.put("include_in_all", "false");
                } else {
                    fieldMap.put("type", "string");
                    fieldMap.put("index", "not_analyzed");
                    fieldMap.put("include_in_all", "false");
                }
                properties.put(field.getName(), fieldMap);
            }
            if (field.getType().equals(int.class)) {
                Map<String, Object> fieldMap = new HashMap<String, Object>();
                fieldMap.put("type", "integer");
                fieldMap.put("include_in_all", "false");
                properties.put(field.getName(), fieldMap);
            }
            if (field.getType().equals(long.class)) {
                Map<String, Object> fieldMap = new HashMap<String, Object>();
                fieldMap.put("type", "long");
                fieldMap.put("include_in_all", "false");
                properties.put(field.getName(), fieldMap);
            }
            if (field.getType().equals(byte.class)) {
                Map<String, Object> fieldMap = new HashMap<String, Object>();
                fieldMap.put("type", "byte");
                fieldMap.put("include_in_all", "false");
                properties.put(field.getName(), fieldMap);
            }
            if (field.getType().equals(short.class)) {
                Map<String, Object> fieldMap = new HashMap<String, Object>();
                fieldMap.put("type", "short");
                fieldMap.put("include_in_all", "false");
                properties.put(field.getName(), fieldMap);
            }
            if (field.getType().equals(double.class)) {
                Map<String, Object> fieldMap = new HashMap<String, Object>();
                fieldMap.put("type", "double");
                fieldMap.put("include_in_all", "false");
                properties.put(field.getName(), fieldMap);
            }
            if (field.getType().equals(float.class)) {
                Map<String, Object> fieldMap = new HashMap<String, Object>();
                fieldMap.put("type", "float");
                fieldMap.put("include_in_all", "false");
                properties.put(field.getName(), fieldMap);
            }
            if (field.getType().equals(boolean.class)) {
                Map<String, Object> fieldMap = new HashMap<String, Object>();
                fieldMap.put("type", "boolean");
                fieldMap.put("include_in_all", "false");
                properties.put(field.getName(), fieldMap);
            }
            if (field.getType().equals(Date.class)) {
                Map<String, Object> fieldMap = new HashMap<String, Object>();
                fieldMap.put("type", "date");
                fieldMap.put("include_in_all", "false");
                // Accepts ISO-style date-time text or epoch milliseconds, which covers the
                // yyyy-MM-dd'T'HH:mm:ss pattern used elsewhere in this package.
                fieldMap.put("format", "strict_date_optional_time||epoch_millis");
                properties.put(field.getName(), fieldMap);
            }

            // Matches fields declared as List with any element type, but not ones declared as
            // ArrayList. The values are analyzed text split on whitespace, so space-joined values
            // become one term each.
            if (field.getType().equals(List.class)) {
                Map<String, Object> fieldMap = new HashMap<String, Object>();
                fieldMap.put("type", "string");
                fieldMap.put("include_in_all", "false");
                fieldMap.put("index", "analyzed");
                fieldMap.put("analyzer", "whitespace");
                properties.put(field.getName(), fieldMap);
            }
        }
        return types;
    }
}
