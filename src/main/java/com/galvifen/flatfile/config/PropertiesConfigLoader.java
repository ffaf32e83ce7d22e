/*
 * Copies driver properties onto a DriverInfo by reflection. Each declared field whose name is a
 * property key with a non-blank value gets that value converted to the field's type, and the same
 * instance is returned.
 */
package com.galvifen.flatfile.config;

import com.galvifen.flatfile.dto.DriverInfo;
import com.galvifen.jdbc.MapperHolder;
import com.galvifen.utils.ConversionUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertiesConfigLoader {
    private static final Logger log = LoggerFactory.getLogger(PropertiesConfigLoader.class);

    private PropertiesConfigLoader(){

    }
    public static DriverInfo load(DriverInfo info, Properties properties) {
        // Null or empty properties leave info untouched.
        if (!validateProperties(properties))
            return info;
        Field[] fields = info.getClass().getDeclaredFields();
        for (Field field : fields) {
            // Needed because the DriverInfo fields are private.
            field.setAccessible(true);
            String fieldName = field.getName();
            Class<?> fieldType = field.getType();
            if (properties.containsKey(fieldName)) {
                String val = properties.getProperty(fieldName);
                // Blank values are skipped so that they cannot clear constructor defaults such as
                // strategy or sessionId.
                if (!StringUtils.isBlank(val)){
                    setValue(val,field,info,fieldType);
                }
            }
        }
        return info;
    }

    private static final boolean validateProperties(Properties properties) {
        if (properties == null || properties.isEmpty())
            return false;
        return true;
    }

    /**
     * Converts by declared field type: strings as they are, and Boolean via Boolean.valueOf, so
     * anything but "true" (any case) is false. List goes through ConversionUtils.toList and Map
     * through the shared mapper's readValue; fields of other types are left alone.
     */
    private static final void setValue(String value, Field field, DriverInfo info, Class<?> clazz) {
        try {
            if (clazz == String.class) {
                field.set(info, value);
            } else if (clazz == Boolean.class) {
                field.set(info, Boolean.valueOf(value));
            } else if (clazz == List.class) {
                field.set(info, ConversionUtils.toList(value));
            }else if(clazz == Map.class){
                field.set(info,MapperHolder.INSTANCE.mapper.readValue(value, Map.class));
            }
        } catch (Exception e) {
            log.error("Error occurred ",e);
        }
    }

}
