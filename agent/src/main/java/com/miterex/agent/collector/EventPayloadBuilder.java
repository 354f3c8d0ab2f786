package com.miterex.agent.collector;

import com.miterex.agent.config.AgentProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Builds structured payloads for lifecycle events.
 */
@Component
public class EventPayloadBuilder {

    /**
     * Default preview sizes; previewLimit and contextLimit raise them when full prompts are
     * stored.
     */
    private static final int PREVIEW_LIMIT = 200;
    private static final int CONTEXT_LIMIT = 160;
    private static final int SUMMARY_LIMIT = 240;

    private final AgentProperties properties;
    /**
     * Keeps only the latest user message per session; it is attached as "context" to later events
     * of that session.
     */
    private final Map<String, String> lastUserContext = new ConcurrentHashMap<>();

    public EventPayloadBuilder(AgentProperties properties) {
        this.properties = properties;
    }

    public void recordUserContext(String sessionKey, String message) {
        if (sessionKey != null && message != null && !message.isBlank()) {
            // The limit applies when the message is recorded, so a change to the privacy setting
            // affects only later messages. A blank message leaves the previous context in place; a
            // non-blank one replaces it.
            lastUserContext.put(sessionKey, truncate(message.trim(), contextLimit()));
        }
    }

    public String userContextPreview(String sessionKey) {
        // Unknown sessions give null, and callers then add no "context" key.
        return sessionKey == null ? null : lastUserContext.get(sessionKey);
    }

    public Map<String, Object> editEvent(
            String sessionKey,
            String tool,
            String filePath,
            int priorEditCount,
            boolean retry,
            JsonNode input) {
        Map<String, Object> payload = basePayload();
        // A retry is always reported as "rewrite"; otherwise the first edit of a file is
        // "initial_edit".
        payload.put("action", retry ? "rewrite" : (priorEditCount == 0 ? "initial_edit" : "edit"));
        payload.put("tool", tool);
        payload.put("filePath", filePath);
        // One-based. Example: 2 earlier edits give an ordinal of 3.
        payload.put("editOrdinal", priorEditCount + 1);

        // enrichEditPayload reads "tool" and "filePath" back from the payload, so both must be put
        // before this call.
        enrichEditPayload(payload, input);
        String context = userContextPreview(sessionKey);
        if (context != null) {
            payload.put("context", context);
        }
        return payload;
    }

    public Map<String, Object> diffAccepted(
            String sessionKey,
            int turn,
            String status,
            JsonNode node,
            List<String> affectedFiles) {
        Map<String, Object> payload = basePayload();
        payload.put("action", "accepted");
        payload.put("turn", turn);
        payload.put("status", status);
        addOptionalText(payload, "reason", node, "reason", "message", "summary");
        addAffectedFiles(payload, affectedFiles);
        addUserContext(payload, sessionKey);
        return payload;
    }

    public Map<String, Object> diffRejected(
            String sessionKey,
            int turn,
            String status,
            JsonNode node,
            List<String> affectedFiles) {
        Map<String, Object> payload = basePayload();
        payload.put("action", "rejected");
        payload.put("turn", turn);
        payload.put("status", status);
        addOptionalText(payload, "reason", node,
                "reason", "rejection_reason", "error", "message", "summary");
        addOptionalText(payload, "userFeedback", node,
                "user_feedback", "feedback", "comment");
        addAffectedFiles(payload, affectedFiles);
        addUserContext(payload, sessionKey);
        return payload;
    }

    public Map<String, Object> testFailure(
            String command,
            int exitCode,
            String outputPreview,
            String sessionKey) {
        Map<String, Object> payload = basePayload();
        payload.put("action", "test_failed");
        // The command is capped at a fixed 200 characters whatever the privacy setting; a null
        // command is still put, with a null value.
        payload.put("command", truncate(command, 200));
        payload.put("exitCode", exitCode);
        if (outputPreview != null && !outputPreview.isBlank()) {
            payload.put("outputPreview", truncate(outputPreview, previewLimit()));
        }
        addUserContext(payload, sessionKey);
        return payload;
    }

    public String resolveFilePath(JsonNode input) {
        if (input == null || input.isMissingNode()) {
            return "unknown";
        }
        // Checked in this order; the first non-blank field wins, and "unknown" is used when none
        // matches.
        for (String field : List.of("path", "file_path", "target_file", "filePath", "relative_path")) {
            // Unlike firstText, a numeric field counts here, and the value is returned without
            // trimming.
            if (input.has(field) && !input.get(field).asText("").isBlank()) {
                return input.get(field).asText();
            }
        }
        return "unknown";
    }

    private Map<String, Object> basePayload() {
        // A LinkedHashMap keeps insertion order, so "schemaVersion" is always the first key and
        // the others follow in the order they are put.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("schemaVersion", 1);
        return payload;
    }

    private void enrichEditPayload(Map<String, Object> payload, JsonNode input) {
        if (input == null || input.isMissingNode()) {
            return;
        }
        String oldText = firstText(input, "old_string", "old_str", "oldString", "search", "old_text");
        // "content" appears here too, so a write that sends only content fills newText and is
        // classed below as a write.
        String newText = firstText(input, "new_string", "new_str", "newString", "replace", "new_text", "content");
        String patch = firstText(input, "patch", "diff", "unified_diff");
        String content = firstText(input, "content", "contents", "text", "body");

        if (oldText != null) {
            payload.put("oldPreview", truncate(oldText, previewLimit()));
        }
        if (newText != null) {
            payload.put("newPreview", truncate(newText, previewLimit()));
        } else if (content != null) {
            payload.put("newPreview", truncate(content, previewLimit()));
        }
        if (patch != null) {
            payload.put("patchPreview", truncate(patch, previewLimit()));
            // Only the patch branch sets linesRemoved; the write branch below sets linesAdded
            // alone.
            int[] lineStats = countPatchLines(patch);
            payload.put("linesAdded", lineStats[0]);
            payload.put("linesRemoved", lineStats[1]);
        }

        // Classification priority: search/replace, then patch, then whole-content write, then the
        // tool name.
        if (oldText != null && newText != null) {
            payload.put("changeType", "search_replace");
            payload.put("changeSummary", truncate(
                    "Replace \"" + abbreviate(oldText) + "\" with \"" + abbreviate(newText)
                            + "\" in " + payload.get("filePath"),
                    SUMMARY_LIMIT));
        } else if (patch != null) {
            payload.put("changeType", "patch");
            payload.put("changeSummary", truncate(
                    "Apply patch to " + payload.get("filePath") + formatLineStats(payload),
                    SUMMARY_LIMIT));
        } else if (content != null || newText != null) {
            // When both are present, the whole-content field wins over newText for the size and
            // line count.
            String written = content != null ? content : newText;
            payload.put("changeType", "write");
            payload.put("changeSummary", truncate(
                    "Write " + written.length() + " chars to " + payload.get("filePath"),
                    SUMMARY_LIMIT));
            payload.put("linesAdded", countLines(written));
        } else {
            // With no recognised text fields, the tool name itself is used as the change type.
            payload.put("changeType", payload.get("tool"));
            payload.put("changeSummary", "Edit " + payload.get("filePath")
                    + " via " + payload.get("tool"));
        }
    }

    private void addUserContext(Map<String, Object> payload, String sessionKey) {
        String context = userContextPreview(sessionKey);
        if (context != null) {
            payload.put("context", context);
        }
    }

    private void addAffectedFiles(Map<String, Object> payload, List<String> affectedFiles) {
        if (affectedFiles != null && !affectedFiles.isEmpty()) {
            payload.put("affectedFiles", affectedFiles);
        }
    }

    private void addOptionalText(Map<String, Object> payload, String key, JsonNode node, String... fields) {
        if (node == null || node.isMissingNode()) {
            return;
        }
        String value = firstText(node, fields);
        if (value != null && !value.isBlank()) {
            // Optional texts use the fixed summary cap, not the larger preview limit, even when
            // full prompts are stored.
            payload.put(key, truncate(value, SUMMARY_LIMIT));
        }
    }

    private String firstText(JsonNode node, String... fields) {
        for (String field : fields) {
            // Only textual nodes count; numbers or objects under these names are skipped even when
            // present.
            if (node.has(field) && node.get(field).isTextual()) {
                // Values are trimmed, so a whitespace-only field falls through to the next
                // candidate name.
                String value = node.get(field).asText("").trim();
                if (!value.isBlank()) {
                    return value;
                }
            }
        }
        return null;
    }

    private String abbreviate(String value) {
        String trimmed = value.replace('\n', ' ').trim();
        // Example: a 50-character value becomes its first 37 characters followed by "…".
        return trimmed.length() <= 40 ? trimmed : trimmed.substring(0, 37) + "…";
    }

    private String formatLineStats(Map<String, Object> payload) {
        Object added = payload.get("linesAdded");
        Object removed = payload.get("linesRemoved");
        if (added == null && removed == null) {
            return "";
        }
        // Example: linesAdded 3 and linesRemoved 1 give " (+3/-1 lines)"; a missing side is shown
        // as 0.
        return " (+" + (added != null ? added : 0) + "/-"
                + (removed != null ? removed : 0) + " lines)";
    }

    private int[] countPatchLines(String patch) {
        int added = 0;
        int removed = 0;
        // Lines with "+++" and "---" are file headers, not changes. Example: "+a\n-b\n+++ x" gives
        // +1/-1.
        for (String line : patch.split("\n")) {
            if (line.startsWith("+") && !line.startsWith("+++")) {
                added++;
            } else if (line.startsWith("-") && !line.startsWith("---")) {
                removed++;
            }
        }
        return new int[] {added, removed};
    }

    private int countLines(String text) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        // With limit -1, trailing empty strings are kept, so "a\n" counts as 2 lines.
        return text.split("\n", -1).length;
    }

    private int previewLimit() {
        // Read on every call, so a change to the privacy setting applies to the next payload. Full
        // prompts raise the preview from 200 to 2000 characters.
        return properties.getPrivacy().isStoreFullPrompts() ? 2000 : PREVIEW_LIMIT;
    }

    private int contextLimit() {
        // Full prompts raise the context from 160 to 1000 characters.
        return properties.getPrivacy().isStoreFullPrompts() ? 1000 : CONTEXT_LIMIT;
    }

    private String truncate(String value, int max) {
        if (value != null && value.length() > max) {
            // Cuts by UTF-16 units and may split a surrogate pair at the boundary.
            return value.substring(0, max);
        }
        return value;
    }

    /**
     * Keeps first-seen order and drops null, blank and duplicate entries; contains makes it
     * quadratic in the list size.
     */
    public static List<String> distinctFiles(List<String> files) {
        List<String> distinct = new ArrayList<>();
        // The list itself must not be null; only its entries may be.
        for (String file : files) {
            if (file != null && !file.isBlank() && !distinct.contains(file)) {
                distinct.add(file);
            }
        }
        return distinct;
    }
}
