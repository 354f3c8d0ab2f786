package com.miterex.agent.discovery;

import static com.miterex.agent.TestAgent.write;
import static org.assertj.core.api.Assertions.assertThat;

import com.miterex.agent.AgentApplication;
import com.miterex.agent.TestAgent;
import com.miterex.agent.config.AgentProperties;
import com.miterex.contract.InstallationTier;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CollectorDiscoveryServiceTest {

    @TempDir
    Path home;
    String realHome;

    @BeforeEach
    void useTemporaryHome() {
        // user.home is set for the whole JVM, so default watch folders resolve inside the
        // temporary home. It is put back after each test.
        realHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", realHome);
    }

    private AgentProperties.CollectorConfig entry(AgentProperties properties, String type, String folder,
                                                 AgentProperties.DiscoveryMode mode) {
        AgentProperties.CollectorConfig config = TestAgent.collector(type, home.resolve(folder));
        config.setDiscoveryMode(mode);
        properties.getCollectors().add(config);
        return config;
    }

    private void staleLog(Path file) throws Exception {
        write(file, "{}");
        // Dating the file 90 days back makes an AUTO folder count as STALE.
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(90, ChronoUnit.DAYS)));
    }

    @Test
    void statusesAndOnlyFoundOrEnabledFixedPathsTurnCollectorsOn() throws Exception {
        AgentProperties properties = TestAgent.properties(home);
        // Tier 2 is needed so that warp gets a status at all.
        properties.getPlatform().setInstallationTier(InstallationTier.TIER_2_ANALYTICS);
        entry(properties, "codex", "fresh", AgentProperties.DiscoveryMode.AUTO);
        write(home.resolve("fresh/a.jsonl"), "{}");
        entry(properties, "kiro", "old", AgentProperties.DiscoveryMode.AUTO);
        staleLog(home.resolve("old/a.jsonl"));
        entry(properties, "copilot", "nothing-here", AgentProperties.DiscoveryMode.AUTO);
        entry(properties, "cursor", "fixed", AgentProperties.DiscoveryMode.FIXED);
        staleLog(home.resolve("fixed/a.jsonl"));
        CollectorDiscoveryService service = new CollectorDiscoveryService(properties, List.of());

        Map<String, CollectorDiscoveryService.Status> statuses = service.refresh().stream()
                .collect(Collectors.toMap(CollectorDiscoveryService.Result::configType,
                        CollectorDiscoveryService.Result::status));

        // FOUND needs a recent log and STALE an old one. MISSING means no folder. CONFIGURED is a
        // FIXED entry whatever its age. warp shows up although it was never added, while
        // claude_cowork does not.
        assertThat(statuses).containsEntry("codex", CollectorDiscoveryService.Status.FOUND)
                .containsEntry("kiro", CollectorDiscoveryService.Status.STALE)
                .containsEntry("copilot", CollectorDiscoveryService.Status.MISSING)
                .containsEntry("cursor", CollectorDiscoveryService.Status.CONFIGURED)
                .containsEntry("warp", CollectorDiscoveryService.Status.SKIPPED)
                .doesNotContainKey("claude_cowork");
        // Only FOUND and FIXED entries switch on. A found entry also reports the folder it was
        // found in.
        assertThat(service.isDiscoveredEnabled("codex")).isTrue();
        assertThat(service.discoveredWatchPath("codex")).contains(home.resolve("fresh"));
        assertThat(service.isDiscoveredEnabled("cursor")).isTrue();
        assertThat(service.isDiscoveredEnabled("kiro")).isFalse();
        assertThat(service.isDiscoveredEnabled("copilot")).isFalse();

        // Turning auto-discovery off disables even a found collector.
        properties.getPlatform().setAutoDiscovery(false);
        assertThat(service.isDiscoveredEnabled("codex")).isFalse();
    }

    @Test
    void discoverCommandPrintsTheResultsAsJsonAndExits() throws Exception {
        // Logs are placed under the default folders of the temporary home, which the child process
        // gets through -Duser.home.
        write(home.resolve(".codex/sessions/2026/12/01/rollout-2026-12-01T10-00-00-c1.jsonl"), "{}");
        write(home.resolve(".cursor/projects/ws/agent-transcripts/t1/t1.jsonl"), "{}");
        write(home.resolve(".config/Kiro/User/globalStorage/kiro.kiroagent/k1.jsonl"), "{}");
        // The child runs on the same Java executable and classpath as the test. The WARN log level
        // keeps most log lines out of stdout.
        String java = ProcessHandle.current().info().command().orElse("java");
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + home, AgentApplication.class.getName(),
                "--agent.cli.command=discover", "--agent.platform.installation-tier=TIER_2_ANALYTICS",
                "--logging.level.root=WARN")
                .redirectErrorStream(true).start();
        // Output is read to the end before waiting, and the child gets 60 seconds to exit.
        String output = new String(process.getInputStream().readAllBytes());
        assertThat(process.waitFor(60, TimeUnit.SECONDS)).isTrue();
        assertThat(process.exitValue()).as(output).isZero();

        // Parsing starts at the first '[' so that any log lines printed before the JSON are
        // skipped.
        List<Map<String, Object>> rows = TestAgent.objectMapper().readValue(
                output.substring(output.indexOf('[')), new com.fasterxml.jackson.core.type.TypeReference<>() { });
        // contains, not containsExactly, so rows for other collector types may also appear.
        assertThat(rows).extracting(row -> row.get("configType") + " " + row.get("status") + " " + row.get("watchPath"))
                .contains("cursor FOUND " + home.resolve(".cursor/projects"),
                        "claude_code MISSING " + home.resolve(".claude/projects"),
                        "codex FOUND " + home.resolve(".codex/sessions"),
                        "kiro_ide FOUND " + home.resolve(".config/Kiro/User/globalStorage/kiro.kiroagent"));
    }
}
