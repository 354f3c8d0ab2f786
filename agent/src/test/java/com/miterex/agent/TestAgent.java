package com.miterex.agent;

import static org.assertj.core.api.Assertions.assertThat;

import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.uploader.EventBuffer;
import com.miterex.contract.IngestBatchItem;
import com.miterex.contract.IngestItemType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

/**
 * Test helpers: settings whose files live in a temporary folder, the JSON mapper as Spring Boot
 * configures it, and readers of what the buffer holds.
 */
public final class TestAgent {

    private TestAgent() {
    }

    /**
     * Every file the agent writes points into dir, so each test gets its own buffer database, id
     * file and lock file.
     */
    public static AgentProperties properties(Path dir) {
        AgentProperties properties = new AgentProperties();
        properties.getUpload().setBufferPath(dir.resolve("buffer.db").toString());
        properties.getIdentity().setIdFile(dir.resolve("agent-id").toString());
        properties.getIdentity().setLockFile(dir.resolve("agent.lock").toString());
        return properties;
    }

    public static AgentProperties.CollectorConfig collector(String type, Path watchPath) {
        AgentProperties.CollectorConfig config = new AgentProperties.CollectorConfig();
        config.setType(type);
        config.setWatchPath(watchPath.toString());
        config.setDiscoveryMode(AgentProperties.DiscoveryMode.FIXED);
        return config;
    }

    /**
     * Dates are written as ISO strings, not numeric timestamps, so tests can compare "startedAt"
     * with text such as "2026-01-01T10:00:00Z".
     */
    public static ObjectMapper objectMapper() {
        return Jackson2ObjectMapperBuilder.json()
                .featuresToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .build();
    }

    public static EventBuffer buffer(AgentProperties properties) {
        return new EventBuffer(properties, objectMapper());
    }

    /** The payloads of the buffered rows of one type, in drain order. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> payloads(EventBuffer buffer, IngestItemType type) {
        // Tests read the same buffer several times and expect the same rows each time. 10,000 is
        // only an upper bound, far above what any test writes.
        return buffer.drain(10_000).items().stream()
                .filter(item -> item.type() == type)
                .map(item -> (Map<String, Object>) item.payload())
                .toList();
    }

    public static List<String> keys(EventBuffer buffer) {
        return buffer.drain(10_000).items().stream().map(IngestBatchItem::idempotencyKey).toList();
    }

    /**
     * Parent folders are created first, and every line, the last one too, ends in a newline.
     */
    public static Path write(Path file, String... lines) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.join("\n", lines) + "\n");
        return file;
    }

    /** Runs git in dir, failing the test when it fails. */
    public static String git(Path dir, String... args) throws Exception {
        // The identity is passed per call so commits work on a machine with no global git user
        // configured.
        List<String> command = new ArrayList<>(List.of("git", "-C", dir.toString(),
                "-c", "user.name=Test", "-c", "user.email=test@example.com"));
        command.addAll(List.of(args));
        // Output is read to the end before waitFor, so a full pipe cannot stall the child. Stderr
        // is merged so it becomes the assertion message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes()).trim();
        assertThat(process.waitFor()).as(output).isZero();
        return output;
    }

    /** A new repository in dir with one commit on branch main. */
    public static Path repository(Path dir) throws Exception {
        Files.createDirectories(dir);
        // -b main fixes the branch name whatever init.defaultBranch says.
        git(dir, "init", "-q", "-b", "main");
        // An empty commit is enough to give the repository a HEAD.
        git(dir, "commit", "-q", "--allow-empty", "-m", "first");
        // Symlinks are resolved, which is the form git prints for a work tree.
        return dir.toRealPath();
    }
}
