/*
 * Estimates token counts locally from text length rather than a real tokenizer. estimateMessage
 * pulls readable text from a JSON chat message through extractText and passes it to estimate,
 * which divides the character count by four. extractText accepts content either as a plain string
 * or as an array of typed blocks.
 */
package com.miterex.agent.collector;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 本地 Token 估算器，采用经验公式 length / 4 粗略估算文本的 token 数。
 */
public final class TokenEstimator {

    private static final int CHARS_PER_TOKEN = 4;

    private TokenEstimator() {
    }

    /**
     * Null or blank text counts as zero tokens; any other text counts as at least one, so "abc" (3
     * / 4 = 0) gives 1 and "hello world" (11 / 4) gives 2.
     */
    public static long estimate(String text) {
        if (text == null || text.isBlank()) {
            return 0;
        }
        return Math.max(1, text.length() / CHARS_PER_TOKEN);
    }

    public static long estimateMessage(JsonNode message) {
        if (message == null || message.isMissingNode()) {
            return 0;
        }
        return estimate(extractText(message));
    }

    /**
     * A missing or non-string, non-array content gives "". Text blocks add their text; tool_use
     * and tool_result blocks add their name plus serialized input and content. Other block types
     * are skipped.
     */
    public static String extractText(JsonNode message) {
        JsonNode content = message.path("content");
        if (content.isTextual()) {
            return content.asText();
        }
        if (!content.isArray()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (JsonNode block : content) {
            String type = block.path("type").asText();
            if ("text".equals(type)) {
                sb.append(block.path("text").asText()).append(' ');
            } else if ("tool_use".equals(type) || "tool_result".equals(type)) {
                sb.append(block.path("name").asText()).append(' ');
                JsonNode input = block.path("input");
                if (!input.isMissingNode()) {
                    sb.append(input.toString()).append(' ');
                }
                JsonNode result = block.path("content");
                if (!result.isMissingNode()) {
                    sb.append(result.toString()).append(' ');
                }
            }
        }
        // Drops the trailing separator space left after the last block.
        return sb.toString().trim();
    }
}
