package com.miterex.agent.uploader;

import static com.miterex.agent.TestAgent.keys;
import static org.assertj.core.api.Assertions.assertThat;

import com.miterex.agent.TestAgent;
import com.miterex.agent.config.AgentProperties;
import com.miterex.contract.IngestItemType;
import com.miterex.contract.SourceTool;
import com.miterex.contract.TaskEventType;
import com.miterex.contract.TaskStartRequest;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventBufferTest {

    @TempDir
    Path dir;
    AgentProperties properties;
    UUID taskId = UUID.randomUUID();

    @BeforeEach
    void setUp() {
        properties = TestAgent.properties(dir);
    }

    private TaskStartRequest start(Map<String, Object> metadata) {
        return new TaskStartRequest(taskId, "s1", SourceTool.CURSOR, "task", Instant.now(), metadata);
    }

    @Test
    void drainsStartsThenModelRowsThenTheRestInOrder() {
        EventBuffer buffer = TestAgent.buffer(properties);
        buffer.enqueueTaskEvent(taskId, TaskEventType.EDIT, false, Map.of());
        buffer.enqueueTokenUsage(taskId, 10, 2, 0, 0, 0, "gpt-5");
        // The model name is stored trimmed.
        buffer.enqueueModelAttribution(taskId, " gpt-5 ");
        buffer.enqueueTaskStart(start(Map.of()));
        // A usage row with all counts zero adds no row.
        buffer.enqueueTokenUsage(taskId, 0, 0, 0, 0, 0, "gpt-5");

        // Starts drain first, then model rows, then the rest in enqueue order.
        assertThat(keys(buffer)).containsExactly(taskId + ":start", taskId + ":model:gpt-5",
                taskId + ":event:1", taskId + ":token:2");
        // The model row goes out as TOKEN_USAGE.
        assertThat(buffer.drain(2).items()).extracting(item -> item.type())
                .containsExactly(IngestItemType.TASK_START, IngestItemType.TOKEN_USAGE);
        // Draining does not delete; acknowledging does.
        buffer.acknowledge(buffer.drain(2).ids());
        // Acknowledging the two drained ids removes exactly the start and the model rows.
        assertThat(keys(buffer)).containsExactly(taskId + ":event:1", taskId + ":token:2");
    }

    @Test
    @SuppressWarnings("unchecked")
    void taskStartMetadataIsMergedWhileBufferedOnly() {
        EventBuffer buffer = TestAgent.buffer(properties);
        // An update with no buffered start creates nothing.
        buffer.updateTaskStartMetadata(taskId, Map.of("gitBranch", "main"));
        assertThat(buffer.queueDepth()).isZero();

        buffer.enqueueTaskStart(start(Map.of("collector", "cursor", "gitBranch", "old")));
        // New values overwrite matching keys, and other keys are kept.
        buffer.updateTaskStartMetadata(taskId, Map.of("gitBranch", "main", "gitCommit", "abc"));

        Map<String, Object> start = TestAgent.payloads(buffer, IngestItemType.TASK_START).getFirst();
        assertThat((Map<String, Object>) start.get("metadata")).containsExactlyInAnyOrderEntriesOf(
                Map.of("collector", "cursor", "gitBranch", "main", "gitCommit", "abc"));
        // Only metadata changes; the other start fields keep their values.
        assertThat(start).containsEntry("description", "task").containsEntry("externalSessionId", "s1");
    }

    @Test
    void rowLimitDropsTheOldestRowsAndCountsThem() {
        // With a limit of 3, five events drop events 1 and 2, the oldest.
        properties.getUpload().setBufferMaxRows(3);
        EventBuffer buffer = TestAgent.buffer(properties);
        for (int i = 0; i < 5; i++) {
            buffer.enqueueTaskEvent(taskId, TaskEventType.EDIT, false, Map.of());
        }

        assertThat(keys(buffer)).containsExactly(taskId + ":event:3", taskId + ":event:4", taskId + ":event:5");
        assertThat(buffer.droppedTotal()).isEqualTo(2);
    }

    @Test
    void ageLimitDropsRowsOlderThanItAndCountsThem() throws Exception {
        properties.getUpload().setBufferMaxAgeHours(1);
        EventBuffer buffer = TestAgent.buffer(properties);
        buffer.enqueueTaskEvent(taskId, TaskEventType.EDIT, false, Map.of());
        // Rows are backdated straight in the SQLite file, two hours back against a one-hour limit.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("buffer.db"));
             Statement st = conn.createStatement()) {
            st.executeUpdate("UPDATE pending_events SET created_at = '"
                    + Instant.now().minusSeconds(2 * 3600) + "'");
        }

        // The age limit is applied on the next enqueue.
        buffer.enqueueTaskEvent(taskId, TaskEventType.EDIT, false, Map.of());

        assertThat(keys(buffer)).containsExactly(taskId + ":event:2");
        assertThat(buffer.droppedTotal()).isEqualTo(1);
    }

    @Test
    void byteLimitDropsTheOldestRowsUntilTheFileFitsAndKeepsTheRest() throws Exception {
        // The limit is 65536 bytes. 400 rows of about 500 characters each are roughly 200 KB, so
        // rows must be dropped.
        properties.getUpload().setBufferMaxBytes(64 * 1024);
        EventBuffer buffer = TestAgent.buffer(properties);
        for (int i = 0; i < 400; i++) {
            buffer.enqueueTaskEvent(taskId, TaskEventType.EDIT, false, Map.of("text", "x".repeat(500)));
        }

        assertThat(Files.size(dir.resolve("buffer.db"))).isLessThanOrEqualTo(64 * 1024);
        // At least 50 rows must survive, so trimming stops once the file fits.
        assertThat(buffer.queueDepth()).isGreaterThanOrEqualTo(50);
        assertThat(buffer.droppedTotal()).isEqualTo(400 - buffer.queueDepth());
        // The newest row is always kept.
        assertThat(keys(buffer).getLast()).isEqualTo(taskId + ":event:400");
    }
}
