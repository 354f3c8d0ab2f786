/*
 * Turns Codex JSONL session logs into task events. parseLine passes a record on when its type is
 * event_msg or when its payload has a type. handleEventMsg then gives the session its task id and
 * dispatches on the payload type to the start, token usage, tool call or completion handler.
 * completeSession sends nothing until task_started has run for the session. Completion, from
 * task_completed or the idle timeout, clears every per-session map, so a later start begins fresh.
 * Malformed lines are skipped without being counted.
 */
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
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component
public class CodexCollector extends AbstractSessionCollector {

    private final EventBuffer eventBuffer;
    private final RetryDetector retryDetector;
    private final ObjectMapper objectMapper;
    private final EventPayloadBuilder payloadBuilder;

    /**
     * Filled on the first recognised record of any payload type, even before task_started; removed
     * on completion.
     */
    private final Map<String, UUID> sessionTasks = new ConcurrentHashMap<>();
    /**
     * Model taken from task_started and sent with token usage; null while no start has been seen.
     */
    private final Map<String, String> sessionModels = new ConcurrentHashMap<>();
    /**
     * Keyed "session:path" with the edits so far. It feeds the retry flag per edit and the retry
     * total on completion.
     */
    private final Map<String, AtomicInteger> fileEditCounts = new ConcurrentHashMap<>();
    /**
     * Per-session counter that gives each token event a turn number starting at 1.
     */
    private final Map<String, AtomicInteger> tokenTurns = new ConcurrentHashMap<>();
    private final Set<String> startedSessions = ConcurrentHashMap.newKeySet();
    private final IdleSessionTracker idleSessions = new IdleSessionTracker();

    public CodexCollector(AgentProperties properties,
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
        return SourceTool.CODEX;
    }

    @Override
    public boolean isEnabled() {
        return isCollectorEnabled("codex");
    }

    @Override
    public List<Path> watchPaths() {
        return resolveWatchPaths("codex", "~/.codex/sessions");
    }

    @Override
    public void scan() {
        for (Path root : watchPaths()) {
            fileWatcher.scanDirectory(root, ".jsonl", this::parseLine);
        }
    }

    @Override
    public void expireIdleSessions(Duration idleThreshold) {
        idleSessions.expireIdle(idleThreshold, sessionKey -> {
            // Sessions that never started are only forgotten, not completed.
            if (startedSessions.contains(sessionKey)) {
                completeSession(sessionKey);
            }
            idleSessions.forget(sessionKey);
        });
    }

    private void parseLine(String sessionKey, String line) {
        try {
            // The idle touch comes before parsing, so even an unparseable line keeps a session
            // alive.
            idleSessions.touch(sessionKey);
            JsonNode node = objectMapper.readTree(line);
            String type = node.path("type").asText();
            if ("event_msg".equals(type)) {
                handleEventMsg(sessionKey, node);
            } else if (node.has("payload")) {
                JsonNode payload = node.get("payload");
                if (payload.has("type")) {
                    handleEventMsg(sessionKey, node);
                }
            }
        } catch (Exception ignored) {
            // Skip malformed Codex structured lines
        }
    }

    private void handleEventMsg(String sessionKey, JsonNode record) {
        JsonNode payload = record.path("payload");
        String eventType = payload.path("type").asText();
        // The id is created for every record passed on, including payload types the switch
        // ignores.
        UUID taskId = sessionTasks.computeIfAbsent(sessionKey,
                key -> SessionTaskIds.forSession(SourceTool.CODEX, key));

        switch (eventType) {
            case "task_started" -> handleTaskStarted(sessionKey, taskId, record, payload);
            case "token_count", "token_usage" -> handleTokenUsage(sessionKey, taskId, payload);
            case "tool_call" -> handleToolCall(sessionKey, taskId, payload);
            case "task_completed" -> handleTaskCompleted(sessionKey, taskId, payload);
            default -> {
            }
        }
    }

    private void handleTaskStarted(String sessionKey, UUID taskId, JsonNode record, JsonNode payload) {
        // add returns false when the session already started, so a repeated task_started sends
        // nothing.
        if (!startedSessions.add(sessionKey)) {
            return;
        }
        // The model defaults to the text "codex" and also names the task description;
        // contextWindow defaults to 0.
        String model = payload.path("model").asText("codex");
        sessionModels.put(sessionKey, model);
        eventBuffer.enqueueTaskStart(new TaskStartRequest(
                taskId,
                sessionKey,
                SourceTool.CODEX,
                truncate("Codex task (" + model + ")", 500),
                LogTimestampParser.resolve(record, sessionKey),
                Map.of(
                        "collector", "codex",
                        "model", model,
                        "contextWindow", payload.path("model_context_window").asInt(0))));
        eventBuffer.enqueueTaskEvent(
                taskId,
                TaskEventType.SESSION_START,
                false,
                Map.of("model", model));
    }

    private void handleTokenUsage(String sessionKey, UUID taskId, JsonNode payload) {
        JsonNode info = payload.path("info");
        // Reads the info object when present, otherwise the payload itself.
        if (info.isMissingNode()) {
            info = payload;
        }
        // Turns count from 1 per session, so the third token event gets turn 3. Before
        // task_started the model sent is null.
        int turn = tokenTurns.computeIfAbsent(sessionKey, k -> new AtomicInteger(0)).incrementAndGet();
        eventBuffer.enqueueCodexTokenUsage(taskId, info, sessionModels.get(sessionKey), turn);
        eventBuffer.enqueueTaskEvent(
                taskId,
                TaskEventType.TOKEN_USAGE,
                false,
                Map.of("turn", turn));
    }

    private void handleToolCall(String sessionKey, UUID taskId, JsonNode payload) {
        // The tool name comes from tool, then name, then "unknown".
        String toolName = payload.path("tool").asText(payload.path("name").asText("unknown"));
        String filePath = extractFilePath(payload);
        // edit, write and apply_patch match ignoring case, and need a file path. Unlike the Claude
        // collector, every edit is sent as EDIT, with the retry flag from the detector.
        if (isEditTool(toolName) && filePath != null) {
            // The arguments object, or the whole payload when it has none, is handed to the
            // payload builder.
            JsonNode input = payload.path("arguments").isMissingNode() ? payload : payload.path("arguments");
            int prior = fileEditCounts
                    .computeIfAbsent(sessionKey + ":" + filePath,
                            k -> new AtomicInteger(0))
                    .getAndIncrement();
            boolean retry = retryDetector.isFileReEdit(prior);
            eventBuffer.enqueueTaskEvent(
                    taskId,
                    TaskEventType.EDIT,
                    retry,
                    payloadBuilder.editEvent(sessionKey, toolName, filePath, prior, retry, input));
        }
        if ("shell".equalsIgnoreCase(toolName) || "bash".equalsIgnoreCase(toolName)) {
            // exit_code wins, then exitCode, then 0; a payload with only exitCode 2 gives 2 and
            // counts as a failure.
            int exitCode = payload.path("exit_code").asInt(payload.path("exitCode").asInt(0));
            boolean failed = exitCode != 0;
            // Any non-zero exit of a shell or bash call is sent as TEST_FAIL with the flag set,
            // whatever the command was.
            if (failed) {
                eventBuffer.enqueueTaskEvent(
                        taskId,
                        TaskEventType.TEST_FAIL,
                        true,
                        payloadBuilder.testFailure(
                                payload.path("command").asText(""),
                                exitCode,
                                payload.path("output").asText(""),
                                sessionKey));
            }
            // Each shell result, pass or fail, is recorded, so the detector holds the session's
            // last outcome.
            retryDetector.recordBashResult(sessionKey, failed);
        }
    }

    private void handleTaskCompleted(String sessionKey, UUID taskId, JsonNode payload) {
        completeSession(sessionKey);
    }

    private void completeSession(String sessionKey) {
        UUID taskId = sessionTasks.get(sessionKey);
        if (taskId == null || !startedSessions.contains(sessionKey)) {
            return;
        }
        // Retries are edits beyond the first, summed over the session's files: a file edited 3
        // times adds 2, and one edited once adds 0.
        int retries = fileEditCounts.entrySet().stream()
                .filter(e -> e.getKey().startsWith(sessionKey + ":"))
                .mapToInt(e -> Math.max(0, e.getValue().get() - 1))
                .sum();
        eventBuffer.enqueueTaskComplete(new TaskCompleteRequest(
                taskId,
                TaskStatus.COMPLETED,
                retries,
                Instant.now()));
        // Clearing every per-session map, edit counts included, lets a new task_started for the
        // same key start from zero.
        startedSessions.remove(sessionKey);
        sessionTasks.remove(sessionKey);
        sessionModels.remove(sessionKey);
        tokenTurns.remove(sessionKey);
        fileEditCounts.keySet().removeIf(key -> key.startsWith(sessionKey + ":"));
        idleSessions.forget(sessionKey);
    }

    private boolean isEditTool(String toolName) {
        return "edit".equalsIgnoreCase(toolName)
                || "write".equalsIgnoreCase(toolName)
                || "apply_patch".equalsIgnoreCase(toolName);
    }

    /**
     * Looks for file_path and then path, first on the payload and then in arguments. null means no
     * file was found, and handleToolCall then sends no edit event.
     */
    private String extractFilePath(JsonNode payload) {
        if (payload.has("file_path")) {
            return payload.get("file_path").asText();
        }
        if (payload.has("path")) {
            return payload.get("path").asText();
        }
        JsonNode args = payload.path("arguments");
        if (args.has("file_path")) {
            return args.get("file_path").asText();
        }
        if (args.has("path")) {
            return args.get("path").asText();
        }
        return null;
    }
}
