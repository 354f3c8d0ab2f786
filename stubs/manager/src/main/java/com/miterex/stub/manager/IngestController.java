// Stand-in for the manager server, which is not part of this code: ingest, heartbeat and replay,
// held in memory.
package com.miterex.stub.manager;

import com.miterex.contract.AgentHeartbeatRequest;
import com.miterex.contract.IngestBatchItem;
import com.miterex.contract.IngestBatchRequest;
import com.miterex.contract.IngestBatchResponse;
import com.miterex.contract.SessionReplayFormat;
import com.miterex.contract.TaskCompleteRequest;
import com.miterex.contract.TaskEventRequest;
import com.miterex.contract.TaskStartRequest;
import com.miterex.contract.TokenUsageRequest;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Valid;
import jakarta.validation.Validator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class IngestController {

    private static final Logger log = LoggerFactory.getLogger(IngestController.class);

    private final ObjectMapper objectMapper;
    private final Validator validator;
    private final Map<UUID, StoredTask> tasks = new ConcurrentHashMap<>();
    private final Set<String> seenKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, UUID> agentsByHost = new ConcurrentHashMap<>();
    private final Set<UUID> knownAgents = ConcurrentHashMap.newKeySet();

    public IngestController(ObjectMapper objectMapper, Validator validator) {
        this.objectMapper = objectMapper;
        this.validator = validator;
    }

    @PostMapping("/api/v1/ingest/heartbeat")
    public Map<String, Object> heartbeat(@RequestHeader(value = "X-Agent-Id", required = false) String agentId,
                                         @Valid @RequestBody AgentHeartbeatRequest heartbeat) {
        UUID id = agentId(agentId, heartbeat);
        log.info("Heartbeat from agent {} ({}): queueDepth={}, collectors={}", id, heartbeat.hostname(),
                heartbeat.queueDepth(), heartbeat.activeCollectors());
        return Map.of("agentId", id);
    }

    @PostMapping("/api/v1/ingest/batch")
    public IngestBatchResponse batch(@RequestHeader(value = "X-Agent-Id", required = false) String agentId,
                                     @Valid @RequestBody IngestBatchRequest request) {
        UUID id = agentId(agentId, request.heartbeat());
        int accepted = 0;
        int skipped = 0;
        List<String> errors = new ArrayList<>();
        for (IngestBatchItem item : request.items() == null ? List.<IngestBatchItem>of() : request.items()) {
            if (seenKeys.contains(item.idempotencyKey())) {
                skipped++;
                continue;
            }
            String error = store(item);
            if (error != null) {
                // The agent keeps a row named as "<idempotencyKey>: <message>" and sends it again.
                errors.add(item.idempotencyKey() + ": " + error);
                continue;
            }
            seenKeys.add(item.idempotencyKey());
            accepted++;
        }
        log.info("Batch from agent {}: accepted={}, skipped={}, errors={}", id, accepted, skipped, errors.size());
        errors.forEach(error -> log.info("  rejected {}", error));
        return new IngestBatchResponse(accepted, skipped, errors, id);
    }

    @GetMapping("/api/v1/tasks/{taskId}/replay")
    public ResponseEntity<String> replay(@PathVariable UUID taskId,
                                         @RequestParam(defaultValue = "JSON") SessionReplayFormat format)
            throws Exception {
        StoredTask task = tasks.get(taskId);
        if (task == null || task.start == null) {
            return ResponseEntity.notFound().build();
        }
        List<TaskEventRequest> events = task.events.stream()
                .sorted(Comparator.comparingInt(TaskEventRequest::sequenceNum)).toList();
        return switch (format) {
            case JSON -> {
                Map<String, Object> replay = new LinkedHashMap<>();
                replay.put("start", task.start);
                replay.put("events", events);
                replay.put("tokenUsage", task.tokenUsage);
                replay.put("completion", task.completion);
                yield ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON)
                        .body(objectMapper.writeValueAsString(replay));
            }
            case MARKDOWN -> ResponseEntity.ok().contentType(MediaType.TEXT_MARKDOWN)
                    .body(markdown(task, events));
            case PROMPT -> ResponseEntity.ok().contentType(MediaType.TEXT_PLAIN).body(prompt(task, events));
        };
    }

    /** Stores a valid item under its task; returns the error for one that is not. */
    private String store(IngestBatchItem item) {
        Class<?> recordType = switch (item.type()) {
            case TASK_START -> TaskStartRequest.class;
            case TASK_EVENT -> TaskEventRequest.class;
            case TOKEN_USAGE -> TokenUsageRequest.class;
            case TASK_COMPLETE -> TaskCompleteRequest.class;
        };
        Object record;
        try {
            record = objectMapper.convertValue(item.payload(), recordType);
        } catch (IllegalArgumentException ex) {
            return "unreadable " + item.type() + " payload";
        }
        Set<ConstraintViolation<Object>> violations = validator.validate(record);
        if (!violations.isEmpty()) {
            return violations.stream().map(v -> v.getPropertyPath() + " " + v.getMessage())
                    .sorted().collect(Collectors.joining(", "));
        }
        if (record instanceof TaskStartRequest start) {
            StoredTask task = tasks.computeIfAbsent(start.taskId(), ignored -> new StoredTask());
            task.start = start;
            log.info("  new task {} ({}): {}", start.taskId(), start.sourceTool(), start.description());
            return null;
        }
        UUID taskId = switch (record) {
            case TaskEventRequest event -> event.taskId();
            case TokenUsageRequest usage -> usage.taskId();
            case TaskCompleteRequest complete -> complete.taskId();
            default -> null;
        };
        StoredTask task = tasks.get(taskId);
        if (task == null || task.start == null) {
            return "unknown task " + taskId;
        }
        switch (record) {
            case TaskEventRequest event -> task.events.add(event);
            case TokenUsageRequest usage -> task.tokenUsage.add(usage);
            case TaskCompleteRequest complete -> task.completion = complete;
            default -> { }
        }
        return null;
    }

    /** The agent's own id when it is known here, otherwise the id of the heartbeat's host. */
    private UUID agentId(String header, AgentHeartbeatRequest heartbeat) {
        try {
            if (header != null && knownAgents.contains(UUID.fromString(header))) {
                return UUID.fromString(header);
            }
        } catch (IllegalArgumentException ignored) {
            // not a UUID: a new id is given below
        }
        String host = heartbeat == null ? "unknown-host" : heartbeat.hostname();
        UUID id = agentsByHost.computeIfAbsent(host, ignored -> UUID.randomUUID());
        knownAgents.add(id);
        return id;
    }

    private static String markdown(StoredTask task, List<TaskEventRequest> events) {
        StringBuilder text = new StringBuilder("# ").append(task.start.description()).append("\n\n");
        text.append("- Tool: ").append(task.start.sourceTool()).append('\n');
        text.append("- Started: ").append(task.start.startedAt()).append('\n');
        if (task.start.metadata() != null) {
            task.start.metadata().forEach((key, value) -> text.append("- ").append(key).append(": ")
                    .append(value).append('\n'));
        }
        text.append("\n## Events\n\n");
        events.forEach(event -> text.append("- ").append(event.sequenceNum()).append(". ")
                .append(event.eventType()).append(event.retry() ? " (retry)" : "").append(' ')
                .append(event.payload()).append('\n'));
        text.append("\n## Token usage\n\n");
        task.tokenUsage.forEach(usage -> text.append("- turn ").append(usage.turnIndex()).append(' ')
                .append(usage.model()).append(": in ").append(usage.inputTokens()).append(", out ")
                .append(usage.outputTokens()).append('\n'));
        text.append("\n## Completion\n\n").append(task.completion == null ? "- still active"
                : "- " + task.completion.status() + ", retries " + task.completion.retryCount()).append('\n');
        return text.toString();
    }

    private static String prompt(StoredTask task, List<TaskEventRequest> events) {
        StringBuilder text = new StringBuilder("Task: ").append(task.start.description()).append('\n');
        text.append("Tool: ").append(task.start.sourceTool()).append('\n');
        events.forEach(event -> text.append("Event ").append(event.sequenceNum()).append(": ")
                .append(event.eventType()).append(event.retry() ? " (retry)" : "").append('\n'));
        long input = task.tokenUsage.stream().mapToLong(TokenUsageRequest::inputTokens).sum();
        long output = task.tokenUsage.stream().mapToLong(TokenUsageRequest::outputTokens).sum();
        text.append("Tokens: ").append(input).append(" in, ").append(output).append(" out\n");
        text.append("Outcome: ").append(task.completion == null ? "ACTIVE"
                : task.completion.status() + " after " + task.completion.retryCount() + " retries").append('\n');
        return text.toString();
    }

    private static final class StoredTask {
        volatile TaskStartRequest start;
        final List<TaskEventRequest> events = new CopyOnWriteArrayList<>();
        final List<TokenUsageRequest> tokenUsage = new CopyOnWriteArrayList<>();
        volatile TaskCompleteRequest completion;
    }
}
