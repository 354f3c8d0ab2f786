package com.miterex.agent.collector;

import com.miterex.agent.config.AgentProperties;
import com.miterex.contract.SourceToolCatalog;
import com.miterex.contract.SourceToolDescriptor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import jakarta.annotation.PostConstruct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 读取 type 为 yaml 的 collector 所指向的 YAML 文件，按其中的 configType/watchPath 启用对应 collector。
 */
@Component
public class CollectorAutoDiscovery {

    private static final Logger log = LoggerFactory.getLogger(CollectorAutoDiscovery.class);

    private final AgentProperties properties;
    private final ObjectMapper objectMapper;

    public CollectorAutoDiscovery(AgentProperties properties, ObjectMapper objectMapper) {
        this.properties = properties;
        this.objectMapper = objectMapper;
    }

    @PostConstruct
    public void discover() {
        // Discovery runs once after construction and mutates the shared collector list, so the
        // phase-3 flag must be set before startup.
        if (!properties.getPlatform().isPhase3YamlRegistry()) {
            // Without the flag, no YAML sidecar is read and the collector list stays as
            // configured.
            return;
        }
        loadYamlSidecars();
    }

    /**
     * Each enabled collector of type yaml names a sidecar file; a missing, unreadable or
     * incomplete file is only logged and skipped, so one bad entry never stops the rest from
     * loading.
     */
    private void loadYamlSidecars() {
        // Iterates over a copy because upsertCollector may add to the same list during the loop.
        for (AgentProperties.CollectorConfig config : List.copyOf(properties.getCollectors())) {
            if (!"yaml".equalsIgnoreCase(config.getType()) || !config.isEnabled()) {
                continue;
            }
            // A null watchPath becomes an empty path. That is not a regular file, so it only
            // produces the warning below.
            Path yamlPath = Path.of(expandHome(config.getWatchPath()));
            if (!Files.isRegularFile(yamlPath)) {
                log.warn("YAML collector config not found: {}", yamlPath);
                continue;
            }
            try {
                // Read as YAML, which also takes JSON text; any parse failure lands in the catch
                // below.
                JsonNode root = new YAMLMapper().readTree(yamlPath.toFile());
                String configType = root.path("configType").asText();
                String watchPath = root.path("watchPath").asText();
                // asText() on a missing node yields an empty string, so an absent key and a blank
                // value are both rejected here.
                if (!configType.isBlank() && !watchPath.isBlank()) {
                    upsertCollector(configType, watchPath);
                    log.info("Loaded YAML collector definition {} from {}", configType, yamlPath);
                } else {
                    log.warn("Invalid YAML collector config (missing configType/watchPath): {}", yamlPath);
                }
            } catch (Exception ex) {
                log.warn("Failed to load YAML collector config {}: {}", yamlPath, ex.getMessage());
            }
        }
    }

    /**
     * Entries that already exist in configuration are left alone, and a catalog default is added
     * only when its path exists on disk.
     */
    private void autoDiscoverFromCatalog() {
        for (SourceToolDescriptor descriptor : SourceToolCatalog.all()) {
            if (!properties.isCollectorAvailable(descriptor.configType())) {
                continue;
            }
            if (hasCollectorConfig(descriptor.configType())) {
                continue;
            }
            Path watchPath = Path.of(expandHome(descriptor.defaultWatchPath()));
            if (Files.exists(watchPath)) {
                upsertCollector(descriptor.configType(), descriptor.defaultWatchPath());
                log.info("Auto-discovered collector {} at {}", descriptor.configType(), watchPath);
            }
        }
    }

    private boolean hasCollectorConfig(String configType) {
        // An entry with a null type never matches.
        return properties.getCollectors().stream()
                .anyMatch(c -> configType.equalsIgnoreCase(c.getType()));
    }

    /**
     * Matching is case-insensitive. An existing entry keeps its own non-blank watchPath and is
     * only switched on; a new entry is added only when no type matches.
     */
    private void upsertCollector(String configType, String watchPath) {
        for (AgentProperties.CollectorConfig existing : properties.getCollectors()) {
            // An entry with a null type never matches, since equalsIgnoreCase returns false for
            // null.
            if (configType.equalsIgnoreCase(existing.getType())) {
                if (existing.getWatchPath() == null || existing.getWatchPath().isBlank()) {
                    existing.setWatchPath(watchPath);
                }
                existing.setEnabled(true);
                return;
            }
        }
        AgentProperties.CollectorConfig config = new AgentProperties.CollectorConfig();
        config.setType(configType);
        config.setEnabled(true);
        config.setWatchPath(watchPath);
        // The new entry goes into the shared properties list, so later readers of getCollectors
        // see it.
        properties.getCollectors().add(config);
    }

    /**
     * Only a leading "~/" is expanded, e.g. "~/logs" becomes the user.home value plus "/logs";
     * null becomes an empty path.
     */
    private String expandHome(String path) {
        if (path == null) {
            return "";
        }
        if (path.startsWith("~/")) {
            return System.getProperty("user.home") + path.substring(1);
        }
        return path;
    }
}
