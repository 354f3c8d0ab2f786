/*
 * Keeps outgoing ingest items in a local SQLite table until the manager accepts them. Each enqueue
 * method builds a contract payload, serializes it to JSON and inserts it under an idempotency key
 * with INSERT OR IGNORE, so a repeated key keeps the first row. Every insert then trims the table
 * by age, row count and file size. drain returns up to a limit of rows, with task starts and
 * model-attribution rows first, as items paired with their row ids. Rows stay stored until
 * acknowledge deletes those ids. Public methods are synchronized, and the per-task sequence
 * counters are held only in memory.
 */
package com.miterex.agent.uploader;

import com.miterex.agent.config.AgentProperties;
import com.miterex.contract.IngestBatchItem;
import com.miterex.contract.IngestItemType;
import com.miterex.contract.TaskCompleteRequest;
import com.miterex.contract.TaskEventRequest;
import com.miterex.contract.TaskEventType;
import com.miterex.contract.TaskStartRequest;
import com.miterex.contract.TokenUsageRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EventBuffer {
    private static final Logger log = LoggerFactory.getLogger(EventBuffer.class);
    /**
     * Filesystem path of the SQLite file. It is used both for the JDBC URL and by enforceCaps to
     * measure the file's size.
     */
    private final String dbPath;
    private final ObjectMapper objectMapper;
    /**
     * Each of the three caps is checked only when it is positive, so zero or a negative value
     * switches that check off.
     */
    private final int bufferMaxRows;
    private final int bufferMaxAgeHours;
    private final long bufferMaxBytes;
    /**
     * Running count of rows deleted by the caps since this instance was built; the heartbeat
     * reports it.
     */
    private final AtomicLong droppedTotal = new AtomicLong();
    /**
     * Last number handed out per task. Task events and token usage both draw from this counter, so
     * an event taking 1 makes the next usage turn 2. The map itself is not thread-safe; every
     * caller of nextSequence is a synchronized method.
     */
    private final Map<UUID, Integer> sequenceByTask = new HashMap<>();

    public EventBuffer(AgentProperties properties, ObjectMapper objectMapper) {
        String configured = properties.getUpload().getBufferPath();
        // Only the exact literal ${user.home} is replaced with the JVM's user.home property; any
        // other placeholder stays as written.
        this.dbPath = configured.replace("${user.home}", System.getProperty("user.home"));
        this.objectMapper = objectMapper;
        this.bufferMaxRows = properties.getUpload().getBufferMaxRows();
        this.bufferMaxAgeHours = properties.getUpload().getBufferMaxAgeHours();
        this.bufferMaxBytes = properties.getUpload().getBufferMaxBytes();
        // Runs inside the constructor, so a schema that cannot be created makes bean construction
        // fail with IllegalStateException.
        initDatabase();
    }

    public long droppedTotal() {
        return droppedTotal.get();
    }

    public synchronized void enqueueTaskStart(TaskStartRequest request) {
        // The key is fixed per task, so a second start for the same task is ignored and the first
        // payload stays; updateTaskStartMetadata is the way to change it.
        insert(IngestItemType.TASK_START, request.taskId() + ":start", request);
    }

    /**
     * Merges new metadata into the still-buffered task-start row, with incoming values overwriting
     * existing keys. If the row is absent (never enqueued, or already acknowledged), or reading it
     * fails, the method returns without writing anything.
     */
    public synchronized void updateTaskStartMetadata(UUID taskId, Map<String, Object> metadata) {
        // Only a placeholder: every path that does not find and parse the row returns before the
        // write below.
        TaskStartRequest updated = new TaskStartRequest(taskId, null, null, null, null, metadata);
        try (Connection conn = connection();
             PreparedStatement select = conn.prepareStatement(
                     "SELECT payload FROM pending_events WHERE idempotency_key = ?")) {
            select.setString(1, taskId + ":start");
            try (ResultSet rs = select.executeQuery()) {
                if (!rs.next()) {
                    return;
                }
                TaskStartRequest existing = objectMapper.readValue(
                        rs.getString("payload"), TaskStartRequest.class);
                Map<String, Object> merged = new HashMap<>();
                if (existing.metadata() != null) {
                    merged.putAll(existing.metadata());
                }
                // A null metadata map throws here, inside the try, and ends the method with no
                // update.
                merged.putAll(metadata);
                updated = new TaskStartRequest(
                        existing.taskId(),
                        existing.externalSessionId(),
                        existing.sourceTool(),
                        existing.description(),
                        existing.startedAt(),
                        merged
                );
            }
        } catch (Exception ex) {
            return;
        }
        // Separate connection for the write. Failures are swallowed, so the row can keep its old
        // metadata.
        try (Connection conn = connection();
             PreparedStatement update = conn.prepareStatement(
                     "UPDATE pending_events SET payload = ? WHERE idempotency_key = ?")) {
            update.setString(1, objectMapper.writeValueAsString(updated));
            update.setString(2, taskId + ":start");
            update.executeUpdate();
        } catch (Exception ignored) {
        }
    }

    public synchronized void enqueueTaskComplete(TaskCompleteRequest request) {
        insert(IngestItemType.TASK_COMPLETE, request.taskId() + ":complete", request);
    }

    public synchronized void enqueueTaskEvent(UUID taskId, TaskEventType type, boolean retry,
                                              Map<String, Object> payload) {
        // The key taskId:event:N comes from the shared in-memory counter, so it is unique only
        // within this instance's numbering.
        int sequence = nextSequence(taskId);
        TaskEventRequest event = new TaskEventRequest(taskId, type, Instant.now(), retry, sequence, payload);
        insert(IngestItemType.TASK_EVENT, taskId + ":event:" + sequence, event);
    }

    /**
     * Accepts several field spellings per count; the first name present wins, and counts with no
     * matching field become 0. For example, with both input_tokens=7 and inputTokens=5 present, 7
     * is used because input_tokens is listed first.
     */
    public synchronized void enqueueTokenUsage(UUID taskId, JsonNode usage, String model) {
        enqueueTokenUsage(
                taskId,
                firstLong(usage, "input_tokens", "inputTokens"),
                firstLong(usage, "output_tokens", "outputTokens"),
                firstLong(usage, "cache_read_input_tokens", "cache_read_tokens", "cacheReadTokens", "cached_input_tokens"),
                firstLong(usage, "cache_creation_input_tokens", "cache_write_tokens", "cacheWriteTokens"),
                firstLong(usage, "reasoning_tokens", "reasoning_output_tokens", "reasoningTokens"),
                model
        );
    }

    public synchronized void enqueueTokenUsage(UUID taskId, long inputTokens, long outputTokens,
                                               long cacheReadTokens, long cacheWriteTokens,
                                               long reasoningTokens, String model) {
        // All-zero usage is dropped before a sequence number is taken, so it leaves no gap in the
        // numbering.
        if (inputTokens == 0 && outputTokens == 0 && cacheReadTokens == 0 && cacheWriteTokens == 0
                && reasoningTokens == 0) {
            return;
        }
        int turn = nextSequence(taskId);
        TokenUsageRequest request = new TokenUsageRequest(
                taskId, turn, model,
                inputTokens, outputTokens,
                cacheReadTokens, cacheWriteTokens,
                reasoningTokens, null, Instant.now()
        );
        insert(IngestItemType.TOKEN_USAGE, taskId + ":token:" + turn, request);
    }

    private int nextSequence(UUID taskId) {
        int next = sequenceByTask.getOrDefault(taskId, 0) + 1;
        sequenceByTask.put(taskId, next);
        return next;
    }

    /**
     * Records which model a task used as a zero-count usage row at turn 0. Its key includes the
     * trimmed name, so each distinct model is stored once per task while the row is buffered; " x
     * " and "x" share a key. Null or blank names are ignored.
     */
    public synchronized void enqueueModelAttribution(UUID taskId, String model) {
        if (model == null || model.isBlank()) {
            return;
        }
        String normalized = model.trim();
        TokenUsageRequest request = new TokenUsageRequest(
                taskId,
                0,
                normalized,
                0L,
                0L,
                0L,
                0L,
                0L,
                null,
                Instant.now()
        );
        // The ':model:' in this key is what drain's ordering matches to send the row right after
        // task starts.
        insert(IngestItemType.TOKEN_USAGE, taskId + ":model:" + normalized, request);
    }

    /**
     * Prefers the cumulative total_token_usage object and falls back to the given node itself. The
     * turn index comes from the caller, not from the sequence counter. Cache writes are always 0.
     * Reasoning tokens come from reasoning_output_tokens, falling back to reasoning_tokens. Unlike
     * the other usage path, all-zero counts are still inserted.
     */
    public synchronized void enqueueCodexTokenUsage(UUID taskId, JsonNode info, String model, int turnIndex) {
        JsonNode usage = info.path("total_token_usage");
        if (usage.isMissingNode()) {
            usage = info;
        }
        TokenUsageRequest request = new TokenUsageRequest(
                taskId,
                turnIndex,
                model,
                usage.path("input_tokens").asLong(),
                usage.path("output_tokens").asLong(),
                usage.path("cached_input_tokens").asLong(),
                0L,
                usage.path("reasoning_output_tokens").asLong(usage.path("reasoning_tokens").asLong()),
                null,
                Instant.now()
        );
        insert(IngestItemType.TOKEN_USAGE, taskId + ":token:" + turnIndex, request);
    }

    /**
     * Reads without deleting, so calling it again before acknowledge returns the same rows.
     * Ordering ranks task starts 0, model attribution 1 and all else 2, then sorts by id. For
     * example, rows id1 event, id2 start and id3 model come out as 2, 3, 1.
     */
    public synchronized DrainBatch drain(int maxItems) {
        List<IngestBatchItem> items = new ArrayList<>();
        List<Long> ids = new ArrayList<>();
        // Drain TASK_START and model-attribution rows first, then the rest in insertion order.
        try (Connection conn = connection();
             PreparedStatement ps = conn.prepareStatement("""
                     SELECT id, idempotency_key, item_type, payload
                     FROM pending_events
                     ORDER BY
                       CASE
                         WHEN item_type = 'TASK_START' THEN 0
                         WHEN idempotency_key LIKE '%:model:%' THEN 1
                         ELSE 2
                       END,
                       id
                     LIMIT ?
                     """)) {
            ps.setInt(1, maxItems);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong("id");
                    String key = rs.getString("idempotency_key");
                    // An unrecognized type name or unparsable payload aborts the whole drain with
                    // IllegalStateException, not just that row.
                    IngestItemType type = IngestItemType.valueOf(rs.getString("item_type"));
                    String payloadJson = rs.getString("payload");
                    // Parsed into generic maps and lists, so the item is sent with the same JSON
                    // structure it was stored with.
                    Object payload = objectMapper.readValue(payloadJson, Object.class);
                    items.add(new IngestBatchItem(key, type, payload));
                    ids.add(id);
                }
            }
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to drain event buffer", ex);
        }
        // items and ids are index-aligned; UploadAckPlanner depends on position i of one matching
        // position i of the other.
        return new DrainBatch(items, ids);
    }

    /**
     * Deletes by row id in a single JDBC batch; ids no longer present simply delete nothing.
     */
    public synchronized void acknowledge(List<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        try (Connection conn = connection();
             PreparedStatement delete = conn.prepareStatement("DELETE FROM pending_events WHERE id = ?")) {
            for (Long id : ids) {
                delete.setLong(1, id);
                delete.addBatch();
            }
            delete.executeBatch();
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to acknowledge uploaded events", ex);
        }
    }

    /**
     * Any failure reports 0, so an unreadable buffer looks empty in the heartbeat.
     */
    public synchronized int queueDepth() {
        try (Connection conn = connection();
             Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM pending_events")) {
            rs.next();
            return rs.getInt(1);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Uses presence, not value: a field present with a non-numeric value stops the search and
     * yields whatever asLong gives for it.
     */
    private long firstLong(JsonNode node, String... fields) {
        for (String field : fields) {
            if (node.has(field)) {
                return node.get(field).asLong();
            }
        }
        return 0L;
    }

    /**
     * A duplicate key is silently skipped by INSERT OR IGNORE, yet enforceCaps still runs
     * afterwards.
     */
    private void insert(IngestItemType type, String idempotencyKey, Object payload) {
        try (Connection conn = connection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT OR IGNORE INTO pending_events (idempotency_key, item_type, payload, created_at) VALUES (?, ?, ?, ?)")) {
            ps.setString(1, idempotencyKey);
            ps.setString(2, type.name());
            ps.setString(3, objectMapper.writeValueAsString(payload));
            // Stored as Instant text; the age check compares these strings directly against a
            // cutoff in the same format.
            ps.setString(4, Instant.now().toString());
            ps.executeUpdate();
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to enqueue event", ex);
        }
        enforceCaps();
    }

    /**
     * Applies, in order, the age cap, the row cap and the byte cap on one connection. Errors are
     * logged, not thrown, and rows already deleted in a failing call are not added to droppedTotal
     * because the method returns first. It is also reached from insert while the lock is already
     * held, which is fine because Java monitors are reentrant.
     */
    synchronized void enforceCaps() {
        int dropped = 0;
        try (Connection conn = connection()) {
            if (bufferMaxAgeHours > 0) {
                Instant cutoff = Instant.now().minus(bufferMaxAgeHours, ChronoUnit.HOURS);
                try (PreparedStatement ps = conn.prepareStatement(
                        "DELETE FROM pending_events WHERE created_at < ?")) {
                    ps.setString(1, cutoff.toString());
                    dropped += Math.max(0, ps.executeUpdate());
                }
            }
            if (bufferMaxRows > 0) {
                int depth = countRows(conn);
                // For example, with a cap of 1000 and 1003 rows, the 3 lowest ids are deleted.
                int overflow = depth - bufferMaxRows;
                if (overflow > 0) {
                    dropped += deleteOldest(conn, overflow);
                }
            }
            if (bufferMaxBytes > 0) {
                // Measures only the main database file, not the WAL file beside it.
                long fileBytes = Files.size(Path.of(dbPath));
                int guard = 0;
                // Limited to 32 rounds, so an oversized file that shrinks slowly cannot loop
                // forever.
                while (fileBytes > bufferMaxBytes && guard++ < 32) {
                    // Deletes a tenth of the rows, clamped to 50..1000. For example, 200 rows
                    // gives 20, raised to 50; 30000 rows gives 3000, capped at 1000.
                    int batch = Math.max(50, Math.min(1000, Math.max(1, countRows(conn) / 10)));
                    int removed = deleteOldest(conn, batch);
                    // Nothing left to delete, so the file cannot get smaller by this route.
                    if (removed == 0) {
                        break;
                    }
                    dropped += removed;
                    // Vacuum, then checkpoint and truncate the WAL after deleting rows.
                    try (Statement st = conn.createStatement()) {
                        // Deleting only frees pages inside the file; VACUUM rewrites it without
                        // them, and in WAL mode the truncating checkpoint then shrinks the main file.
                        st.execute("VACUUM");
                        st.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                    } catch (Exception ignored) {
                    }
                    // Re-measured after vacuuming so the loop condition sees the shrunken size.
                    fileBytes = Files.size(Path.of(dbPath));
                }
            }
        } catch (Exception ex) {
            log.warn("Failed to enforce event buffer caps: {}", ex.getMessage());
            return;
        }
        if (dropped > 0) {
            long total = droppedTotal.addAndGet(dropped);
            log.warn("Event buffer over limit — dropped {} oldest row(s) (total dropped={})", dropped, total);
        }
    }

    private static int countRows(Connection conn) throws Exception {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM pending_events")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    /**
     * Lowest ids were inserted earliest, because AUTOINCREMENT never reuses ids, so this removes
     * the oldest rows first.
     */
    private static int deleteOldest(Connection conn, int limit) throws Exception {
        if (limit <= 0) {
            return 0;
        }
        try (PreparedStatement ps = conn.prepareStatement("""
                DELETE FROM pending_events
                WHERE id IN (
                  SELECT id FROM pending_events ORDER BY id ASC LIMIT ?
                )
                """)) {
            ps.setInt(1, limit);
            return Math.max(0, ps.executeUpdate());
        }
    }

    /**
     * Creates the parent directory, switches the database to WAL mode (a setting SQLite keeps in
     * the file) and creates the table. The UNIQUE idempotency_key is what lets INSERT OR IGNORE
     * deduplicate.
     */
    private void initDatabase() {
        try {
            // A directory failure, including a path with no parent, is ignored here and surfaces
            // when the connection below fails.
            Files.createDirectories(Path.of(dbPath).getParent());
        } catch (Exception ignored) {
        }
        try (Connection conn = connection(); Statement st = conn.createStatement()) {
            st.execute("PRAGMA journal_mode=WAL");
            st.execute("PRAGMA busy_timeout=5000");
            st.execute("""
                    CREATE TABLE IF NOT EXISTS pending_events (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        idempotency_key TEXT NOT NULL UNIQUE,
                        item_type TEXT NOT NULL,
                        payload TEXT NOT NULL,
                        created_at TEXT NOT NULL
                    )
                    """);
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to initialize SQLite buffer", ex);
        }
    }

    /**
     * Opens a fresh connection on every call, and callers close it with try-with-resources.
     * busy_timeout is a per-connection setting, so it is reapplied each time, making lock
     * contention wait up to 5000 ms instead of failing at once.
     */
    private Connection connection() throws Exception {
        Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
        try (Statement st = conn.createStatement()) {
            st.execute("PRAGMA busy_timeout=5000");
        }
        return conn;
    }

    /**
     * Pairs each drained item with its row id at the same index, so acknowledgement can target
     * exactly the rows that were sent.
     */
    public record DrainBatch(List<IngestBatchItem> items, List<Long> ids) {
        public boolean isEmpty() {
            return items == null || items.isEmpty();
        }
    }
}
