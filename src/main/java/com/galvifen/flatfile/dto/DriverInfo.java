/*
 * Holds the settings for one connection; Lombok's @Data supplies getters, setters, equals,
 * hashCode and toString.
 */
package com.galvifen.flatfile.dto;

import com.galvifen.utils.FlatFileDriverConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Data;

@Data
public class DriverInfo {
    private String strategy;
    private String persistentLocation;
    private String extension;
    private String sessionId;
    private String filePath;
    private String tableName;
    private List<String> extensions;
    private Map<String,String> functions;
    private Map<String,Object> config;

    private Map<String,Object> secret;

    /**
     * Each instance starts with a fresh random session id, the in-memory strategy and an empty
     * config map; every other field stays null until set.
     */
    public DriverInfo(){
        this.sessionId = UUID.randomUUID().toString();
        this.strategy = FlatFileDriverConstants.IN_MEMORY;
        this.config = new HashMap<>();
    }
}
