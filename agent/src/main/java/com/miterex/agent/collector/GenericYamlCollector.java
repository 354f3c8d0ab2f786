package com.miterex.agent.collector;

import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.config.PlatformPaths;
import com.miterex.agent.detector.RetryDetector;
import com.miterex.agent.git.ProjectContextEnricher;
import com.miterex.agent.uploader.EventBuffer;
import com.miterex.contract.SourceTool;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * YAML 声明自定义 JSONL 插件（collector type: yaml + watchPath 指向 yaml 文件）。
 */
@Component
public class GenericYamlCollector extends AbstractSessionCollector {

    private final ObjectMapper objectMapper;
    private final EventBuffer eventBuffer;
    private final RetryDetector retryDetector;
    private final EventPayloadBuilder payloadBuilder;
    private final ProjectContextEnricher projectContextEnricher;
    private final List<YamlCollectorDefinition> definitions = new ArrayList<>();
    private final List<StandardJsonlCollector> delegates = new ArrayList<>();

    public GenericYamlCollector(AgentProperties properties,
                                ObjectMapper objectMapper,
                                EventBuffer eventBuffer,
                                RetryDetector retryDetector,
                                EventPayloadBuilder payloadBuilder,
                                ProjectContextEnricher projectContextEnricher) {
        super(properties);
        this.objectMapper = objectMapper;
        this.eventBuffer = eventBuffer;
        this.retryDetector = retryDetector;
        this.payloadBuilder = payloadBuilder;
        this.projectContextEnricher = projectContextEnricher;
        // This runs in the constructor, so only collectors already present in the properties at
        // construction time are picked up.
        reloadDefinitions();
    }

    @Override
    public SourceTool sourceTool() {
        // With several delegates, only the first one's tool is reported; CURSOR is reported when
        // none were loaded.
        return delegates.isEmpty() ? SourceTool.CURSOR : delegates.getFirst().sourceTool();
    }

    @Override
    public boolean isEnabled() {
        // Disabled when the registry flag is off or no valid YAML definition was found, so scan
        // has nothing to do.
        return properties.getPlatform().isPhase3YamlRegistry() && !definitions.isEmpty();
    }

    @Override
    public List<Path> watchPaths() {
        // These are the expanded watchPath values declared inside each YAML file, not the YAML
        // file paths in the properties.
        return definitions.stream().map(YamlCollectorDefinition::watchPath).toList();
    }

    @Override
    public void scan() {
        // Delegates scan one after another in the order they were loaded.
        for (StandardJsonlCollector delegate : delegates) {
            // An exception from one delegate propagates, and later delegates are not scanned in
            // that pass.
            delegate.scan();
        }
    }

    /**
     * Definitions and delegates are rebuilt together and stay index-aligned: one delegate per
     * accepted YAML file, each pointing at that file's own watchPath.
     */
    private void reloadDefinitions() {
        // Clearing first means a switched-off registry leaves both lists empty, so isEnabled
        // reports false.
        definitions.clear();
        delegates.clear();
        if (!properties.getPlatform().isPhase3YamlRegistry()) {
            return;
        }
        for (AgentProperties.CollectorConfig config : properties.getCollectors()) {
            // The type match ignores case; disabled entries are skipped before any file access.
            if (!"yaml".equalsIgnoreCase(config.getType()) || !config.isEnabled()) {
                continue;
            }
            // Here the configured watchPath names the YAML declaration itself, not the JSONL data
            // it describes.
            Path yamlPath = PlatformPaths.expandUserPath(config.getWatchPath());
            if (!Files.isRegularFile(yamlPath)) {
                continue;
            }
            try {
                JsonNode root = new YAMLMapper().readTree(yamlPath.toFile());
                // A missing key reads as an empty string, so a declaration without watchPath is
                // skipped.
                String watchPath = root.path("watchPath").asText();
                // A declaration naming a configType switches on a built-in collector
                // (CollectorAutoDiscovery) and is not read here.
                if (watchPath.isBlank() || !root.path("configType").asText().isBlank()) {
                    continue;
                }
                SourceTool tool;
                try {
                    // A missing or unknown sourceTool falls back to CURSOR; case is normalised so
                    // "cursor" and "CURSOR" both resolve.
                    tool = SourceTool.valueOf(root.path("sourceTool").asText("CURSOR").toUpperCase());
                } catch (Exception ex) {
                    tool = SourceTool.CURSOR;
                }
                Path expanded = PlatformPaths.expandUserPath(watchPath);
                definitions.add(new YamlCollectorDefinition(expanded, tool));
                // The anonymous subclass forces enablement, because the "yaml" type would
                // otherwise not match this tool's own collector settings, and pins the watch path
                // to the expanded value.
                delegates.add(new StandardJsonlCollector(properties, eventBuffer, retryDetector, objectMapper,
                        payloadBuilder, projectContextEnricher, tool, "yaml", expanded.toString()) {
                    @Override
                    public boolean isEnabled() {
                        return true;
                    }

                    @Override
                    public List<Path> watchPaths() {
                        return List.of(expanded);
                    }
                });
            } catch (Exception ignored) {
                // YAML 声明无法解析时跳过
            }
        }
    }

    private record YamlCollectorDefinition(Path watchPath, SourceTool sourceTool) {
    }
}
