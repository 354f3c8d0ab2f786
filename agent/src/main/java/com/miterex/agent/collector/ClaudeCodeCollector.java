/*
 * Turns Claude Code JSONL session logs into task events. scan walks each watch path for .jsonl
 * files and hands lines, keyed by session, to parseLine, which dispatches on the line's type. The
 * first user line with text starts a task. Assistant lines report token usage, file edits,
 * test-like shell commands and turn ends. A system task_complete line or an idle timeout completes
 * the task. Per-session state lives in concurrent maps keyed by session key, and all output goes
 * through the EventBuffer.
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

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

@Component
public class ClaudeCodeCollector extends AbstractSessionCollector {

    private final EventBuffer eventBuffer;
    private final RetryDetector retryDetector;
    private final ObjectMapper objectMapper;
    private final EventPayloadBuilder payloadBuilder;
    private final ProjectContextEnricher projectContextEnricher;
    private final ParseHealthTracker parseHealthTracker;
    /**
     * Touched for each line parsed; expireIdleSessions gives it a threshold and completes each key
     * it hands back.
     */
    private final IdleSessionTracker idleSessions = new IdleSessionTracker();

    /**
     * Session key to task id. An entry is made on the first user line with text; the other
     * handlers read it, so their lines are ignored until then.
     */
    private final Map<String, UUID> sessionTasks = new ConcurrentHashMap<>();
    /**
     * Keyed "session:path"; counts Edit and Write calls per file so each call knows how many came
     * before it.
     */
    private final Map<String, AtomicInteger> fileEditCounts = new ConcurrentHashMap<>();
    /**
     * Per session, how many edits the retry detector flagged; sent as the retry count on
     * completion.
     */
    private final Map<String, AtomicInteger> retryCounts = new ConcurrentHashMap<>();
    /**
     * Sessions whose start has been sent; blocks a second start and is cleared on completion.
     */
    private final Set<String> startedSessions = ConcurrentHashMap.newKeySet();

    public ClaudeCodeCollector(AgentProperties properties,
                               EventBuffer eventBuffer,
                               RetryDetector retryDetector,
                               ObjectMapper objectMapper,
                               EventPayloadBuilder payloadBuilder,
                               ProjectContextEnricher projectContextEnricher,
                               ParseHealthTracker parseHealthTracker) {
        super(properties);
        this.eventBuffer = eventBuffer;
        this.retryDetector = retryDetector;
        this.objectMapper = objectMapper;
        this.payloadBuilder = payloadBuilder;
        this.projectContextEnricher = projectContextEnricher;
        this.parseHealthTracker = parseHealthTracker;
    }

    @Override
    public SourceTool sourceTool() {
        return SourceTool.CLAUDE_CODE;
    }

    @Override
    public boolean isEnabled() {
        return isCollectorEnabled("claude_code");
    }

    @Override
    public List<Path> watchPaths() {
        return resolveWatchPaths("claude_code", "~/.claude/projects");
    }

    @Override
    public void scan() {
        for (Path root : watchPaths()) {
            fileWatcher.scanDirectory(root, ".jsonl", this::parseLine);
        }
    }

    @Override
    public void expireIdleSessions(Duration idleThreshold) {
        // Each idle key is completed, then forgotten. completeSession returns early for keys with
        // no task id, so this forget still clears those.
        idleSessions.expireIdle(idleThreshold, sessionKey -> {
            completeSession(sessionKey);
            idleSessions.forget(sessionKey);
        });
    }

    /**
     * The idle touch comes before parsing, so even a malformed line keeps a session alive. Any
     * exception from parsing or a handler is counted as a parse error for this tool, and the line
     * is dropped.
     */
    private void parseLine(String sessionKey, String line) {
        try {
            idleSessions.touch(sessionKey);
            JsonNode node = objectMapper.readTree(line);
            // A line with no type field is skipped and not counted as an error.
            if (!node.has("type")) {
                return;
            }
            String type = node.get("type").asText();
            switch (type) {
                case "user" -> handleUserMessage(sessionKey, node);
                case "assistant" -> handleAssistantMessage(sessionKey, node);
                case "system" -> handleSystemMessage(sessionKey, node);
                // Both summary and compact_boundary lines count as context compaction.
                case "summary", "compact_boundary" -> handleCompaction(sessionKey);
                default -> {
                }
            }
        } catch (Exception ex) {
            parseHealthTracker.recordParseError(SourceTool.CLAUDE_CODE);
        }
    }

    private void handleUserMessage(String sessionKey, JsonNode node) {
        // Later user lines in a started session return here. A blank first line leaves the session
        // unstarted, so the next user line can start it.
        if (startedSessions.contains(sessionKey)) {
            return;
        }
        String description = extractText(node.path("message"));
        if (description.isBlank()) {
            return;
        }
        UUID taskId = sessionTasks.computeIfAbsent(sessionKey,
                key -> SessionTaskIds.forSession(SourceTool.CLAUDE_CODE, key));
        payloadBuilder.recordUserContext(sessionKey, description);
        startedSessions.add(sessionKey);
        // A session key with a /subagents/ or /tasks/ segment marks a subagent run, which gets a
        // SUBAGENT event instead of SESSION_START.
        boolean subagent = sessionKey.contains("/subagents/") || sessionKey.contains("/tasks/");
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("collector", "claude_code");
        metadata.put("subagent", subagent);
        // The map the enricher returns is the one sent, so any project context it adds lands in
        // the start metadata.
        metadata = projectContextEnricher.enrichForTaskStart(SourceTool.CLAUDE_CODE, sessionKey, metadata);
        // The description is cut to 500 chars, and the start time is read from the log line.
        eventBuffer.enqueueTaskStart(new TaskStartRequest(
                taskId,
                sessionKey,
                SourceTool.CLAUDE_CODE,
                truncate(description, 500),
                LogTimestampParser.resolve(node, sessionKey),
                metadata));
        if (subagent) {
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.SUBAGENT, false, Map.of());
        } else {
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.SESSION_START, false, Map.of());
        }
    }

    private void handleAssistantMessage(String sessionKey, JsonNode node) {
        UUID taskId = sessionTasks.get(sessionKey);
        if (taskId == null) {
            return;
        }
        // Usage and model sit in the message, as content and stop reason do, unless the line
        // carries them at its top level.
        JsonNode usageHolder = node.has("usage") ? node : node.path("message");
        // Usage goes out once per assistant line that carries it; the model is null when the
        // holder has none.
        if (usageHolder.has("usage")) {
            eventBuffer.enqueueTokenUsage(
                    taskId,
                    usageHolder.get("usage"),
                    usageHolder.path("model").asText(null));
        }

        JsonNode content = node.path("message").path("content");
        if (!content.isArray()) {
            return;
        }
        for (JsonNode block : content) {
            if (!"tool_use".equals(block.path("type").asText())) {
                continue;
            }
            String toolName = block.path("name").asText();
            JsonNode input = block.path("input");
            // prior is the count before this call: the first edit of a file gives 0 and the second
            // gives 1. The detector decides whether that prior makes it a retry.
            if ("Edit".equals(toolName) || "Write".equals(toolName)) {
                String filePath = payloadBuilder.resolveFilePath(input);
                int prior = fileEditCounts
                        .computeIfAbsent(
                                sessionKey + ":" + filePath,
                                k -> new AtomicInteger(0))
                        .getAndIncrement();
                boolean retry = retryDetector.isFileReEdit(prior);
                if (retry) {
                    retryCounts.computeIfAbsent(sessionKey, k -> new AtomicInteger(0)).incrementAndGet();
                }
                Map<String, Object> gitBackfill = new HashMap<>();
                projectContextEnricher.backfillFromEdit(SourceTool.CLAUDE_CODE, sessionKey, taskId, filePath, gitBackfill);
                Map<String, Object> payload = new HashMap<>(
                        payloadBuilder.editEvent(sessionKey, toolName, filePath, prior, retry, input));
                // Git backfill keys go in after the builder's payload, so they overwrite any keys
                // of the same name.
                payload.putAll(gitBackfill);
                // A retry is sent as EDIT with the retry flag set; a first edit is sent as
                // DIFF_ACCEPTED.
                eventBuffer.enqueueTaskEvent(
                        taskId,
                        retry ? TaskEventType.EDIT : TaskEventType.DIFF_ACCEPTED,
                        retry,
                        payload);
            }
            if ("Bash".equals(toolName)) {
                String command = input.path("command").asText("");
                // Plain substring match: any command containing these words counts, e.g. "mvn
                // package" or "cat latest.log", which contains "test".
                boolean looksLikeTest = command.contains("test")
                        || command.contains("pytest")
                        || command.contains("mvn")
                        || command.contains("gradle");
                if (looksLikeTest) {
                    // Sends TEST_FAIL for every test-like command, with exit code 1 and no output.
                    // The flag is whatever the detector last recorded for this session.
                    eventBuffer.enqueueTaskEvent(
                            taskId,
                            TaskEventType.TEST_FAIL,
                            retryDetector.wasLastBashFailure(sessionKey),
                            payloadBuilder.testFailure(command, 1, null, sessionKey));
                }
            }
        }
        // A missing stop reason reads as an empty string, so there is no null here. An end_turn
        // adds a DIFF_ACCEPTED after the tool events of the same line.
        if (node.path("message").path("stop_reason").asText().equals("end_turn")) {
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.DIFF_ACCEPTED, false,
                    payloadBuilder.diffAccepted(sessionKey, 0, "end_turn", node.path("message"), List.of()));
        }
    }

    private void handleSystemMessage(String sessionKey, JsonNode node) {
        // Only the task_complete subtype ends a session; other system lines are ignored.
        if ("task_complete".equals(node.path("subtype").asText())) {
            completeSession(sessionKey);
        }
    }

    private void handleCompaction(String sessionKey) {
        UUID taskId = sessionTasks.get(sessionKey);
        if (taskId != null) {
            eventBuffer.enqueueTaskEvent(taskId, TaskEventType.COMPACTION, false, Map.of());
        }
    }

    /**
     * Completes with COMPLETED, the flagged retry count (0 when there is none) and the current
     * time, not a log time. Only startedSessions and the idle entry are cleared. The task id and
     * the counts stay, so a later user line restarts the session under the same id with its counts
     * carried over.
     */
    private void completeSession(String sessionKey) {
        UUID taskId = sessionTasks.get(sessionKey);
        if (taskId == null) {
            return;
        }
        int retries = retryCounts.getOrDefault(sessionKey, new AtomicInteger(0)).get();
        eventBuffer.enqueueTaskComplete(new TaskCompleteRequest(
                taskId,
                TaskStatus.COMPLETED,
                retries,
                Instant.now()));
        startedSessions.remove(sessionKey);
        idleSessions.forget(sessionKey);
    }

    /**
     * Returns string content as is, otherwise the text of the first block typed text, otherwise
     * empty. A content array with no text block gives empty, so that user line starts nothing.
     */
    private String extractText(JsonNode message) {
        JsonNode content = message.path("content");
        if (content.isTextual()) {
            return content.asText();
        }
        if (content.isArray() && !content.isEmpty()) {
            for (JsonNode block : content) {
                if ("text".equals(block.path("type").asText())) {
                    return block.path("text").asText("");
                }
            }
        }
        return "";
    }
}
