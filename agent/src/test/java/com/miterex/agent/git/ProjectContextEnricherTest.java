package com.miterex.agent.git;

import static com.miterex.agent.TestAgent.git;
import static com.miterex.agent.TestAgent.payloads;
import static com.miterex.agent.TestAgent.write;
import static org.assertj.core.api.Assertions.assertThat;

import com.miterex.agent.TestAgent;
import com.miterex.agent.collector.ClaudeCodeCollector;
import com.miterex.agent.collector.EventPayloadBuilder;
import com.miterex.agent.collector.ParseHealthTracker;
import com.miterex.agent.collector.StandardJsonlCollector;
import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.detector.RetryDetector;
import com.miterex.agent.uploader.EventBuffer;
import com.miterex.contract.InstallationTier;
import com.miterex.contract.IngestItemType;
import com.miterex.contract.ProjectContextKeys;
import com.miterex.contract.SourceTool;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks that a task start gets git context either from the session's workspace folder or from its
 * first edit, and only at TIER_2 or above.
 */
class ProjectContextEnricherTest {

    @TempDir
    Path dir;
    Path repo;
    AgentProperties properties;
    EventBuffer buffer;
    ProjectContextEnricher enricher;

    @BeforeEach
    void setUp() throws Exception {
        // The dash in the folder name must be told apart from the path separators.
        repo = TestAgent.repository(dir.resolve("my-repo"));
        properties = TestAgent.properties(dir);
        buffer = TestAgent.buffer(properties);
        WorkspaceMapperConfig mappers = new WorkspaceMapperConfig();
        // Only the Claude Code and Cursor workspace mappers are registered. The Windsurf test
        // below therefore expects context resolved from an edit.
        enricher = new ProjectContextEnricher(properties, buffer,
                List.of(mappers.claudeCodeWorkspaceMapper(), mappers.cursorWorkspaceMapper()));
    }

    private ClaudeCodeCollector claudeCode(Path projects) {
        properties.getCollectors().add(TestAgent.collector("claude_code", projects));
        return new ClaudeCodeCollector(properties, buffer, new RetryDetector(), TestAgent.objectMapper(),
                new EventPayloadBuilder(properties), enricher, new ParseHealthTracker());
    }

    private StandardJsonlCollector windsurf(Path cascade) {
        properties.getCollectors().add(TestAgent.collector("windsurf", cascade));
        return new StandardJsonlCollector(properties, buffer, new RetryDetector(), TestAgent.objectMapper(),
                new EventPayloadBuilder(properties), enricher, SourceTool.WINDSURF, "windsurf", cascade.toString());
    }

    @Test
    void claudeCodeTaskStartCarriesTheWorkspaceRepository() throws Exception {
        Path projects = dir.resolve("projects");
        // The project folder name is the repository path with every '/' turned into '-'. For
        // example, /tmp/x/my-repo becomes -tmp-x-my-repo.
        write(projects.resolve(repo.toString().replace('/', '-')).resolve("s1.jsonl"),
                "{\"type\":\"user\",\"message\":{\"content\":\"fix the build\"}}");
        claudeCode(projects).scan();

        // A freshly created repository with no changes should report branch main, its HEAD commit
        // and not dirty.
        Map<String, Object> metadata = metadataOfOnlyStart();
        assertThat(metadata).containsEntry(ProjectContextKeys.PROJECT_ROOT, repo.toString())
                .containsEntry(ProjectContextKeys.REPO_NAME, "my-repo")
                .containsEntry(ProjectContextKeys.GIT_BRANCH, "main")
                .containsEntry(ProjectContextKeys.GIT_COMMIT, git(repo, "rev-parse", "HEAD"))
                .containsEntry(ProjectContextKeys.RESOLVED_FROM, "workspace")
                .containsEntry(ProjectContextKeys.IS_DIRTY, false)
                .containsEntry("collector", "claude_code");
    }

    @Test
    @SuppressWarnings("unchecked")
    void firstEditFillsTheBufferedTaskStartOnce() throws Exception {
        Path cascade = dir.resolve("cascade");
        Path edited = repo.resolve("src/App.java");
        write(cascade.resolve("s1.jsonl"),
                "{\"type\":\"user_message\",\"text\":\"add a feature\"}",
                "{\"type\":\"file_edit\",\"path\":\"" + edited + "\",\"content\":\"class App {}\"}");
        StandardJsonlCollector collector = windsurf(cascade);
        collector.scan();
        // The start is buffered before the edit line is read. Its metadata is filled in afterwards
        // with "resolvedFrom" set to edit.
        Map<String, Object> start = metadataOfOnlyStart();
        assertThat(start).containsEntry(ProjectContextKeys.PROJECT_ROOT, repo.toString())
                .containsEntry(ProjectContextKeys.RESOLVED_FROM, "edit")
                .containsEntry("collector", "windsurf");
        List<Map<String, Object>> events = payloads(buffer, IngestItemType.TASK_EVENT);
        // The last TASK_EVENT is the edit. It carries the git keys in its own payload as well.
        Map<String, Object> edit = (Map<String, Object>) events.getLast().get("payload");
        assertThat(edit).containsEntry(ProjectContextKeys.GIT_BRANCH, "main");

        // A later edit of the same session adds no git keys again.
        write(cascade.resolve("s1.jsonl"),
                "{\"type\":\"user_message\",\"text\":\"add a feature\"}",
                "{\"type\":\"file_edit\",\"path\":\"" + edited + "\",\"content\":\"class App {}\"}",
                "{\"type\":\"file_edit\",\"path\":\"" + edited + "\",\"content\":\"class App { }\"}");
        // The same file is rescanned with one more line, so only the third line is new.
        collector.scan();
        Map<String, Object> second = (Map<String, Object>) payloads(buffer, IngestItemType.TASK_EVENT).getLast().get("payload");
        assertThat(second).doesNotContainKey(ProjectContextKeys.GIT_BRANCH);
    }

    @Test
    void belowTierTwoNoGitContextIsCaptured() throws Exception {
        // TIER_1_CORE must suppress git context even though the edit lies inside the repository.
        properties.getPlatform().setInstallationTier(InstallationTier.TIER_1_CORE);
        Path projects = dir.resolve("projects");
        write(projects.resolve(repo.toString().replace('/', '-')).resolve("s1.jsonl"),
                "{\"type\":\"user\",\"message\":{\"content\":\"fix the build\"}}",
                "{\"type\":\"assistant\",\"message\":{\"content\":[{\"type\":\"tool_use\",\"name\":\"Edit\","
                        + "\"input\":{\"file_path\":\"" + repo.resolve("a.txt") + "\"}}]}}");
        claudeCode(projects).scan();

        // The start is still buffered; only the git keys are missing.
        assertThat(ProjectContextKeys.hasGitContext(metadataOfOnlyStart())).isFalse();
    }

    @Test
    void noContextOutsideRepositoriesAndRemoteHostsOfEachUrlForm() {
        // A filesystem root is not inside any repository, so no context is read.
        assertThat(ProjectContextEnricher.readContext(dir.resolve("projects").getRoot(), "edit")).isEmpty();
        // scp-style remotes take the host between '@' and ':'.
        assertThat(ProjectContextEnricher.remoteHost("git@github.com:owner/x.git")).isEqualTo("github.com");
        assertThat(ProjectContextEnricher.remoteHost("https://gitlab.example.com/x.git")).isEqualTo("gitlab.example.com");
        // A plain path has no host, and the result is null rather than an empty string.
        assertThat(ProjectContextEnricher.remoteHost("/srv/git/x.git")).isNull();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> metadataOfOnlyStart() {
        List<Map<String, Object>> starts = payloads(buffer, IngestItemType.TASK_START);
        assertThat(starts).hasSize(1);
        return (Map<String, Object>) starts.getFirst().get("metadata");
    }
}
