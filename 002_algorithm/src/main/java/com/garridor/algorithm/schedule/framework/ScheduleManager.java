/*
 * At Spring startup, reads the YAML file named by schedule.ymlPath and requires both a "schedules"
 * map and a "global_var" map in it. It builds one Schedule for each schedules entry, whose value
 * is the path of that schedule's JSON config. Any failure throws a RuntimeException, which stops
 * the bean from being created.
 */
package com.garridor.algorithm.schedule.framework;

import com.google.common.collect.Maps;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.FileUtilities;

import java.io.Reader;
import java.util.Map;

import javax.annotation.PostConstruct;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

/**
 * Schedule管理器
 */
@Slf4j
@Component
public class ScheduleManager {
    /**
     * Holds the initialized schedules under their names from the schedules map.
     */
    private Map<String, Schedule> scheduleMap = Maps.newConcurrentMap();
    @Value("${schedule.ymlPath}")
    private String ymlPath;

    @SuppressWarnings("unchecked")
    @PostConstruct
    private void construct() {
        log.info("init ScheduleManager: {}", this.ymlPath);
        ContextReader config;
        try (Reader configReader = FileUtilities.getReader(this.ymlPath)) {
            config = new ContextReader(new Yaml().loadAs(configReader, Map.class));
        } catch (Exception e) {
            log.error("Failed to create file reader for " + this.ymlPath);
            throw new RuntimeException("Failed to create file reader for " + this.ymlPath);
        }

        // Only the presence of global_var is checked here. The whole YAML root is what each
        // Schedule gets as its global variables, so paths in schedule configs resolve from the
        // root.
        Map<String, Object> scheduleVar = config.readName("schedules", Map.class).orElse(null);
        Map<String, Object> globalVar = config.readName("global_var", Map.class).orElse(null);
        if (ObjectUtils.anyNull(scheduleVar, globalVar)) {
            log.error("Missing schedules/global_var in yml file: {}", this.ymlPath);
            throw new RuntimeException("Missing schedules/global_var in yml file: " + this.ymlPath);
        }

        scheduleVar.forEach((k, v) -> {
            Schedule schedule = new Schedule();
            // The value is converted with toString, so each entry should be a file path string.
            if (!schedule.initialize(v.toString(), config)) {
                log.error("Failed to initialize schedule with config: {}", v);
                throw new RuntimeException("Failed to initialize schedule with config: " + v);
            }
            scheduleMap.put(k, schedule);
        });
    }
}
