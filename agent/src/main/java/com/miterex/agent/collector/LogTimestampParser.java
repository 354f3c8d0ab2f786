/*
 * Works out when a logged AI-tool event happened by trying sources in a fixed order and stopping
 * at the first that yields a value. The order is timestamp fields on the parsed record, then on
 * its payload and data children, then a <timestamp> tag in the message text, then the session
 * file's name or file-system times, and finally the current clock. Field values go through
 * parseValue, which accepts epoch numbers and ISO-8601 text. The tag text and the filename each
 * have their own formatter.
 */
package com.miterex.agent.collector;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extracts a real event timestamp from AI-tool log records.
 * Falls back to wall-clock time only when neither the record nor the session file yields a timestamp.
 */
public final class LogTimestampParser {

    /**
     * Checked in this order on each node, so an earlier name wins when several are present; a name
     * whose value does not parse is skipped and the next one is tried.
     */
    private static final List<String> INSTANT_FIELDS = List.of(
            "timestamp",
            "createdAt",
            "created_at",
            "time",
            "ts",
            "started_at",
            "startedAt",
            "start_ts"
    );

    private static final Pattern CURSOR_TIMESTAMP_TAG =
            Pattern.compile("<timestamp>(.+?)</timestamp>", Pattern.DOTALL);

    /**
     * Captures a signed whole-hour offset from text like (UTC+3); offsets that include minutes do
     * not match.
     */
    private static final Pattern CURSOR_OFFSET =
            Pattern.compile("\\(UTC([+-]\\d+)\\)");

    /**
     * Matched with find() against the file name only, so the date-time may follow any prefix but
     * must be followed by a hyphen.
     */
    private static final Pattern CODEX_ROLLOUT_FILENAME =
            Pattern.compile("rollout-(\\d{4}-\\d{2}-\\d{2}T\\d{2}-\\d{2}-\\d{2})-");

    /**
     * Weekday name, abbreviated month, day, year, then a 12-hour clock with AM/PM; the English
     * locale fixes the names whatever the machine's default locale is.
     */
    private static final DateTimeFormatter CURSOR_HUMAN_FORMAT =
            DateTimeFormatter.ofPattern("EEEE, MMM d, yyyy, h:mm a", Locale.ENGLISH);

    private static final DateTimeFormatter CODEX_FILENAME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss");

    private LogTimestampParser() {
    }

    public static Instant resolve(JsonNode node) {
        return resolve(node, null);
    }

    /**
     * @param node        parsed log line (may be null)
     * @param sessionPath absolute path of the session log file (may be null)
     */
    public static Instant resolve(JsonNode node, String sessionPath) {
        // Each step runs only when every earlier one produced null, so this method never returns
        // null and callers cannot tell from the result whether the clock fallback was used.
        Instant instant = parseNode(node);
        if (instant != null) {
            return instant;
        }

        if (node != null && node.has("payload")) {
            instant = parseNode(node.get("payload"));
            if (instant != null) {
                return instant;
            }
        }

        if (node != null && node.has("data")) {
            instant = parseNode(node.get("data"));
            if (instant != null) {
                return instant;
            }
        }

        instant = parseCursorEmbeddedTimestamp(node);
        if (instant != null) {
            return instant;
        }

        instant = resolveFromSessionFile(sessionPath);
        if (instant != null) {
            return instant;
        }

        return Instant.now();
    }

    /**
     * Uses the same seconds-or-millis rule as parseValue, so 1700000000 is read as seconds and
     * 1700000000000 as milliseconds; unlike resolve, it returns null for zero or negative input.
     */
    public static Instant resolveFromWarpStartTs(long startTs) {
        if (startTs <= 0) {
            return null;
        }
        if (startTs > 1_000_000_000_000L) {
            return Instant.ofEpochMilli(startTs);
        }
        return Instant.ofEpochSecond(startTs);
    }

    /**
     * Resolves an instant from session-file metadata (Codex rollout filenames, file timestamps).
     * Used when no timestamp field is present inside JSONL records.
     */
    public static Instant resolveFromSessionFile(String sessionPath) {
        if (sessionPath == null || sessionPath.isBlank()) {
            return null;
        }

        Instant fromFilename = parseCodexRolloutFilename(sessionPath);
        if (fromFilename != null) {
            return fromFilename;
        }

        try {
            Path path = Path.of(sessionPath);
            if (!Files.exists(path)) {
                return null;
            }
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
            // A creation time at or before the epoch is treated as unavailable, and the
            // last-modified time is used instead.
            if (attrs.creationTime().toMillis() > 0) {
                return attrs.creationTime().toInstant();
            }
            return Files.getLastModifiedTime(path).toInstant();
        } catch (Exception ignored) {
            return null;
        }
    }

    private static Instant parseNode(JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return null;
        }
        for (String field : INSTANT_FIELDS) {
            if (!node.has(field)) {
                continue;
            }
            Instant parsed = parseValue(node.get(field));
            if (parsed != null) {
                return parsed;
            }
        }
        return null;
    }

    private static Instant parseValue(JsonNode value) {
        if (value == null || value.isNull() || value.isMissingNode()) {
            return null;
        }

        if (value.isNumber()) {
            // asLong drops any fraction, so 1700000000.9 is read as 1700000000 seconds.
            long raw = value.asLong();
            if (raw <= 0) {
                return null;
            }
            // Values above 10^12 are epoch millis; otherwise epoch seconds
            return raw > 1_000_000_000_000L ? Instant.ofEpochMilli(raw) : Instant.ofEpochSecond(raw);
        }

        if (!value.isTextual()) {
            return null;
        }

        String text = value.asText().trim();
        if (text.isEmpty()) {
            return null;
        }

        // Text with an explicit offset such as +02:00 is also accepted by the OffsetDateTime
        // attempt below; text with no zone or offset fails both and yields null.
        try {
            return Instant.parse(text);
        } catch (DateTimeParseException ignored) {
            // fall through
        }

        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException ignored) {
            // fall through
        }

        return null;
    }

    private static Instant parseCursorEmbeddedTimestamp(JsonNode node) {
        if (node == null) {
            return null;
        }

        String text = extractTextContent(node);
        if (text.isBlank()) {
            return null;
        }

        // Non-greedy with DOTALL, so the first tag pair is used even when the text spans lines or
        // holds several tags.
        Matcher tagMatcher = CURSOR_TIMESTAMP_TAG.matcher(text);
        if (!tagMatcher.find()) {
            return null;
        }

        String raw = tagMatcher.group(1).trim();
        return parseCursorHumanTimestamp(raw);
    }

    private static String extractTextContent(JsonNode node) {
        JsonNode message = node.path("message");
        JsonNode content = message.path("content");
        // Text blocks are joined with no separator; a block with no type field counts as text
        // because of the default passed to asText.
        if (content.isArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonNode block : content) {
                if ("text".equals(block.path("type").asText("text"))) {
                    sb.append(block.path("text").asText(""));
                }
            }
            return sb.toString();
        }
        if (content.isTextual()) {
            return content.asText();
        }
        if (message.path("content").isTextual()) {
            return message.path("content").asText();
        }
        // Used when message.content is neither an array nor a string; a missing text field gives
        // an empty string, which the caller treats as no timestamp.
        return node.path("text").asText("");
    }

    private static Instant parseCursorHumanTimestamp(String raw) {
        Matcher offsetMatcher = CURSOR_OFFSET.matcher(raw);
        ZoneOffset offset = ZoneOffset.UTC;
        String datePart = raw;

        // For text ending in ", (UTC+3)" the offset becomes +03:00 and the date part is the text
        // before it with the trailing comma removed; without a match the whole string is parsed as
        // UTC.
        if (offsetMatcher.find()) {
            int hours = Integer.parseInt(offsetMatcher.group(1));
            offset = ZoneOffset.ofHours(hours);
            datePart = raw.substring(0, offsetMatcher.start()).trim();
            if (datePart.endsWith(",")) {
                datePart = datePart.substring(0, datePart.length() - 1).trim();
            }
        }

        try {
            LocalDateTime local = LocalDateTime.parse(datePart, CURSOR_HUMAN_FORMAT);
            // The wall-clock time is read at the captured offset, so 2:00 PM at UTC+3 becomes
            // 11:00 UTC.
            return local.atOffset(offset).toInstant();
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    private static Instant parseCodexRolloutFilename(String sessionPath) {
        Path path = Path.of(sessionPath);
        Matcher matcher = CODEX_ROLLOUT_FILENAME.matcher(path.getFileName().toString());
        if (!matcher.find()) {
            return null;
        }
        try {
            LocalDateTime local = LocalDateTime.parse(matcher.group(1), CODEX_FILENAME_FORMAT);
            // The filename carries no zone, so its digits are taken as UTC.
            return local.toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }
}
