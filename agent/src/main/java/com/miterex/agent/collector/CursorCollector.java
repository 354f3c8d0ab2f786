/*
 * Converts Cursor agent transcript JSONL lines into task starts, token usage, model attribution,
 * edit, test-failure and diff accept/reject events. scan feeds every .jsonl line under the watch
 * roots to parseLine. parseLine marks the session active and routes turn_ended records and
 * user/assistant messages to their handlers. The first user message with usable text creates the
 * task and registers its id; assistant and turn-end records for an unregistered session are
 * dropped. Per-session counters and pending file lists build up between turns. completeSession,
 * invoked through expireIdleSessions once a transcript goes quiet, emits the completion and clears
 * that key's state.
 */
package com.miterex.agent.collector;

import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.detector.RetryDetector;
import com.miterex.agent.git.ProjectContextEnricher;
import com.miterex.agent.uploader.EventBuffer;
import com.miterex.contract.SessionTaskIds;
import com.miterex.contract.SourceTool;
import com.miterex.contract.TaskCompleteRequest;
import com.miterex.contract.TaskEventType;
import com.miterex.contract.TaskStartRequest;
import com.miterex.contract.TaskStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Parses Cursor agent transcript JSONL files.
 */
@Component
public class CursorCollector extends AbstractSessionCollector {

    /**
     * Lowercased tool_use names treated as file edits.
     */
    private static final Set<String> EDIT_TOOLS = Set.of(
            "edit", "strreplace", "write", "search_replace", "editnotebook", "apply_patch");

    private final EventBuffer eventBuffer;
    private final RetryDetector retryDetector;
    private final ObjectMapper objectMapper;
    private final EventPayloadBuilder payloadBuilder;
    private final ProjectContextEnricher projectContextEnricher;
    private final CursorModelResolver cursorModelResolver;
    private final ParseHealthTracker parseHealthTracker;

    /**
     * Tracks session activity; expireIdleSessions hands it completeSession as the callback for
     * sessions idle past the threshold.
     */
    private final IdleSessionTracker idleSessions = new IdleSessionTracker();
    private final Map<String, UUID> sessionTasks = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> fileEditCounts = new ConcurrentHashMap<>();
    /**
     * Per-session turn number, incremented on each turn_ended record, so the first turn is 1.
     */
    private final Map<String, AtomicInteger> turnCounts = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> retryCounts = new ConcurrentHashMap<>();
    /**
     * Files edited since the last turn_ended, kept free of duplicates and drained when a turn
     * ends.
     */
    private final Map<String, List<String>> pendingTurnFiles = new ConcurrentHashMap<>();
    private final Set<String> startedSessions = ConcurrentHashMap.newKeySet();
    /**
     * Sessions whose model attribution has already been enqueued, so it is sent once per session
     * until completion.
     */
    private final Set<String> modelsAttributed = ConcurrentHashMap.newKeySet();

    public CursorCollector(
            AgentProperties properties,
            EventBuffer eventBuffer,
            RetryDetector retryDetector,
            ObjectMapper objectMapper,
            EventPayloadBuilder payloadBuilder,
            ProjectContextEnricher projectContextEnricher,
            CursorModelResolver cursorModelResolver,
            ParseHealthTracker parseHealthTracker
    ) {
        super(properties);
        this.eventBuffer = eventBuffer;
        this.retryDetector = retryDetector;
        this.objectMapper = objectMapper;
        this.payloadBuilder = payloadBuilder;
        this.projectContextEnricher = projectContextEnricher;
        this.cursorModelResolver = cursorModelResolver;
        this.parseHealthTracker = parseHealthTracker;
    }

    @Override
    public SourceTool sourceTool() {
        return SourceTool.CURSOR;
    }

    @Override
    public boolean isEnabled() {
        return isCollectorEnabled("cursor");
    }

    @Override
    public List<Path> watchPaths() {
        return resolveWatchPaths("cursor", "~/.cursor/projects");
    }

    @Override
    public void scan() {
        for (Path root : watchPaths()) {
            fileWatcher.scanDirectory(root, ".jsonl", this::parseLine);
        }
    }

    @Override
    public void expireIdleSessions(Duration idleThreshold) {
        idleSessions.expireIdle(idleThreshold, this::completeSession);
    }

    private void parseLine(String sessionKey, String line) {
        try {
            // Touched before parsing, so even a line that fails to parse keeps the session from
            // expiring.
            idleSessions.touch(sessionKey);
            JsonNode node = objectMapper.readTree(line);
            // turn_ended records are handled on their own and skip role routing.
            if (node.has("type") && "turn_ended".equals(node.get("type").asText())) {
                handleTurnEnded(sessionKey, node);
                return;
            }

            String role = node.path("role").asText();
            if ("user".equals(role)) {
                handleUserMessage(sessionKey, node);
            } else if ("assistant".equals(role)) {
                handleAssistantMessage(sessionKey, node);
            }
        } catch (Exception ex) {
            // Parse failures are counted per source rather than rethrown; the line is skipped.
            parseHealthTracker.recordParseError(SourceTool.CURSOR);
        }
    }

    private void handleUserMessage(String sessionKey, JsonNode node) {
        // The id is derived from the key on every call but only registered in sessionTasks when
        // the session starts.
        UUID taskId = SessionTaskIds.forSession(SourceTool.CURSOR, sessionKey);
        JsonNode message = node.path("message");
        String rawText = extractMessageText(message);

        if (!startedSessions.contains(sessionKey)) {
            // Prefers the extracted user query, falling back to the first 500 characters of raw
            // text. If both are blank the whole message is ignored, including its token estimate.
            String description = extractUserQuery(rawText);
            if (description.isBlank()) {
                description = truncate(rawText, 500);
            }
            if (description.isBlank()) {
                return;
            }
            payloadBuilder.recordUserContext(sessionKey, description);
            startedSessions.add(sessionKey);
            sessionTasks.put(sessionKey, taskId);

            // Subagent transcripts are recognised by a "/subagents/" path segment; their start
            // emits a SUBAGENT event with the key instead of SESSION_START.
            boolean subagent = sessionKey.contains("/subagents/");
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("collector", "cursor");
            metadata.put("subagent", subagent);
            metadata.put("conversationId", extractConversationId(sessionKey));
            // The enricher's returned map replaces the local one and becomes the start metadata.
            metadata = projectContextEnricher.enrichForTaskStart(SourceTool.CURSOR, sessionKey, metadata);

            eventBuffer.enqueueTaskStart(new TaskStartRequest(
                    taskId,
                    sessionKey,
                    SourceTool.CURSOR,
                    truncate(description, 500),
                    LogTimestampParser.resolve(node, sessionKey),
                    metadata));
            if (subagent) {
                eventBuffer.enqueueTaskEvent(taskId, TaskEventType.SUBAGENT, false, Map.of("sessionKey", sessionKey));
            } else {
                eventBuffer.enqueueTaskEvent(taskId, TaskEventType.SESSION_START, false, Map.of());
            }
        }

        // Called for every user message but emits only on its first call per session.
        attributeModels(sessionKey, taskId);

        // Estimated tokens of the user text are booked as input tokens with every other counter at
        // zero.
        long inputTokens = TokenEstimator.estimateMessage(message);
        if (inputTokens > 0L) {
            Instant at = LogTimestampParser.resolve(node, sessionKey);
            eventBuffer.enqueueTokenUsage(taskId, inputTokens, 0L, 0L, 0L, 0L, resolveModel(sessionKey, node, at));
        }
    }

    private void handleAssistantMessage(String sessionKey, JsonNode node) {
        // Assistant lines arriving before a session has started are ignored.
        UUID taskId = sessionTasks.get(sessionKey);
        if (taskId == null) {
            return;
        }

        attributeModels(sessionKey, taskId);
        recordTokenUsage(sessionKey, taskId, node);

        // Tool calls are the content-array blocks whose type is tool_use; non-array content means
        // no tool handling.
        JsonNode content = node.path("message").path("content");
        if (!content.isArray()) {
            return;
        }

        for (JsonNode block : content) {
            if (!"tool_use".equals(block.path("type").asText())) {
                continue;
            }
            String toolName = block.path("name").asText().toLowerCase();
            JsonNode input = block.path("input");

            if (EDIT_TOOLS.contains(toolName)) {
                String filePath = payloadBuilder.resolveFilePath(input);
                // Same per-file counting as elsewhere: prior is the number of earlier edits to
                // this path in the session.
                int prior = fileEditCounts
                        .computeIfAbsent(sessionKey + ":" + filePath, k -> new AtomicInteger(0))
                        .getAndIncrement();
                boolean retry = retryDetector.isFileReEdit(prior);
                if (retry) {
                    retryCounts.computeIfAbsent(sessionKey, k -> new AtomicInteger(0)).incrementAndGet();
                }
                trackPendingTurnFile(sessionKey, filePath);
                // The enricher fills this map with git context; putAll runs after the edit payload
                // is built, so its keys override matching payload keys.
                Map<String, Object> gitBackfill = new HashMap<>();
                projectContextEnricher.backfillFromEdit(
                        SourceTool.CURSOR, sessionKey, taskId, filePath, gitBackfill);
                Map<String, Object> payload = new HashMap<>(
                        payloadBuilder.editEvent(sessionKey, toolName, filePath, prior, retry, input));
                payload.putAll(gitBackfill);
                eventBuffer.enqueueTaskEvent(taskId, TaskEventType.EDIT, retry,
                        payload);
            }

            if ("shell".equals(toolName)) {
                String command = input.path("command").asText("");
                // Substring heuristic, e.g. "npm test" or "mvn verify" matches. A failure is
                // reported with a fixed exit code of 1 and no output.
                boolean looksLikeTest = command.contains("test") || command.contains("pytest") || command.contains("mvn");
                if (looksLikeTest && retryDetector.wasLastBashFailure(sessionKey)) {
                    retryCounts.computeIfAbsent(sessionKey, k -> new AtomicInteger(0)).incrementAndGet();
                    eventBuffer.enqueueTaskEvent(taskId, TaskEventType.TEST_FAIL, true,
                            payloadBuilder.testFailure(command, 1, null, sessionKey));
                }
            }
        }
    }

    private void handleTurnEnded(String sessionKey, JsonNode node) {
        UUID taskId = sessionTasks.get(sessionKey);
        if (taskId == null) {
            return;
        }
        attributeModels(sessionKey, taskId);
        recordTokenUsage(sessionKey, taskId, node);

        // Turn numbers start at 1 for each session.
        int turn = turnCounts.computeIfAbsent(sessionKey, k -> new AtomicInteger(0)).incrementAndGet();
        String status = node.path("status").asText("unknown");
        // Files are de-duplicated and the pending list is removed, so the next turn starts empty.
        List<String> affectedFiles = EventPayloadBuilder.distinctFiles(
                pendingTurnFiles.getOrDefault(sessionKey, List.of()));
        pendingTurnFiles.remove(sessionKey);

        // Any status other than "success", including a missing one read as "unknown", is a
        // rejection and counts as a retry.
        if ("success".equals(status)) {
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.DIFF_ACCEPTED, false,
                    payloadBuilder.diffAccepted(sessionKey, turn, status, node, affectedFiles));
        } else {
            retryCounts.computeIfAbsent(sessionKey, k -> new AtomicInteger(0)).incrementAndGet();
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.DIFF_REJECTED, true,
                    payloadBuilder.diffRejected(sessionKey, turn, status, node, affectedFiles));
        }
    }

    /**
     * Finalizes a Cursor conversation after the transcript has been idle long enough.
     */
    public void completeSession(String sessionKey) {
        UUID taskId = sessionTasks.get(sessionKey);
        if (taskId == null) {
            return;
        }
        // Defaults to 0 when no retry was recorded.
        int retries = retryCounts.getOrDefault(sessionKey, new AtomicInteger(0)).get();
        eventBuffer.enqueueTaskComplete(new TaskCompleteRequest(taskId, TaskStatus.COMPLETED, retries, Instant.now()));
        startedSessions.remove(sessionKey);
        modelsAttributed.remove(sessionKey);
        idleSessions.forget(sessionKey);
        cleanupSessionState(sessionKey);
    }

    private void cleanupSessionState(String sessionKey) {
        sessionTasks.remove(sessionKey);
        // Per-file edit counts for this session are found by the "sessionKey:" prefix of their
        // keys.
        fileEditCounts.keySet().removeIf(key -> key.startsWith(sessionKey + ":"));
        turnCounts.remove(sessionKey);
        retryCounts.remove(sessionKey);
        pendingTurnFiles.remove(sessionKey);
    }

    private void recordTokenUsage(String sessionKey, UUID taskId, JsonNode node) {
        // The record's timestamp is passed to model resolution along with any model named in the
        // record.
        Instant at = LogTimestampParser.resolve(node, sessionKey);
        String model = resolveModel(sessionKey, node, at);
        JsonNode usage = firstUsageNode(node);
        // Explicit usage data wins; otherwise output tokens are estimated from the message text,
        // and zero estimates are not sent.
        if (!usage.isMissingNode() && !usage.isNull()) {
            eventBuffer.enqueueTokenUsage(taskId, usage, model);
            return;
        }
        JsonNode message = node.path("message");
        if (message.isMissingNode()) {
            return;
        }
        long outputTokens = TokenEstimator.estimateMessage(message);
        if (outputTokens > 0) {
            eventBuffer.enqueueTokenUsage(taskId, 0L, outputTokens, 0L, 0L, 0L, model);
        }
    }

    private String resolveModel(String sessionKey, JsonNode node, Instant at) {
        String transcriptModel = null;
        // A model named in the record is passed to the resolver, otherwise null.
        if (node.hasNonNull("model")) {
            transcriptModel = node.get("model").asText(null);
        }
        return cursorModelResolver.resolveModel(extractConversationId(sessionKey), at, transcriptModel);
    }

    private void attributeModels(String sessionKey, UUID taskId) {
        if (!modelsAttributed.add(sessionKey)) {
            return;
        }
        for (String model : cursorModelResolver.distinctModels(extractConversationId(sessionKey))) {
            eventBuffer.enqueueModelAttribution(taskId, model);
        }
    }

    private JsonNode firstUsageNode(JsonNode node) {
        // Checks usage, token_usage, tokenUsage, then message.usage; the first present non-null
        // node wins.
        for (String path : List.of("usage", "token_usage", "tokenUsage")) {
            JsonNode usage = node.path(path);
            if (!usage.isMissingNode() && !usage.isNull()) {
                return usage;
            }
        }
        JsonNode nested = node.path("message").path("usage");
        if (!nested.isMissingNode() && !nested.isNull()) {
            return nested;
        }
        // A MissingNode tells the caller no usage was found.
        return MissingNode.getInstance();
    }

    private String extractMessageText(JsonNode message) {
        return TokenEstimator.extractText(message);
    }

    private void trackPendingTurnFile(String sessionKey, String filePath) {
        // The list is created once per session, and a path is appended only if it is not already
        // present.
        pendingTurnFiles.computeIfAbsent(sessionKey, key -> new ArrayList<>());
        if (!pendingTurnFiles.get(sessionKey).contains(filePath)) {
            pendingTurnFiles.get(sessionKey).add(filePath);
        }
    }

    private String extractConversationId(String sessionKey) {
        // The conversation id is the file name without ".jsonl" (6 characters); for example
        // "/p/conv1.jsonl" gives "conv1".
        Path path = Path.of(sessionKey);
        String fileName = path.getFileName().toString();
        if (fileName.endsWith(".jsonl")) {
            return fileName.substring(0, fileName.length() - 6);
        }
        return fileName;
    }
}
