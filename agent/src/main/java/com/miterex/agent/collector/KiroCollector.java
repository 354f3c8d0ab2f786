package com.miterex.agent.collector;

import com.miterex.agent.config.AgentProperties;
import com.miterex.agent.detector.RetryDetector;
import com.miterex.agent.uploader.EventBuffer;
import com.miterex.contract.SessionTaskIds;
import com.miterex.contract.SourceTool;
import com.miterex.contract.TaskCompleteRequest;
import com.miterex.contract.TaskEventType;
import com.miterex.contract.TaskStartRequest;
import com.miterex.contract.TaskStatus;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component
public class KiroCollector extends AbstractSessionCollector {

    /**
     * These names match the edit cases in handleTypedEvent. Here they are checked against
     * lower-cased tool_use block names.
     */
    private static final Set<String> EDIT_EVENT_TYPES = Set.of(
            "file_edit", "file_create", "write", "edit", "apply_patch"
    );

    private final EventBuffer eventBuffer;
    private final RetryDetector retryDetector;
    private final ObjectMapper objectMapper;
    private final EventPayloadBuilder payloadBuilder;

    /**
     * Each map is keyed by session key, which is the canonical file path from JsonlFileWatcher.
     * Entries are never removed here, except that completeSession clears startedSessions.
     */
    private final Map<String, UUID> sessionTasks = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> fileEditCounts = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> retryCounts = new ConcurrentHashMap<>();
    private final Set<String> startedSessions = ConcurrentHashMap.newKeySet();

    public KiroCollector(AgentProperties properties,
                         EventBuffer eventBuffer,
                         RetryDetector retryDetector,
                         ObjectMapper objectMapper,
                         EventPayloadBuilder payloadBuilder) {
        super(properties);
        this.eventBuffer = eventBuffer;
        this.retryDetector = retryDetector;
        this.objectMapper = objectMapper;
        this.payloadBuilder = payloadBuilder;
    }

    @Override
    public SourceTool sourceTool() {
        return SourceTool.KIRO;
    }

    @Override
    public boolean isEnabled() {
        return isCollectorEnabled("kiro");
    }

    @Override
    public List<Path> watchPaths() {
        return resolveWatchPaths("kiro", "~/.kiro/sessions/cli");
    }

    @Override
    public void scan() {
        for (Path root : watchPaths()) {
            fileWatcher.scanDirectory(root, ".jsonl", this::parseLine);
        }
    }

    /**
     * Any parse or handler exception drops the line without notice. The watcher offset still moves
     * past it, so the line is never retried.
     */
    private void parseLine(String sessionKey, String line) {
        try {
            JsonNode event = objectMapper.readTree(line);
            // Records with a "type" field go through the typed switch. Records without one are
            // routed by "role".
            if (event.has("type")) {
                handleTypedEvent(sessionKey, event);
                return;
            }

            String role = event.path("role").asText();
            if ("user".equals(role)) {
                handleUserMessage(sessionKey, event);
            } else if ("assistant".equals(role)) {
                handleAssistantMessage(sessionKey, event);
            }
        } catch (Exception ignored) {
            // Non-JSON line or format mismatch
        }
    }

    private void handleTypedEvent(String sessionKey, JsonNode event) {
        // Type matching is case-insensitive. The task id is created before dispatch, so edit,
        // terminal, compaction and subagent events get an id even before any user message.
        String type = event.get("type").asText().toLowerCase();
        UUID taskId = sessionTasks.computeIfAbsent(sessionKey,
                key -> SessionTaskIds.forSession(SourceTool.KIRO, key));

        switch (type) {
            case "user_message", "user.message", "user" ->
                    handleUserMessage(sessionKey, event);
            case "assistant_message", "assistant.message", "assistant" ->
                    handleAssistantMessage(sessionKey, event);
            case "file_edit", "file_create", "write", "edit", "apply_patch" ->
                    handleFileEdit(sessionKey, taskId, event);
            case "terminal_command", "shell", "bash" ->
                    handleTerminalCommand(sessionKey, taskId, event);
            case "compaction", "compaction_summary", "context_compaction" ->
                    eventBuffer.enqueueTaskEvent(taskId, TaskEventType.COMPACTION, false, Map.of());
            case "subagent", "sub_agent", "task_call" ->
                    eventBuffer.enqueueTaskEvent(taskId, TaskEventType.SUBAGENT, false, Map.of());
            case "session_end", "session.end", "task_completed" ->
                    completeSession(sessionKey);
            default -> { }
        }
    }

    private void handleUserMessage(String sessionKey, JsonNode event) {
        UUID taskId = sessionTasks.computeIfAbsent(sessionKey,
                key -> SessionTaskIds.forSession(SourceTool.KIRO, key));
        String text = extractText(event);
        if (text.isBlank()) return;

        // Set.add returns true only for the first user message of a session, so task start and
        // SESSION_START are enqueued once until completeSession removes the key.
        boolean isFirst = startedSessions.add(sessionKey);
        if (isFirst) {
            payloadBuilder.recordUserContext(sessionKey, text);
            eventBuffer.enqueueTaskStart(new TaskStartRequest(
                    taskId,
                    sessionKey,
                    SourceTool.KIRO,
                    truncate(text, 500),
                    LogTimestampParser.resolve(event, sessionKey),
                    Map.of("collector", "kiro")
            ));
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.SESSION_START, false, Map.of());
        }

        // Input tokens are counted for every non-blank user message, not only the first.
        long inputTokens = TokenEstimator.estimate(text);
        if (inputTokens > 0) {
            eventBuffer.enqueueTokenUsage(taskId, inputTokens, 0, 0, 0, 0,
                    event.path("model").asText("kiro"));
        }
    }

    private void handleAssistantMessage(String sessionKey, JsonNode event) {
        // get rather than computeIfAbsent: assistant messages that arrive before any user or typed
        // event for the session are dropped.
        UUID taskId = sessionTasks.get(sessionKey);
        if (taskId == null) return;

        JsonNode usage = event.path("usage");
        if (!usage.isMissingNode()) {
            eventBuffer.enqueueTokenUsage(taskId, usage, event.path("model").asText("kiro"));
        }

        JsonNode content = event.path("message").path("content");
        if (content.isArray()) {
            for (JsonNode block : content) {
                if ("tool_use".equals(block.path("type").asText())) {
                    String toolName = block.path("name").asText().toLowerCase();
                    if (EDIT_EVENT_TYPES.contains(toolName)) {
                        handleFileEdit(sessionKey, taskId, block.path("input"));
                    }
                }
            }
        }
    }

    private void handleFileEdit(String sessionKey, UUID taskId, JsonNode node) {
        String filePath = payloadBuilder.resolveFilePath(node);
        // getAndIncrement returns the count before this edit, so the first edit of a path yields
        // 0. The key joins the session and the file path, so the same path in two sessions is
        // counted separately.
        int priorEdits = fileEditCounts.computeIfAbsent(
                sessionKey + ":" + filePath, k -> new AtomicInteger(0)
        ).getAndIncrement();

        boolean isRetry = retryDetector.isFileReEdit(priorEdits);
        if (isRetry) {
            retryCounts.computeIfAbsent(sessionKey, k -> new AtomicInteger(0)).incrementAndGet();
        }

        eventBuffer.enqueueTaskEvent(taskId, TaskEventType.EDIT, isRetry,
                payloadBuilder.editEvent(sessionKey, "edit", filePath, priorEdits, isRetry, node));
    }

    private void handleTerminalCommand(String sessionKey, UUID taskId, JsonNode node) {
        // "exit_code" wins over "exitCode". A missing or non-numeric code counts as 0, which means
        // success.
        int exitCode = node.path("exit_code").asInt(node.path("exitCode").asInt(0));
        String command = node.path("command").asText("");
        // Any non-zero exit is treated as a test failure, whatever the command was.
        boolean isTestFailure = exitCode != 0;

        retryDetector.recordBashResult(sessionKey, isTestFailure);
        if (isTestFailure) {
            retryCounts.computeIfAbsent(sessionKey, k -> new AtomicInteger(0)).incrementAndGet();
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.TEST_FAIL, true,
                    payloadBuilder.testFailure(command, exitCode, null, sessionKey));
        }
    }

    private void completeSession(String sessionKey) {
        UUID taskId = sessionTasks.get(sessionKey);
        // A session whose task never started has nothing to complete.
        if (taskId == null || !startedSessions.contains(sessionKey)) return;

        // A session with no retries reports 0 without creating a map entry.
        int totalRetries = retryCounts.getOrDefault(sessionKey, new AtomicInteger(0)).get();
        eventBuffer.enqueueTaskComplete(new TaskCompleteRequest(
                taskId,
                TaskStatus.COMPLETED,
                totalRetries,
                Instant.now()
        ));
        // Only the started flag is cleared. The task id and counters stay, so a later user message
        // on the same key starts a task with the same id and carries the retry totals forward.
        startedSessions.remove(sessionKey);
    }

    private String extractText(JsonNode event) {
        // Fields are tried in this order and the first non-blank text wins. If none has text, the
        // whole event is searched.
        for (String field : List.of("text", "content", "message", "prompt")) {
            JsonNode node = event.get(field);
            if (node != null && !node.isMissingNode()) {
                if (node.isTextual()) return node.asText("").trim();
                String text = TokenEstimator.extractText(node);
                if (!text.isBlank()) return text.trim();
            }
        }
        return TokenEstimator.extractText(event).trim();
    }
}
