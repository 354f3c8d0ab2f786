package com.miterex.agent.collector;

import static com.miterex.agent.TestAgent.payloads;
import static com.miterex.agent.TestAgent.write;
import static org.assertj.core.api.Assertions.assertThat;

import com.miterex.agent.TestAgent;
import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.detector.RetryDetector;
import com.miterex.agent.git.ProjectContextEnricher;
import com.miterex.agent.uploader.EventBuffer;
import com.miterex.contract.IngestItemType;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A tool declared in a YAML file registered as a "yaml" collector, either collected generically or
 * handed to a known collector type.
 */
class YamlDeclarationTest {

    @TempDir
    Path dir;
    AgentProperties properties;

    @BeforeEach
    void setUp() {
        properties = TestAgent.properties(dir);
    }

    /**
     * The file is always mytool.yaml in dir. Each call overwrites it and adds one more "yaml"
     * entry to the config.
     */
    private void declare(String... lines) throws Exception {
        properties.getCollectors().add(TestAgent.collector("yaml", write(dir.resolve("mytool.yaml"), lines)));
    }

    @Test
    void genericYamlCollectorCollectsTheDeclaredFolderUnderItsTool() throws Exception {
        Path logs = dir.resolve("logs");
        // The "#" comment line is allowed. The lower-case "continue" comes out as source tool
        // CONTINUE.
        declare("# a custom JSONL tool", "sourceTool: continue", "watchPath: " + logs);
        write(logs.resolve("s1.jsonl"), "{\"role\":\"user\",\"content\":\"rename the module\"}");
        EventBuffer buffer = TestAgent.buffer(properties);
        GenericYamlCollector collector = new GenericYamlCollector(properties, TestAgent.objectMapper(), buffer,
                new RetryDetector(), new EventPayloadBuilder(properties),
                new ProjectContextEnricher(properties, buffer, List.of()));

        // Declaring the folder is enough to switch the generic collector on.
        assertThat(collector.isEnabled()).isTrue();
        collector.scan();

        assertThat(payloads(buffer, IngestItemType.TASK_START)).singleElement().satisfies(start -> {
            assertThat(start).containsEntry("sourceTool", "CONTINUE")
                    .containsEntry("description", "rename the module");
        });
    }

    @Test
    void autoDiscoverySwitchesOnTheDeclaredCollector() throws Exception {
        // configType names a built-in collector type, so the declaration goes to that collector
        // instead of the generic one.
        declare("configType: claude_code", "watchPath: ~/work/claude-logs");

        new CollectorAutoDiscovery(properties, TestAgent.objectMapper()).discover();

        assertThat(properties.getCollectors()).filteredOn(c -> "claude_code".equals(c.getType()))
                .singleElement().satisfies(claude -> {
                    assertThat(claude.isEnabled()).isTrue();
                    // The watch path is kept as written, with "~" not expanded.
                    assertThat(claude.getWatchPath()).isEqualTo("~/work/claude-logs");
                });
        EventBuffer buffer = TestAgent.buffer(properties);
        GenericYamlCollector generic = new GenericYamlCollector(properties, TestAgent.objectMapper(), buffer,
                new RetryDetector(), new EventPayloadBuilder(properties),
                new ProjectContextEnricher(properties, buffer, List.of()));
        // A declaration taken over by claude_code is not also watched by the generic collector.
        assertThat(generic.watchPaths()).isEmpty();
    }

    @Test
    void declarationMissingAKeyOrUnreadableChangesNothing() throws Exception {
        // Without watchPath, no collector is added. Only the "yaml" entry itself remains.
        declare("configType: windsurf");
        new CollectorAutoDiscovery(properties, TestAgent.objectMapper()).discover();
        assertThat(properties.getCollectors()).extracting(AgentProperties.CollectorConfig::getType)
                .containsExactly("yaml");

        // Cleared so that the second declaration leaves exactly one entry to count.
        properties.getCollectors().clear();
        // YAML that cannot be parsed adds nothing and does not make discover throw.
        declare("watchPath: [unclosed");
        new CollectorAutoDiscovery(properties, TestAgent.objectMapper()).discover();
        assertThat(properties.getCollectors()).hasSize(1);
    }
}
