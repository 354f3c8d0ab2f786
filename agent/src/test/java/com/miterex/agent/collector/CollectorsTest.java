package com.miterex.agent.collector;

import static com.miterex.agent.TestAgent.keys;
import static com.miterex.agent.TestAgent.payloads;
import static com.miterex.agent.TestAgent.write;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;

import com.miterex.agent.TestAgent;
import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.detector.RetryDetector;
import com.miterex.agent.git.ProjectContextEnricher;
import com.miterex.agent.uploader.EventBuffer;
import com.miterex.contract.IngestItemType;
import com.miterex.contract.SourceTool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each collector from a session file or database to the rows in the buffer.
 */
class CollectorsTest {

    @TempDir
    Path dir;
    AgentProperties properties;
    EventBuffer buffer;
    /**
     * One tracker is shared by every collector built in a test, so parse errors add up across
     * them.
     */
    ParseHealthTracker parseHealth = new ParseHealthTracker();
    EventPayloadBuilder payloadBuilder;

    @BeforeEach
    void setUp() {
        properties = TestAgent.properties(dir);
        buffer = TestAgent.buffer(properties);
        payloadBuilder = new EventPayloadBuilder(properties);
    }

    /**
     * Registers a FIXED collector entry for the folder before the collector is built, and returns
     * the folder.
     */
    private Path watch(String type, String folder) {
        Path path = dir.resolve(folder);
        properties.getCollectors().add(TestAgent.collector(type, path));
        return path;
    }

    private ProjectContextEnricher noGitContext() {
        return new ProjectContextEnricher(properties, buffer, List.of());
    }

    /** Each event as its type and retry flag, in sequence. */
    private List<Object> events() {
        // For example, a retried edit reads "EDIT retry" and a first edit reads "EDIT".
        return payloads(buffer, IngestItemType.TASK_EVENT).stream()
                .map(event -> event.get("eventType") + (Boolean.TRUE.equals(event.get("retry")) ? " retry" : ""))
                .map(Object.class::cast)
                .toList();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> eventPayload(String eventType) {
        // Returns the inner "payload" map of the first event of that type only.
        return payloads(buffer, IngestItemType.TASK_EVENT).stream()
                .filter(event -> eventType.equals(event.get("eventType")))
                .map(event -> (Map<String, Object>) event.get("payload"))
                .findFirst().orElseThrow();
    }

    /**
     * Takes the first TASK_START, so it suits tests that start exactly one task.
     */
    private Map<String, Object> onlyStart() {
        return payloads(buffer, IngestItemType.TASK_START).getFirst();
    }

    private Object completedRetries() {
        return payloads(buffer, IngestItemType.TASK_COMPLETE).getFirst().get("retryCount");
    }

    @Test
    void cursorTurnsEditsAndModelFromTheStateDatabase() throws Exception {
        // The bubble key holds the composer id comp-1, the same as the transcript's file name.
        // That id is how a turn finds its models.
        Path stateDb = dir.resolve("state.vscdb");
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + stateDb);
             Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE cursorDiskKV (key TEXT UNIQUE, value BLOB)");
            st.execute("INSERT INTO cursorDiskKV VALUES ('bubbleId:comp-1:b1',"
                    + " '{\"type\":1,\"modelInfo\":{\"modelName\":\"claude-4-sonnet\"},\"createdAt\":\"2026-01-01T00:00:00Z\"}')");
            st.execute("INSERT INTO cursorDiskKV VALUES ('composerData:comp-1', '{\"modelConfig\":{\"modelName\":\"gpt-5\"}}')");
        }
        Path projects = watch("cursor", "cursor/projects");
        // "not json" is skipped and counted as one parse error. The StrReplace on /app/a.ts
        // already edited is a retry. Each turn_ended closes the turn with that turn's files only.
        write(projects.resolve("home-me-app/agent-transcripts/comp-1.jsonl"),
                "{\"role\":\"user\",\"message\":{\"content\":[{\"type\":\"text\",\"text\":\"<user_query>add login</user_query>\"}]}}",
                "not json",
                "{\"role\":\"assistant\",\"message\":{\"content\":[{\"type\":\"tool_use\",\"name\":\"Edit\",\"input\":{\"path\":\"/app/a.ts\",\"old_string\":\"a\",\"new_string\":\"b\"}}]}}",
                "{\"role\":\"assistant\",\"message\":{\"content\":[{\"type\":\"tool_use\",\"name\":\"StrReplace\",\"input\":{\"path\":\"/app/a.ts\"}}]}}",
                "{\"type\":\"turn_ended\",\"status\":\"success\"}",
                "{\"role\":\"assistant\",\"message\":{\"content\":[{\"type\":\"tool_use\",\"name\":\"Write\",\"input\":{\"path\":\"/app/b.ts\",\"content\":\"x\"}}]}}",
                "{\"type\":\"turn_ended\",\"status\":\"aborted\",\"reason\":\"user rejected\"}");
        CursorCollector collector = new CursorCollector(properties, buffer, new RetryDetector(), TestAgent.objectMapper(),
                payloadBuilder, noGitContext(), new CursorModelResolver(TestAgent.objectMapper(), stateDb), parseHealth);

        collector.scan();

        assertThat(onlyStart()).containsEntry("description", "add login").containsEntry("sourceTool", "CURSOR");
        // The aborted turn becomes DIFF_REJECTED and is flagged as a retry. The successful turn
        // becomes DIFF_ACCEPTED without the flag.
        assertThat(events()).containsExactly("SESSION_START", "EDIT", "EDIT retry", "DIFF_ACCEPTED",
                "EDIT", "DIFF_REJECTED retry");
        assertThat(eventPayload("DIFF_ACCEPTED")).containsEntry("affectedFiles", List.of("/app/a.ts"));
        assertThat(eventPayload("DIFF_REJECTED")).containsEntry("affectedFiles", List.of("/app/b.ts"))
                .containsEntry("reason", "user rejected");
        // Both the bubble's model and the composer's model show up as keys ending in
        // ":model:<name>".
        assertThat(keys(buffer)).anyMatch(key -> key.endsWith(":model:claude-4-sonnet"))
                .anyMatch(key -> key.endsWith(":model:gpt-5"));
        // The user turn is timed now, after the bubble, so it takes the bubble's model.
        assertThat(payloads(buffer, IngestItemType.TOKEN_USAGE))
                .filteredOn(usage -> ((Number) usage.get("turnIndex")).intValue() > 0)
                .extracting(usage -> usage.get("model")).containsOnly("claude-4-sonnet");
        // Exactly one, from the "not json" line.
        assertThat(parseHealth.parseErrors(SourceTool.CURSOR)).isEqualTo(1);

        // A quiet session is completed once, with the re-edit and the rejected turn as retries.
        Thread.sleep(20);
        collector.expireIdleSessions(Duration.ofMillis(10));
        collector.expireIdleSessions(Duration.ofMillis(10));
        assertThat(payloads(buffer, IngestItemType.TASK_COMPLETE)).hasSize(1);
        // 2 = the re-edit of /app/a.ts plus the rejected turn.
        assertThat(completedRetries()).isEqualTo(2);
    }

    @Test
    void blankPromptsBufferNothingUntilAPromptWithTextStartsTheTask() throws Exception {
        // This transcript sits one folder deeper (c1/c1.jsonl) than comp-1.jsonl above, and both
        // layouts are read.
        Path chat = watch("cursor", "cursor/projects").resolve("home-me-app/agent-transcripts/c1/c1.jsonl");
        Path session = watch("claude_code", "claude/projects").resolve("-home-me-app/s1.jsonl");
        // Shared assistant reply with 40 input and 9 output tokens, used by both tools.
        String reply = "\"usage\":{\"input_tokens\":40,\"output_tokens\":9},\"message\":{\"content\":[{\"type\":\"text\",\"text\":\"hi\"}]}}";
        // The Cursor prompt is a single space and the Claude Code prompt is empty. Both count as
        // blank.
        write(chat, "{\"role\":\"user\",\"message\":{\"content\":[{\"type\":\"text\",\"text\":\" \"}]}}",
                "{\"role\":\"assistant\"," + reply);
        write(session, "{\"type\":\"user\",\"message\":{\"content\":\"\"}}", "{\"type\":\"assistant\"," + reply);
        CursorCollector cursor = new CursorCollector(properties, buffer, new RetryDetector(), TestAgent.objectMapper(),
                payloadBuilder, noGitContext(), new CursorModelResolver(TestAgent.objectMapper(), dir.resolve("none")),
                parseHealth);
        ClaudeCodeCollector claudeCode = new ClaudeCodeCollector(properties, buffer, new RetryDetector(),
                TestAgent.objectMapper(), payloadBuilder, noGitContext(), parseHealth);
        cursor.scan();
        claudeCode.scan();
        Thread.sleep(20);
        cursor.expireIdleSessions(Duration.ofMillis(10));
        claudeCode.expireIdleSessions(Duration.ofMillis(10));
        // Blank prompts buffer nothing, and expiring the idle sessions completes nothing either.
        assertThat(keys(buffer)).isEmpty();

        // The leading newline keeps the appended line apart from whatever ended the file before.
        Files.writeString(chat, "\n{\"role\":\"user\",\"message\":{\"content\":[{\"type\":\"text\",\"text\":\"add login\"}]}}\n",
                StandardOpenOption.APPEND);
        Files.writeString(session, "\n{\"type\":\"user\",\"message\":{\"content\":\"fix the build\"}}\n"
                + "{\"type\":\"assistant\",\"message\":{\"model\":\"claude-sonnet-4\",\"usage\":{\"input_tokens\":120,"
                + "\"output_tokens\":30},\"content\":[{\"type\":\"text\",\"text\":\"done\"}]}}\n", StandardOpenOption.APPEND);
        cursor.scan();
        claudeCode.scan();
        // Only the prompts with text start tasks, one for each tool.
        assertThat(payloads(buffer, IngestItemType.TASK_START)).extracting(start -> start.get("description"))
                .containsExactlyInAnyOrder("add login", "fix the build");
        // Claude Code keeps usage and model in the message.
        assertThat(payloads(buffer, IngestItemType.TOKEN_USAGE)).filteredOn(usage -> usage.get("inputTokens").equals(120))
                .singleElement().satisfies(usage -> assertThat(usage).containsEntry("model", "claude-sonnet-4")
                        .containsEntry("outputTokens", 30));
    }

    @Test
    void codexTaskTokensShellFailureAndCompletion() throws Exception {
        // The file name's rollout-2026-01-01T10-00-00 gives startedAt 2026-01-01T10:00:00Z.
        write(watch("codex", "codex/sessions").resolve("2026/01/01/rollout-2026-01-01T10-00-00-abc.jsonl"),
                "{\"type\":\"event_msg\",\"payload\":{\"type\":\"task_started\",\"model\":\"gpt-5-codex\",\"model_context_window\":200000}}",
                "{\"type\":\"event_msg\",\"payload\":{\"type\":\"token_count\",\"info\":{\"total_token_usage\":"
                        + "{\"input_tokens\":100,\"cached_input_tokens\":20,\"output_tokens\":30,\"reasoning_output_tokens\":5}}}}",
                "{\"type\":\"event_msg\",\"payload\":{\"type\":\"tool_call\",\"tool\":\"apply_patch\",\"path\":\"/x/a.py\",\"arguments\":{\"patch\":\"+a\\n-b\"}}}",
                "{\"type\":\"event_msg\",\"payload\":{\"type\":\"tool_call\",\"tool\":\"apply_patch\",\"path\":\"/x/a.py\"}}",
                "{\"type\":\"event_msg\",\"payload\":{\"type\":\"tool_call\",\"tool\":\"shell\",\"command\":\"pytest\",\"exit_code\":1,\"output\":\"1 failed\"}}",
                "{\"type\":\"event_msg\",\"payload\":{\"type\":\"task_completed\"}}");
        new CodexCollector(properties, buffer, new RetryDetector(), TestAgent.objectMapper(), payloadBuilder).scan();

        assertThat(onlyStart()).containsEntry("description", "Codex task (gpt-5-codex)")
                .containsEntry("startedAt", "2026-01-01T10:00:00Z");
        // The token_count totals map to 100 input, 20 cache-read, 30 output and 5 reasoning
        // tokens.
        assertThat(payloads(buffer, IngestItemType.TOKEN_USAGE)).singleElement().satisfies(usage -> assertThat(usage)
                .containsEntry("turnIndex", 1).containsEntry("model", "gpt-5-codex").containsEntry("inputTokens", 100)
                .containsEntry("cacheReadTokens", 20).containsEntry("outputTokens", 30).containsEntry("reasoningTokens", 5));
        // The second apply_patch on /x/a.py is a retry. The shell call with exit_code 1 becomes
        // TEST_FAIL.
        assertThat(events()).containsExactly("SESSION_START", "TOKEN_USAGE", "EDIT", "EDIT retry", "TEST_FAIL retry");
        assertThat(eventPayload("TEST_FAIL")).containsEntry("exitCode", 1).containsEntry("outputPreview", "1 failed");
        assertThat(completedRetries()).isEqualTo(1);
    }

    @Test
    void copilotSessionEditShellFailureAndShutdownUsage() throws Exception {
        write(watch("copilot", "copilot/session-state").resolve("s-1/events.jsonl"),
                "{\"type\":\"session.start\",\"data\":{\"context\":{\"model\":\"gpt-4.1\"}},\"timestamp\":\"2026-01-01T10:00:00Z\"}",
                "{\"type\":\"user.message\",\"data\":{\"content\":\"fix the tests\"}}",
                "{\"type\":\"tool.execution_start\",\"data\":{\"toolName\":\"edit\",\"arguments\":{\"path\":\"/x/a.js\",\"old_str\":\"a\",\"new_str\":\"b\"}}}",
                "{\"type\":\"tool.execution_complete\",\"data\":{\"toolName\":\"bash\",\"success\":false,\"command\":\"npm test\",\"stderr\":\"2 failing\"}}",
                "{\"type\":\"session.shutdown\",\"data\":{\"modelMetrics\":{\"gpt-4.1\":{\"usage\":{\"inputTokens\":500,\"outputTokens\":60}}}}}");
        new CopilotCollector(properties, buffer, new RetryDetector(), TestAgent.objectMapper(), payloadBuilder).scan();

        assertThat(onlyStart()).containsEntry("description", "Copilot session (gpt-4.1)")
                .containsEntry("startedAt", "2026-01-01T10:00:00Z");
        // Two SESSION_START events are expected for this one session. The failed bash call gives
        // exitCode 1, taken from "success": false.
        assertThat(events()).containsExactly("SESSION_START", "SESSION_START", "EDIT", "TEST_FAIL retry");
        assertThat(eventPayload("EDIT")).containsEntry("changeType", "search_replace").containsEntry("filePath", "/x/a.js");
        assertThat(eventPayload("TEST_FAIL")).containsEntry("exitCode", 1).containsEntry("outputPreview", "2 failing");
        // Usage comes only from the shutdown line's modelMetrics, keyed by model name.
        assertThat(payloads(buffer, IngestItemType.TOKEN_USAGE)).singleElement().satisfies(usage -> assertThat(usage)
                .containsEntry("model", "gpt-4.1").containsEntry("inputTokens", 500).containsEntry("outputTokens", 60));
        assertThat(completedRetries()).isEqualTo(1);
    }

    private KiroCollector kiroWithSession(Path session) throws Exception {
        // The write of "hi" counts as one added line. Exit code 2 of "make test" becomes
        // TEST_FAIL.
        write(session,
                "{\"type\":\"user_message\",\"content\":\"write the docs\"}",
                "{\"role\":\"assistant\",\"usage\":{\"input_tokens\":10,\"output_tokens\":5},\"message\":{\"content\":"
                        + "[{\"type\":\"tool_use\",\"name\":\"write\",\"input\":{\"path\":\"/x/README.md\",\"content\":\"hi\"}}]}}",
                "{\"type\":\"terminal_command\",\"command\":\"make test\",\"exit_code\":2}",
                "{\"type\":\"session_end\"}");
        return new KiroCollector(properties, buffer, new RetryDetector(), TestAgent.objectMapper(), payloadBuilder);
    }

    @Test
    void kiroCliMessagesEditCommandAndEnd() throws Exception {
        Path sessions = watch("kiro", "kiro/sessions/cli");
        // An end line of a session that never started completes nothing.
        write(sessions.resolve("k0.jsonl"), "{\"type\":\"session_end\"}");
        kiroWithSession(sessions.resolve("k1.jsonl")).scan();

        assertThat(onlyStart()).containsEntry("description", "write the docs").containsEntry("sourceTool", "KIRO");
        assertThat(events()).containsExactly("SESSION_START", "EDIT", "TEST_FAIL retry");
        assertThat(eventPayload("EDIT")).containsEntry("changeType", "write").containsEntry("linesAdded", 1);
        // The prompt's "content" gives the estimated input tokens, 14 characters / 4.
        assertThat(payloads(buffer, IngestItemType.TOKEN_USAGE))
                .extracting(u -> u.get("model"), u -> u.get("inputTokens"), u -> u.get("outputTokens"))
                .containsExactly(tuple("kiro", 3, 0), tuple("kiro", 10, 5));
        // Only k1 completes, because the lone end line in k0 starts nothing.
        assertThat(payloads(buffer, IngestItemType.TASK_COMPLETE)).hasSize(1);
        assertThat(completedRetries()).isEqualTo(1);
    }

    @Test
    void appendedLinesAreReadOnTheNextScanAndOnlyThey() throws Exception {
        Path session = watch("kiro", "kiro/sessions/cli").resolve("k1.jsonl");
        KiroCollector collector = kiroWithSession(session);
        // A second scan of an unchanged file adds nothing, so three events remain.
        collector.scan();
        collector.scan();
        assertThat(events()).hasSize(3);

        Files.writeString(session, "\n{\"type\":\"compaction\"}\n", StandardOpenOption.APPEND);
        // Only the appended compaction line is read. The earlier lines are not sent again.
        collector.scan();

        assertThat(events()).containsExactly("SESSION_START", "EDIT", "TEST_FAIL retry", "COMPACTION");
    }

    @Test
    void warpQueriesBlocksAndUsageOnceAcrossScansThenIdleCompletion() throws Exception {
        Path database = dir.resolve("warp/warp.sqlite");
        Files.createDirectories(database.getParent());
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + database);
             Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE ai_queries (id INTEGER PRIMARY KEY, conversation_id TEXT, input TEXT, model_id TEXT, start_ts INTEGER)");
            st.execute("CREATE TABLE blocks (id INTEGER PRIMARY KEY, ai_metadata TEXT, exit_code INTEGER)");
            st.execute("CREATE TABLE agent_conversations (conversation_id TEXT, conversation_data TEXT)");
            // start_ts is in seconds: 1700000000 is 2023-11-14T22:13:20Z.
            st.execute("INSERT INTO ai_queries VALUES (1, 'c1', '{\"text\":\"list big files\"}', 'claude-4', 1700000000)");
            // The block with exit code 1 becomes TEST_FAIL. The block with exit code 0 adds no
            // event.
            st.execute("INSERT INTO blocks VALUES (1, '{\"conversation_id\":\"c1\"}', 1), (2, '{\"conversation_id\":\"c1\"}', 0)");
            st.execute("INSERT INTO agent_conversations VALUES ('c1', "
                    + "'{\"token_usage\":[{\"input_tokens\":50,\"output_tokens\":7,\"model\":\"claude-4\"}]}')");
        }
        properties.getCollectors().add(TestAgent.collector("warp", database));
        WarpCollector collector = new WarpCollector(properties, buffer, new RetryDetector(), TestAgent.objectMapper());
        // Scanning twice checks that nothing from the same rows is buffered twice.
        collector.scan();
        collector.scan();

        assertThat(onlyStart()).containsEntry("description", "list big files")
                .containsEntry("startedAt", "2023-11-14T22:13:20Z").containsEntry("externalSessionId", "c1");
        assertThat(events()).containsExactly("SESSION_START", "TEST_FAIL retry");
        assertThat(payloads(buffer, IngestItemType.TOKEN_USAGE)).singleElement().satisfies(usage -> assertThat(usage)
                .containsEntry("model", "claude-4").containsEntry("inputTokens", 50).containsEntry("outputTokens", 7));

        // Rows added between scans are read, and only they.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + database);
             Statement st = conn.createStatement()) {
            // The new failing block, exit code 101, is the only new event.
            st.execute("INSERT INTO blocks VALUES (3, '{\"conversation_id\":\"c1\"}', 101)");
            // The usage list grows from one entry to two, and only the second entry (9 in, 2 out)
            // is buffered.
            st.execute("UPDATE agent_conversations SET conversation_data = '{\"token_usage\":["
                    + "{\"input_tokens\":50,\"output_tokens\":7},{\"input_tokens\":9,\"output_tokens\":2}]}'");
        }
        collector.scan();
        assertThat(events()).containsExactly("SESSION_START", "TEST_FAIL retry", "TEST_FAIL retry");
        assertThat(payloads(buffer, IngestItemType.TOKEN_USAGE)).extracting(usage -> usage.get("inputTokens"))
                .containsExactly(50, 9);

        Thread.sleep(20);
        collector.expireIdleSessions(Duration.ofMillis(10));
        // 2 = the two failed blocks flagged as retries.
        assertThat(completedRetries()).isEqualTo(2);
    }

    @Test
    void standardJsonlToolRolesCommandsAndCompletion() throws Exception {
        Path logs = watch("cline", "cline/logs");
        // "broken {" is skipped. The bash line with exitCode 1 becomes TEST_FAIL, and
        // task_completed completes the task.
        write(logs.resolve("task-1.jsonl"),
                "{\"role\":\"user\",\"content\":\"refactor the parser\"}",
                "broken {",
                "{\"role\":\"assistant\",\"usage\":{\"input_tokens\":3,\"output_tokens\":4},\"message\":{\"content\":"
                        + "[{\"type\":\"tool_use\",\"name\":\"edit\",\"input\":{\"path\":\"/x/p.go\"}}]}}",
                "{\"type\":\"bash\",\"command\":\"go test\",\"exitCode\":1}",
                "{\"type\":\"task_completed\"}");
        // An end line of a session that never started completes nothing.
        write(logs.resolve("task-2.jsonl"), "{\"type\":\"session_end\"}");
        // The tool name and config type are passed in, so one class serves any tool with this log
        // format.
        new StandardJsonlCollector(properties, buffer, new RetryDetector(), TestAgent.objectMapper(), payloadBuilder,
                noGitContext(), SourceTool.CLINE, "cline", logs.toString()).scan();

        assertThat(onlyStart()).containsEntry("description", "refactor the parser").containsEntry("sourceTool", "CLINE");
        assertThat(events()).containsExactly("SESSION_START", "EDIT", "TEST_FAIL retry");
        // The prompt's text gives the estimated input tokens, 19 characters / 4.
        assertThat(payloads(buffer, IngestItemType.TOKEN_USAGE))
                .extracting(u -> u.get("model"), u -> u.get("inputTokens"), u -> u.get("outputTokens"))
                .containsExactly(tuple("cline", 4, 0), tuple("cline", 3, 4));
        assertThat(payloads(buffer, IngestItemType.TASK_COMPLETE)).hasSize(1);
        assertThat(completedRetries()).isEqualTo(1);
    }
}
