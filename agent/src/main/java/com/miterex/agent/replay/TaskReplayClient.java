/*
 * Asks the manager for a task's replay in one of three formats, PROMPT, MARKDOWN or JSON. Each
 * public method passes its format to one shared blocking GET. The body is read as raw bytes and
 * decoded as UTF-8. Any failure is logged and returned as null, so callers must check for null.
 */
package com.miterex.agent.replay;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Fetches server-assembled replay text for a task.
 */
@Component
public class TaskReplayClient {

    private static final Logger log = LoggerFactory.getLogger(TaskReplayClient.class);

    private final WebClient managerWebClient;

    public TaskReplayClient(WebClient managerWebClient) {
        this.managerWebClient = managerWebClient;
    }

    public String fetchPromptReplay(UUID taskId) {
        return fetchReplay(taskId, "PROMPT");
    }

    public String fetchMarkdownReplay(UUID taskId) {
        return fetchReplay(taskId, "MARKDOWN");
    }

    public String fetchJsonReplay(UUID taskId) {
        return fetchReplay(taskId, "JSON");
    }

    private String fetchReplay(UUID taskId, String format) {
        try {
            // block() waits on the calling thread. An empty response body completes the Mono
            // empty, so null comes back in that case as well as on error.
            return managerWebClient.get()
                    .uri("/api/v1/tasks/{taskId}/replay?format={format}", taskId, format)
                    .retrieve()
                    .bodyToMono(byte[].class)
                    .map(bytes -> new String(bytes, StandardCharsets.UTF_8))
                    .block();
        } catch (Exception ex) {
            log.warn("Failed to fetch session replay for task {}: {}", taskId, ex.getMessage());
            return null;
        }
    }
}
