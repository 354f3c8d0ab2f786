/*
 * Polls Warp's local SQLite database and turns its rows into task start, event, token usage and
 * completion entries in the EventBuffer. Each scan opens a fresh connection and runs three passes
 * in a fixed order: ai_queries creates a task per conversation and enqueues its start, blocks
 * records failed commands as retries, and agent_conversations enqueues new token usage entries.
 * The block and usage passes only act on conversations already in conversationTasks, so a
 * conversation must first appear in ai_queries. expireIdleSessions later closes conversations that
 * have gone quiet, reporting the retries gathered for them.
 */
package com.miterex.agent.collector;

import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.config.PlatformPaths;
import com.miterex.agent.detector.RetryDetector;
import com.miterex.agent.uploader.EventBuffer;
import com.miterex.contract.SessionTaskIds;
import com.miterex.contract.SourceTool;
import com.miterex.contract.TaskCompleteRequest;
import com.miterex.contract.TaskEventType;
import com.miterex.contract.TaskStatus;
import com.miterex.contract.TaskStartRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Warp SQLite 采集器：轮询 ai_queries / blocks / agent_conversations。
 */
@Component
public class WarpCollector extends AbstractSessionCollector {

    private static final Logger log = LoggerFactory.getLogger(WarpCollector.class);

    private final EventBuffer eventBuffer;
    private final RetryDetector retryDetector;
    private final ObjectMapper objectMapper;

    /**
     * Maps a conversation id to its task id, which is the gate for the block and usage passes.
     * Entries are never removed, so a conversation that reappears after expiry keeps its task id.
     */
    private final Map<String, UUID> conversationTasks = new ConcurrentHashMap<>();
    /**
     * Count of non-zero exit blocks per conversation. It is removed when the completion is sent,
     * so a later completion starts counting again from zero.
     */
    private final Map<String, AtomicInteger> retryCounts = new ConcurrentHashMap<>();
    /**
     * Highest ai_queries id handled. It starts at 0, so the first scan reads the whole table.
     */
    private long lastQueryId;
    /** Highest blocks id already read, held in memory as lastQueryId is. */
    private long lastBlockId;
    /** How many token_usage entries of each conversation were already read. */
    private final Map<String, Integer> usageEntriesRead = new ConcurrentHashMap<>();
    /**
     * Touched whenever a query, a block or a new usage entry is seen for a conversation;
     * expireIdleSessions uses it to find quiet ones.
     */
    private final IdleSessionTracker idleConversations = new IdleSessionTracker();

    public WarpCollector(
            AgentProperties properties,
            EventBuffer eventBuffer,
            RetryDetector retryDetector,
            ObjectMapper objectMapper) {
        super(properties);
        this.eventBuffer = eventBuffer;
        this.retryDetector = retryDetector;
        this.objectMapper = objectMapper;
    }

    @Override
    public SourceTool sourceTool() {
        return SourceTool.WARP;
    }

    @Override
    public boolean isEnabled() {
        return isCollectorEnabled("warp");
    }

    @Override
    public List<Path> watchPaths() {
        return resolveWatchPaths("warp", PlatformPaths.resolveWarpDatabasePath().toString());
    }

    @Override
    public void expireIdleSessions(Duration idleThreshold) {
        // Only conversations whose task started get a completion, with the failed blocks counted
        // as retries.
        idleConversations.expireIdle(idleThreshold, conversationId -> {
            UUID taskId = conversationTasks.get(conversationId);
            if (taskId != null && hasStarted(conversationId)) {
                AtomicInteger retries = retryCounts.remove(conversationId);
                // A conversation with no failed block has no counter and reports 0 retries; the
                // status is always COMPLETED.
                eventBuffer.enqueueTaskComplete(new TaskCompleteRequest(taskId, TaskStatus.COMPLETED,
                        retries != null ? retries.get() : 0, Instant.now()));
            }
        });
    }

    @Override
    public void scan() {
        // Takes the first configured watch path, or the default database path if none resolves.
        Path databasePath = watchPaths().stream()
                .findFirst()
                .orElse(PlatformPaths.resolveWarpDatabasePath());
        // With no database file, the scan does nothing and all read positions stay as they were.
        if (!Files.isRegularFile(databasePath)) {
            return;
        }

        // Any exception in a pass is only logged at trace level and skips the passes after it for
        // this scan.
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + databasePath)) {
            // Queries run first so that tasks created in this scan are already known to the block
            // and usage passes.
            scanQueries(conn);
            scanBlocks(conn);
            scanConversationUsage(conn);
        } catch (Exception ex) {
            log.trace("Warp collector scan skipped: {}", ex.getMessage());
        }
    }

    private void scanQueries(Connection conn) throws Exception {
        String sql = """
                SELECT id, conversation_id, input, model_id, start_ts
                FROM ai_queries
                WHERE id > ?
                ORDER BY id
                """;
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, lastQueryId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong("id");
                    // Rows arrive in ascending id order, so lastQueryId ends at the largest id
                    // read and the next scan resumes after it.
                    lastQueryId = id;
                    String conversationId = rs.getString("conversation_id");
                    String inputJson = rs.getString("input");
                    String model = rs.getString("model_id");
                    long startTs = rs.getLong("start_ts");
                    handleQuery(conversationId, inputJson, model, startTs);
                }
            }
        }
    }

    /**
     * Skips rows without a conversation id. The task id is fixed per conversation, and the start
     * is enqueued only on the first query seen for it.
     */
    private void handleQuery(String conversationId, String inputJson, String model, long startTs) {
        if (conversationId == null || conversationId.isBlank()) {
            return;
        }
        UUID taskId = conversationTasks.computeIfAbsent(conversationId,
                key -> SessionTaskIds.forSession(SourceTool.WARP, key));
        idleConversations.touch(conversationId);

        // An empty query text falls back to a generic description.
        String description = extractQueryText(inputJson);
        if (description.isBlank()) {
            description = "Warp agent session";
        }

        if (!hasStarted(conversationId)) {
            markStarted(conversationId);
            // Uses the Warp start_ts if LogTimestampParser can resolve it, and the current time
            // otherwise.
            Instant startedAt = LogTimestampParser.resolveFromWarpStartTs(startTs);
            if (startedAt == null) {
                startedAt = Instant.now();
            }
            // The description is cut to 500 characters, and a null model is recorded as "warp".
            eventBuffer.enqueueTaskStart(new TaskStartRequest(
                    taskId,
                    conversationId,
                    SourceTool.WARP,
                    truncate(description, 500),
                    startedAt,
                    Map.of("collector", "warp", "model", model != null ? model : "warp")));
            // A SESSION_START event follows the task start for the same task id.
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.SESSION_START, false, Map.of());
        }
    }

    private void scanBlocks(Connection conn) throws Exception {
        // At most the newest 200 blocks past lastBlockId are read each scan, so each block is
        // counted once.
        String sql = """
                SELECT id, ai_metadata, exit_code
                FROM blocks
                WHERE ai_metadata IS NOT NULL
                  AND ai_metadata != ''
                  AND id > ?
                ORDER BY id DESC
                LIMIT 200
                """;
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            stmt.setLong(1, lastBlockId);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                // Rows come in descending id order, so the first row already sets the highest id.
                // For example, rows 305, 304 and 303 leave lastBlockId at 305.
                lastBlockId = Math.max(lastBlockId, rs.getLong("id"));
                String metadata = rs.getString("ai_metadata");
                int exitCode = rs.getInt("exit_code");
                // Blocks with no resolvable or unknown conversation are skipped but still advance
                // lastBlockId, so they are not looked at again.
                String conversationId = extractConversationId(metadata);
                if (conversationId == null) {
                    continue;
                }
                UUID taskId = conversationTasks.get(conversationId);
                if (taskId == null) {
                    continue;
                }
                idleConversations.touch(conversationId);
                // A non-zero exit code adds one retry, is reported to the RetryDetector as a
                // failure and enqueues a TEST_FAIL event carrying the code. Exit code 0 is only
                // reported as a success.
                if (exitCode != 0) {
                    retryCounts.computeIfAbsent(conversationId, k -> new AtomicInteger(0)).incrementAndGet();
                    retryDetector.recordBashResult(conversationId, true);
                    eventBuffer.enqueueTaskEvent(taskId, TaskEventType.TEST_FAIL, true,
                            Map.of("exitCode", exitCode));
                } else {
                    retryDetector.recordBashResult(conversationId, false);
                }
            }
        }
    }

    /**
     * All conversations are reread every scan; only the token_usage entries past those already
     * read are enqueued.
     */
    private void scanConversationUsage(Connection conn) throws Exception {
        String sql = """
                SELECT conversation_id, conversation_data
                FROM agent_conversations
                WHERE conversation_data IS NOT NULL
                  AND conversation_data != ''
                """;
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                String conversationId = rs.getString("conversation_id");
                UUID taskId = conversationTasks.get(conversationId);
                if (taskId == null) {
                    continue;
                }
                parseUsage(conversationId, taskId, rs.getString("conversation_data"));
            }
        }
    }

    private void parseUsage(String conversationId, UUID taskId, String conversationData) {
        try {
            JsonNode root = objectMapper.readTree(conversationData);
            JsonNode tokenUsage = root.path("token_usage");
            // read is the number of entries already handled. For example, with 3 read and an array
            // now holding 5, entries 3 and 4 are enqueued and 5 is stored. An array of the same
            // size or smaller adds nothing.
            int read = usageEntriesRead.getOrDefault(conversationId, 0);
            if (tokenUsage.isArray() && tokenUsage.size() > read) {
                usageEntriesRead.put(conversationId, tokenUsage.size());
                idleConversations.touch(conversationId);
                for (int i = read; i < tokenUsage.size(); i++) {
                    JsonNode entry = tokenUsage.get(i);
                    // Snake_case keys are tried first, then camelCase, and 0 if neither is
                    // present. Entries with both counts at zero are not enqueued but still count
                    // as read.
                    long input = entry.path("input_tokens").asLong(entry.path("inputTokens").asLong(0));
                    long output = entry.path("output_tokens").asLong(entry.path("outputTokens").asLong(0));
                    if (input > 0 || output > 0) {
                        // Cache and other token counts are passed as zero, and the model defaults
                        // to "warp".
                        eventBuffer.enqueueTokenUsage(taskId, input, output, 0, 0, 0,
                                entry.path("model").asText("warp"));
                    }
                }
            }
        } catch (Exception ignored) {
            // unparseable conversation data
        }
    }

    /**
     * Returns the first string field among text, query, prompt and input, trimmed, or the root
     * itself if it is a JSON string. Invalid JSON is returned as trimmed raw input, and anything
     * else gives "". For example, {"query":" fix build "} gives "fix build".
     */
    private String extractQueryText(String inputJson) {
        if (inputJson == null || inputJson.isBlank()) {
            return "";
        }
        try {
            JsonNode node = objectMapper.readTree(inputJson);
            for (String field : List.of("text", "query", "prompt", "input")) {
                JsonNode value = node.get(field);
                if (value != null && value.isTextual()) {
                    return value.asText("").trim();
                }
            }
            if (node.isTextual()) {
                return node.asText("").trim();
            }
        } catch (Exception ignored) {
            return inputJson.trim();
        }
        return "";
    }

    private String extractConversationId(String metadata) {
        try {
            JsonNode node = objectMapper.readTree(metadata);
            String conversationId = node.path("conversation_id").asText(null);
            if (conversationId != null && !conversationId.isBlank()) {
                return conversationId;
            }
        } catch (Exception ignored) {
            // fall back to a plain text scan
        }
        // For metadata that is not valid JSON, or lacks a usable field, the value is taken from
        // the first quoted string after the key; 16 is the length of "conversation_id" and the
        // key's closing quote.
        int marker = metadata.indexOf("conversation_id");
        if (marker >= 0) {
            // For example, {"conversation_id": "abc", … that fails to parse gives start at the
            // quote before abc and end at the one after it, returning abc.
            int start = metadata.indexOf('"', marker + 16);
            int end = metadata.indexOf('"', start + 1);
            if (start >= 0 && end > start) {
                return metadata.substring(start + 1, end);
            }
        }
        // With no key, or without a closing quote, there is no conversation, and the caller skips
        // the block.
        return null;
    }

    /**
     * Ensures at most one TaskStart per conversation. It is not cleared on expiry, so a returning
     * conversation does not start its task again.
     */
    private final Map<String, Boolean> startedConversations = new ConcurrentHashMap<>();

    private boolean hasStarted(String conversationId) {
        return startedConversations.getOrDefault(conversationId, false);
    }

    private void markStarted(String conversationId) {
        startedConversations.put(conversationId, true);
    }
}
