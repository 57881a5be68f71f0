/*
 * Bean helpers backed by one shared Jackson ObjectMapper and Spring's BeanWrapper. toJson
 * serializes an object, and toMap and toMapDelayering list an object's readable top-level
 * properties without converting nested values.
 */
package com.cytetor.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

public class BeanConvert {

    /**
     * One mapper is shared by all calls; Jackson's ObjectMapper can be shared across threads once
     * it is configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static String toJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // A serialization failure falls back to String.valueOf instead of throwing, so the
            // caller still gets text.
            return String.valueOf(object);
        }
    }

    /**
     * 只解析一层: 对象的可读属性及其原值
     */
    public static Map<String, Object> toMapDelayering(Object object) {
        return toMap(object);
    }

    /**
     * 同 toMapDelayering, 但不含 ignoredProperties 中的属性
     */
    public static Map<String, Object> toMap(Object object, String... ignoredProperties) {
        List<String> ignored = Arrays.asList(ignoredProperties);
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(object);
        Map<String, Object> map = new LinkedHashMap<>();
        for (PropertyDescriptor descriptor : wrapper.getPropertyDescriptors()) {
            String name = descriptor.getName();
            // The class property that comes from getClass is skipped, as are write-only properties
            // and ignored names; entries keep the order in which the wrapper returns its
            // descriptors.
            if (!"class".equals(name) && wrapper.isReadableProperty(name) && !ignored.contains(name)) {
                map.put(name, wrapper.getPropertyValue(name));
            }
        }
        return map;
    }
}
