package com.miterex.agent.collector;

import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.detector.RetryDetector;
import com.miterex.agent.git.ProjectContextEnricher;
import com.miterex.agent.uploader.EventBuffer;
import com.miterex.contract.SourceTool;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Wires JSONL transcript collectors using {@link StandardJsonlCollector}.
 */
@Configuration
public class ExtendedCollectorConfig {

    /**
     * Each bean shares the same StandardJsonlCollector and differs only in source tool, collector
     * name and transcript directory; the directory is written with "~" and is expanded inside the
     * collector.
     */
    @Bean
    SessionCollector windsurfCollector(
            AgentProperties properties,
            EventBuffer eventBuffer,
            RetryDetector retryDetector,
            ObjectMapper objectMapper,
            EventPayloadBuilder payloadBuilder,
            ProjectContextEnricher projectContextEnricher) {
        return new StandardJsonlCollector(
                properties, eventBuffer, retryDetector, objectMapper,
                payloadBuilder, projectContextEnricher,
                SourceTool.WINDSURF, "windsurf", "~/.codeium/windsurf/cascade");
    }

    @Bean
    SessionCollector continueCollector(
            AgentProperties properties,
            EventBuffer eventBuffer,
            RetryDetector retryDetector,
            ObjectMapper objectMapper,
            EventPayloadBuilder payloadBuilder,
            ProjectContextEnricher projectContextEnricher) {
        return new StandardJsonlCollector(
                properties, eventBuffer, retryDetector, objectMapper,
                payloadBuilder, projectContextEnricher,
                SourceTool.CONTINUE, "continue", "~/.continue/sessions");
    }

    @Bean
    SessionCollector clineCollector(
            AgentProperties properties,
            EventBuffer eventBuffer,
            RetryDetector retryDetector,
            ObjectMapper objectMapper,
            EventPayloadBuilder payloadBuilder,
            ProjectContextEnricher projectContextEnricher) {
        return new StandardJsonlCollector(
                properties, eventBuffer, retryDetector, objectMapper,
                payloadBuilder, projectContextEnricher,
                SourceTool.CLINE, "cline", "~/.cline/logs");
    }

    @Bean
    SessionCollector aiderCollector(
            AgentProperties properties,
            EventBuffer eventBuffer,
            RetryDetector retryDetector,
            ObjectMapper objectMapper,
            EventPayloadBuilder payloadBuilder,
            ProjectContextEnricher projectContextEnricher) {
        return new StandardJsonlCollector(
                properties, eventBuffer, retryDetector, objectMapper,
                payloadBuilder, projectContextEnricher,
                SourceTool.AIDER, "aider", "~/.aider");
    }

    @Bean
    SessionCollector openCodeCollector(
            AgentProperties properties,
            EventBuffer eventBuffer,
            RetryDetector retryDetector,
            ObjectMapper objectMapper,
            EventPayloadBuilder payloadBuilder,
            ProjectContextEnricher projectContextEnricher) {
        return new StandardJsonlCollector(
                properties, eventBuffer, retryDetector, objectMapper,
                payloadBuilder, projectContextEnricher,
                SourceTool.OPENCODE, "opencode", "~/.opencode/sessions");
    }

    @Bean
    SessionCollector kiroIdeCollector(
            AgentProperties properties,
            EventBuffer eventBuffer,
            RetryDetector retryDetector,
            ObjectMapper objectMapper,
            EventPayloadBuilder payloadBuilder,
            ProjectContextEnricher projectContextEnricher) {
        return new StandardJsonlCollector(
                properties, eventBuffer, retryDetector, objectMapper,
                payloadBuilder, projectContextEnricher,
                SourceTool.KIRO_IDE, "kiro_ide",
                "~/Library/Application Support/Kiro/User/globalStorage/kiro.kiroagent");
    }
}
