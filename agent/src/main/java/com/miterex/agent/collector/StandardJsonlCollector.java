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

import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 通用 JSONL 会话采集器。
 * <p>
 * 同时兼容带显式 type 字段的事件日志与按 role 区分的消息格式；由构造参数指定
 * {@link SourceTool} / {@code configType} / 默认监听路径。
 */
public class StandardJsonlCollector extends AbstractSessionCollector implements ConfigTypedCollector {

    /**
     * Tool names from assistant tool_use blocks that count as file edits; "search_replace" is
     * accepted here only, and the typed-event switch does not route it.
     */
    private static final Set<String> EDIT_EVENT_TYPES = Set.of(
            "file_edit", "file_create", "write", "edit", "apply_patch", "search_replace");

    private final EventBuffer eventBuffer;
    private final RetryDetector retryDetector;
    private final ObjectMapper objectMapper;
    private final EventPayloadBuilder payloadBuilder;
    private final ProjectContextEnricher projectContextEnricher;
    private final SourceTool sourceTool;
    private final String configType;
    private final String defaultWatchPath;
    private final String defaultModel;

    /**
     * One task id per session key, derived from the source tool and key, so a rescanned session
     * maps back to the same task.
     */
    private final Map<String, UUID> sessionTasks = new ConcurrentHashMap<>();
    /**
     * Keyed by "sessionKey:filePath"; the count before each edit is what the retry detector
     * judges.
     */
    private final Map<String, AtomicInteger> fileEditCounts = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> retryCounts = new ConcurrentHashMap<>();
    /**
     * Guards against sending a second task start; cleared on completion so a later user message in
     * the same session starts a new one.
     */
    private final Set<String> startedSessions = ConcurrentHashMap.newKeySet();

    public StandardJsonlCollector(
            AgentProperties properties,
            EventBuffer eventBuffer,
            RetryDetector retryDetector,
            ObjectMapper objectMapper,
            EventPayloadBuilder payloadBuilder,
            ProjectContextEnricher projectContextEnricher,
            SourceTool sourceTool,
            String configType,
            String defaultWatchPath) {
        super(properties);
        this.eventBuffer = eventBuffer;
        this.retryDetector = retryDetector;
        this.objectMapper = objectMapper;
        this.payloadBuilder = payloadBuilder;
        this.projectContextEnricher = projectContextEnricher;
        this.sourceTool = sourceTool;
        this.configType = configType;
        this.defaultWatchPath = defaultWatchPath;
        // The config type doubles as the model name whenever a line carries no "model" field.
        this.defaultModel = configType;
    }

    @Override
    public SourceTool sourceTool() {
        return sourceTool;
    }

    @Override
    public String configType() {
        return configType;
    }

    @Override
    public boolean isEnabled() {
        return isCollectorEnabled(configType);
    }

    @Override
    public List<Path> watchPaths() {
        return resolveWatchPaths(configType, defaultWatchPath);
    }

    @Override
    public void scan() {
        for (Path root : watchPaths()) {
            // Each line of every .jsonl file under the root is passed in with its session key.
            fileWatcher.scanDirectory(root, ".jsonl", this::parseLine);
        }
    }

    private void parseLine(String sessionKey, String line) {
        try {
            JsonNode node = objectMapper.readTree(line);
            // A "type" field takes precedence; role-based handling applies only to lines without
            // one.
            if (node.has("type")) {
                handleTypedEvent(sessionKey, node);
                return;
            }

            String role = node.path("role").asText();
            if ("user".equals(role)) {
                handleUserMessage(sessionKey, node);
            } else if ("assistant".equals(role)) {
                handleAssistantMessage(sessionKey, node);
            }
        } catch (Exception ignored) {
            // malformed line
        }
    }

    private void handleTypedEvent(String sessionKey, JsonNode node) {
        // Matching is case-insensitive, so "File_Edit" and "file_edit" behave the same.
        String type = node.get("type").asText().toLowerCase();
        // The task id is created before dispatch so edit, shell and marker events have an id even
        // before a user message arrives.
        UUID taskId = sessionTasks.computeIfAbsent(sessionKey,
                key -> SessionTaskIds.forSession(sourceTool, key));

        switch (type) {
            case "user_message", "user.message", "user" -> handleUserMessage(sessionKey, node);
            case "assistant_message", "assistant.message", "assistant" -> handleAssistantMessage(sessionKey, node);
            case "file_edit", "file_create", "write", "edit", "apply_patch" -> handleFileEdit(sessionKey, taskId, node);
            case "terminal_command", "shell", "bash" -> handleTerminalCommand(sessionKey, taskId, node);
            case "compaction", "compaction_summary", "context_compaction" ->
                    eventBuffer.enqueueTaskEvent(taskId, TaskEventType.COMPACTION, false, Map.of());
            case "subagent", "sub_agent", "task_call" ->
                    eventBuffer.enqueueTaskEvent(taskId, TaskEventType.SUBAGENT, false, Map.of());
            // A completion for a session whose task never started is ignored inside completeSession.
            case "session_end", "session.end", "task_completed" -> completeSession(sessionKey);
            default -> { }
        }
    }

    private void handleUserMessage(String sessionKey, JsonNode node) {
        UUID taskId = sessionTasks.computeIfAbsent(sessionKey,
                key -> SessionTaskIds.forSession(sourceTool, key));

        String description = extractText(node);
        // Blank prompts neither start a task nor record token usage.
        if (description.isBlank()) {
            return;
        }

        // The first non-blank user message of a session emits the task start, followed by a
        // SESSION_START event.
        if (!startedSessions.contains(sessionKey)) {
            startedSessions.add(sessionKey);
            payloadBuilder.recordUserContext(sessionKey, description);
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("collector", configType);
            metadata = projectContextEnricher.enrichForTaskStart(sourceTool, sessionKey, metadata);
            eventBuffer.enqueueTaskStart(new TaskStartRequest(
                    taskId,
                    sessionKey,
                    sourceTool,
                    truncate(description, 500),
                    LogTimestampParser.resolve(node, sessionKey),
                    metadata));
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.SESSION_START, false, Map.of());
        }

        // Input tokens are estimated locally from the prompt text, about one token per four
        // characters; output, cache and other counts are sent as zero.
        long inputTokens = TokenEstimator.estimate(description);
        if (inputTokens > 0) {
            eventBuffer.enqueueTokenUsage(taskId, inputTokens, 0, 0, 0, 0,
                    node.path("model").asText(defaultModel));
        }
    }

    private void handleAssistantMessage(String sessionKey, JsonNode node) {
        // Assistant lines are ignored until a user message or typed event has created the
        // session's task.
        UUID taskId = sessionTasks.get(sessionKey);
        if (taskId == null) {
            return;
        }

        JsonNode usage = node.path("usage");
        // Reported usage is sent as given; no local estimate is made for assistant text.
        if (!usage.isMissingNode()) {
            eventBuffer.enqueueTokenUsage(taskId, usage, node.path("model").asText(defaultModel));
        }

        JsonNode content = node.path("message").path("content");
        if (content.isArray()) {
            for (JsonNode block : content) {
                if (!"tool_use".equals(block.path("type").asText())) {
                    continue;
                }
                String toolName = block.path("name").asText().toLowerCase();
                if (EDIT_EVENT_TYPES.contains(toolName)) {
                    handleFileEdit(sessionKey, taskId, block.path("input"));
                }
            }
        }
    }

    private void handleFileEdit(String sessionKey, UUID taskId, JsonNode node) {
        String filePath = payloadBuilder.resolveFilePath(node);
        // getAndIncrement returns the count before this edit, so the first edit of a file sees 0.
        int prior = fileEditCounts
                .computeIfAbsent(sessionKey + ":" + filePath, k -> new AtomicInteger(0))
                .getAndIncrement();
        boolean retry = retryDetector.isFileReEdit(prior);
        if (retry) {
            // Retry edits also raise the session retry total reported at completion.
            retryCounts.computeIfAbsent(sessionKey, k -> new AtomicInteger(0)).incrementAndGet();
        }
        Map<String, Object> gitBackfill = new HashMap<>();
        projectContextEnricher.backfillFromEdit(sourceTool, sessionKey, taskId, filePath, gitBackfill);
        Map<String, Object> payload = new HashMap<>(
                payloadBuilder.editEvent(sessionKey, "edit", filePath, prior, retry, node));
        payload.putAll(gitBackfill);
        eventBuffer.enqueueTaskEvent(taskId, TaskEventType.EDIT, retry, payload);
    }

    private void handleTerminalCommand(String sessionKey, UUID taskId, JsonNode node) {
        // "exit_code" wins over "exitCode"; a command with neither is treated as exit 0 and never
        // as a failure.
        int exitCode = node.path("exit_code").asInt(node.path("exitCode").asInt(0));
        String command = node.path("command").asText("");
        boolean failed = exitCode != 0;
        // Every command result goes to the detector, successes included.
        retryDetector.recordBashResult(sessionKey, failed);
        if (failed) {
            retryCounts.computeIfAbsent(sessionKey, k -> new AtomicInteger(0)).incrementAndGet();
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.TEST_FAIL, true,
                    payloadBuilder.testFailure(command, exitCode, null, sessionKey));
        }
    }

    private void completeSession(String sessionKey) {
        UUID taskId = sessionTasks.get(sessionKey);
        if (taskId == null || !startedSessions.contains(sessionKey)) {
            return;
        }
        // A session with no retries reports 0.
        int retries = retryCounts.getOrDefault(sessionKey, new AtomicInteger(0)).get();
        eventBuffer.enqueueTaskComplete(new TaskCompleteRequest(
                taskId, TaskStatus.COMPLETED, retries, Instant.now()));
        // Counts in fileEditCounts and retryCounts are kept after completion.
        startedSessions.remove(sessionKey);
    }

    private String extractText(JsonNode node) {
        // Fields are tried in this order; a plain string wins at once, and a structured value is
        // used only if its nested text is non-blank.
        for (String field : List.of("text", "content", "message", "prompt")) {
            JsonNode value = node.get(field);
            if (value != null && !value.isMissingNode()) {
                if (value.isTextual()) {
                    return value.asText("").trim();
                }
                String nested = TokenEstimator.extractText(value);
                if (!nested.isBlank()) {
                    return nested.trim();
                }
            }
        }
        // Falls back to reading "content" on the whole node; returns empty when nothing is found.
        return TokenEstimator.extractText(node).trim();
    }
}
