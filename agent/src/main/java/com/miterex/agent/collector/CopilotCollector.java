/*
 * Turns Copilot session event logs (events.jsonl) into task lifecycle records queued on the event
 * buffer. scan walks each watch root and passes every line, with its session key, to parseLine.
 * parseLine parses the JSON, gets a task id for the session and dispatches on the event type.
 * Per-session maps track the model, per-file edit counts, retry totals and whether a start was
 * already sent. A user message with no prior start creates one. A shutdown or task-complete line
 * emits the completion with the accumulated retry count and clears the started flag, so a later
 * start line is reported again.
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
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/**
 * Parses events.jsonl files under ~/.copilot/session-state.
 */
@Component
public class CopilotCollector extends AbstractSessionCollector {

    /**
     * Lowercased tool names whose tool.execution_start events are treated as file edits; any other
     * tool start is ignored.
     */
    private static final Set<String> EDIT_TOOLS = Set.of("edit", "write", "apply_patch", "create_file", "replace_string_in_file");

    private final EventBuffer eventBuffer;
    private final RetryDetector retryDetector;
    private final ObjectMapper objectMapper;
    private final EventPayloadBuilder payloadBuilder;

    /**
     * Caches the task id per session key, so SessionTaskIds.forSession runs once per key.
     */
    private final Map<String, UUID> sessionTasks = new ConcurrentHashMap<>();
    /**
     * Model name recorded when a session start is handled.
     */
    private final Map<String, String> sessionModels = new ConcurrentHashMap<>();
    /**
     * Keyed "sessionKey:filePath"; the value counts the edits already seen to that file in that
     * session.
     */
    private final Map<String, AtomicInteger> fileEditCounts = new ConcurrentHashMap<>();
    /**
     * Per-session retry total, bumped on re-edits and failed shell commands and reported when the
     * session ends.
     */
    private final Map<String, AtomicInteger> retryCounts = new ConcurrentHashMap<>();
    /**
     * Sessions whose start has been enqueued; Set.add returning false makes repeated session.start
     * lines no-ops, and the entry is removed at session end.
     */
    private final Set<String> startedSessions = ConcurrentHashMap.newKeySet();

    public CopilotCollector(
            AgentProperties properties,
            EventBuffer eventBuffer,
            RetryDetector retryDetector,
            ObjectMapper objectMapper,
            EventPayloadBuilder payloadBuilder
    ) {
        super(properties);
        this.eventBuffer = eventBuffer;
        this.retryDetector = retryDetector;
        this.objectMapper = objectMapper;
        this.payloadBuilder = payloadBuilder;
    }

    @Override
    public SourceTool sourceTool() {
        return SourceTool.COPILOT;
    }

    @Override
    public boolean isEnabled() {
        return isCollectorEnabled("copilot");
    }

    @Override
    public List<Path> watchPaths() {
        return resolveWatchPaths("copilot", "~/.copilot/session-state");
    }

    @Override
    public void scan() {
        for (Path root : watchPaths()) {
            // Only files named events.jsonl are read; the watcher supplies the session key along
            // with each raw line.
            fileWatcher.scanDirectory(root, "events.jsonl", this::parseLine);
        }
    }

    private void parseLine(String sessionKey, String line) {
        // Any failure while parsing or handling a line is swallowed, so a malformed line drops
        // only that line and scanning continues.
        try {
            JsonNode node = objectMapper.readTree(line);
            String type = node.path("type").asText();
            JsonNode data = node.path("data");
            // The task id is computed before the type is checked, so even unhandled event types
            // populate sessionTasks.
            UUID taskId = sessionTasks.computeIfAbsent(sessionKey, key -> SessionTaskIds.forSession(SourceTool.COPILOT, key));

            switch (type) {
                case "session.start" -> handleSessionStart(sessionKey, taskId, node);
                case "user.message" -> handleUserMessage(sessionKey, taskId, node);
                case "tool.execution_start" -> handleToolStart(sessionKey, taskId, data);
                case "tool.execution_complete" -> handleToolComplete(sessionKey, taskId, data);
                // Compaction and subagent events carry an empty payload and are never flagged as
                // retries.
                case "session.compaction_complete" ->
                        eventBuffer.enqueueTaskEvent(taskId, TaskEventType.COMPACTION, false, Map.of());
                case "subagent.started" ->
                        eventBuffer.enqueueTaskEvent(taskId, TaskEventType.SUBAGENT, false, Map.of());
                // Both end markers take the same completion path.
                case "session.shutdown", "session.task_complete" -> handleSessionEnd(sessionKey, taskId, data);
                default -> {
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void handleSessionStart(String sessionKey, UUID taskId, JsonNode event) {
        if (!startedSessions.add(sessionKey)) {
            return;
        }
        JsonNode data = event.path("data");
        // Falls back from data.model to data.context.model to "copilot"; for example
        // {"context":{"model":"m1"}} yields "m1".
        String model = data.path("model").asText(data.path("context").path("model").asText("copilot"));
        sessionModels.put(sessionKey, model);
        eventBuffer.enqueueTaskStart(new TaskStartRequest(
                taskId,
                sessionKey,
                SourceTool.COPILOT,
                truncate("Copilot session (" + model + ")", 500),
                LogTimestampParser.resolve(event, sessionKey),
                Map.of("collector", "copilot", "model", model)
        ));
        eventBuffer.enqueueTaskEvent(taskId, TaskEventType.SESSION_START, false, Map.of("model", model));
    }

    private void handleUserMessage(String sessionKey, UUID taskId, JsonNode event) {
        // A prompt seen before any session.start starts the session from the message event itself,
        // so the model there usually falls back to "copilot".
        if (!startedSessions.contains(sessionKey)) {
            handleSessionStart(sessionKey, taskId, event);
        }
        JsonNode data = event.path("data");
        // Text comes from data.content, else data.message; a blank prompt emits nothing.
        String prompt = data.path("content").asText(data.path("message").asText(""));
        if (!prompt.isBlank() && startedSessions.contains(sessionKey)) {
            payloadBuilder.recordUserContext(sessionKey, prompt);
            // The prompt preview is sent as a second SESSION_START event carrying the first 120
            // characters.
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.SESSION_START, false,
                    Map.of("promptPreview", truncate(prompt, 120)));
        }
    }

    private void handleToolStart(String sessionKey, UUID taskId, JsonNode data) {
        // Name comes from toolName, else name, and is lowercased, so "Edit" matches the edit set.
        String toolName = data.path("toolName").asText(data.path("name").asText("unknown")).toLowerCase();
        JsonNode args = data.path("arguments");
        if (EDIT_TOOLS.contains(toolName)) {
            // Edit details come from the arguments object when present, otherwise from the whole
            // data node.
            JsonNode input = args.isMissingNode() ? data : args;
            String filePath = payloadBuilder.resolveFilePath(input);
            // getAndIncrement returns the count before this edit: the first edit to a path gets 0,
            // the second 1. The retry detector decides which prior counts mean a re-edit.
            int prior = fileEditCounts
                    .computeIfAbsent(sessionKey + ":" + filePath, k -> new AtomicInteger(0))
                    .getAndIncrement();
            boolean retry = retryDetector.isFileReEdit(prior);
            if (retry) {
                retryCounts.computeIfAbsent(sessionKey, k -> new AtomicInteger(0)).incrementAndGet();
            }
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.EDIT, retry,
                    payloadBuilder.editEvent(sessionKey, toolName, filePath, prior, retry, input));
        }
    }

    private void handleToolComplete(String sessionKey, UUID taskId, JsonNode data) {
        String toolName = data.path("toolName").asText(data.path("name").asText("")).toLowerCase();
        // Only shell-type tool completions are examined.
        if (!"shell".equals(toolName) && !"bash".equals(toolName) && !"run_in_terminal".equals(toolName)) {
            return;
        }
        // A missing success field is treated as success.
        boolean failed = !data.path("success").asBoolean(true);
        // Exit code comes from exitCode, then exit_code, else 1 if failed or 0 otherwise;
        // {"success":false} alone gives 1.
        int exitCode = data.path("exitCode").asInt(data.path("exit_code").asInt(failed ? 1 : 0));
        // Every shell result, successful or not, is reported to the detector.
        retryDetector.recordBashResult(sessionKey, failed);
        if (failed) {
            retryCounts.computeIfAbsent(sessionKey, k -> new AtomicInteger(0)).incrementAndGet();
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.TEST_FAIL, true,
                    payloadBuilder.testFailure(
                            data.path("command").asText(""),
                            exitCode,
                            data.path("output").asText(data.path("stderr").asText("")),
                            sessionKey));
        }
    }

    private void handleSessionEnd(String sessionKey, UUID taskId, JsonNode data) {
        // modelMetrics is an object keyed by model name; each entry that has a usage node is
        // enqueued under that key.
        JsonNode metrics = data.path("modelMetrics");
        if (!metrics.isMissingNode()) {
            metrics.fields().forEachRemaining(entry -> {
                JsonNode usage = entry.getValue().path("usage");
                if (!usage.isMissingNode()) {
                    eventBuffer.enqueueTokenUsage(taskId, usage, entry.getKey());
                }
            });
        }
        // A fresh zero counter is the default, so a session with no recorded retries reports 0.
        int retries = retryCounts.getOrDefault(sessionKey, new AtomicInteger(0)).get();
        eventBuffer.enqueueTaskComplete(new TaskCompleteRequest(taskId, TaskStatus.COMPLETED, retries, Instant.now()));
        // Only the started flag is cleared; edit and retry counts stay, so if the same key logs
        // again its totals keep accumulating.
        startedSessions.remove(sessionKey);
    }
}
