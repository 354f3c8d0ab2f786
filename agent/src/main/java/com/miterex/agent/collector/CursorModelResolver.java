package com.miterex.agent.collector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CursorModelResolver {

    private static final Logger log = LoggerFactory.getLogger(CursorModelResolver.class);

    /**
     * Throttles reloads: even when the mtime differs, at most one reload happens per two seconds
     * of the current snapshot's age.
     */
    private static final long MIN_RELOAD_INTERVAL_MS = 2_000L;

    /**
     * Compared after trim and lower-casing, so "Default" or " cursor " also count as placeholders
     * rather than real models.
     */
    private static final Set<String> PLACEHOLDER_MODELS = Set.of(
            "cursor",
            "unknown",
            "default");

    private final ObjectMapper objectMapper;
    private final Path stateDbPath;

    /**
     * Replaced as a whole on reload and read without locking; volatile makes a newly loaded
     * snapshot visible to other threads.
     */
    private volatile Snapshot snapshot = Snapshot.empty();

    @Autowired
    public CursorModelResolver(ObjectMapper objectMapper) {
        this(objectMapper, CursorStateDbPaths.defaultStateDbPath());
    }

    CursorModelResolver(ObjectMapper objectMapper, Path stateDbPath) {
        this.objectMapper = objectMapper;
        this.stateDbPath = stateDbPath;
    }

    /**
     * Order of preference: a concrete transcript model, then the bubble model timed at or before
     * the instant, then the composer's configured model, then its latest bubble model, then the
     * raw transcript value or "cursor".
     */
    public String resolveModel(String composerId, Instant at, String transcriptModel) {
        if (isConcreteModel(transcriptModel)) {
            return transcriptModel.trim();
        }
        if (composerId == null || composerId.isBlank()) {
            return fallback(transcriptModel);
        }
        Snapshot current = snapshot();
        ComposerModels models = current.composer(composerId);
        Optional<String> timed = models.modelAt(at);
        if (timed.isPresent()) {
            return timed.get();
        }
        if (models.configured().isPresent()) {
            return models.configured().get();
        }
        return models.latestModel().orElseGet(() -> fallback(transcriptModel));
    }

    public List<String> distinctModels(String composerId) {
        if (composerId == null || composerId.isBlank()) {
            return List.of();
        }
        return snapshot().composer(composerId).distinctModels();
    }

    /**
     * Double-checked reload: the checks are repeated under the lock so that concurrent callers
     * perform only one load for a given change.
     */
    private Snapshot snapshot() {
        Snapshot current = snapshot;
        long now = System.currentTimeMillis();
        long mtime = sourceMtimeMs();
        // loadedAtMs of zero marks the initial empty snapshot, whose Long.MIN_VALUE mtime never
        // matches, so the first call always loads.
        if (current.loadedAtMs() > 0 && mtime == current.sourceMtimeMs()) {
            return current;
        }
        // Because "now" is taken before the lock, a caller that waited on the lock still measures
        // the interval from its own start.
        if (now - current.loadedAtMs() < MIN_RELOAD_INTERVAL_MS) {
            return current;
        }
        synchronized (this) {
            current = snapshot;
            mtime = sourceMtimeMs();
            if (current.loadedAtMs() > 0 && mtime == current.sourceMtimeMs()) {
                return current;
            }
            if (now - current.loadedAtMs() < MIN_RELOAD_INTERVAL_MS) {
                return current;
            }
            Snapshot loaded = loadAll(mtime);
            snapshot = loaded;
            return loaded;
        }
    }

    /**
     * Returns 0 when the file is absent and -1 when reading the time fails, so a change between
     * missing, unreadable and present counts as a change.
     */
    private long sourceMtimeMs() {
        try {
            if (!CursorStateDbPaths.exists(stateDbPath)) {
                return 0;
            }
            return Files.getLastModifiedTime(stateDbPath).toMillis();
        } catch (Exception ex) {
            return -1;
        }
    }

    private Snapshot loadAll(long sourceMtimeMs) {
        if (!CursorStateDbPaths.exists(stateDbPath)) {
            // Even an empty result records the load time and mtime, which keeps a missing database
            // from being rechecked on every call.
            return new Snapshot(Map.of(), System.currentTimeMillis(), sourceMtimeMs);
        }
        Map<String, List<TimedModel>> timelines = new HashMap<>();
        Map<String, String> configured = new HashMap<>();
        // Opened read-only through a SQLite URI so that this reader never writes to the editor's
        // database.
        String url = "jdbc:sqlite:file:" + stateDbPath.toAbsolutePath() + "?mode=ro";
        try (Connection conn = DriverManager.getConnection(url)) {
            try (PreparedStatement stmt = conn.prepareStatement("""
                    SELECT key, value FROM cursorDiskKV
                    WHERE key LIKE 'bubbleId:%'
                      AND value LIKE '%modelName%'
                    """);
                    ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String key = rs.getString("key");
                    String composerId = composerIdFromBubbleKey(key);
                    if (composerId == null) {
                        continue;
                    }
                    // Bubbles that fail to parse or that carry a placeholder model are skipped
                    // silently and never abort the load.
                    parseBubble(rs.getObject("value"))
                            .ifPresent(model -> timelines.computeIfAbsent(composerId, ignored -> new ArrayList<>())
                                    .add(model));
                }
            }
            try (PreparedStatement stmt = conn.prepareStatement("""
                    SELECT key, value FROM cursorDiskKV
                    WHERE key LIKE 'composerData:%'
                      AND value LIKE '%modelConfig%'
                    """);
                    ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String key = rs.getString("key");
                    String composerId = key.startsWith("composerData:")
                            ? key.substring("composerData:".length())
                            : null;
                    if (composerId == null || composerId.isBlank()) {
                        continue;
                    }
                    parseConfiguredModel(rs.getObject("value"))
                            .ifPresent(model -> configured.put(composerId, model));
                }
            }
        } catch (Exception ex) {
            log.warn("Cursor model catalog refresh failed: {}", ex.getMessage());
            return new Snapshot(Map.of(), System.currentTimeMillis(), sourceMtimeMs);
        }
        Map<String, ComposerModels> composers = new HashMap<>();
        // A composer that appears only in composerData still gets an entry, with an empty
        // timeline.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        ids.addAll(timelines.keySet());
        ids.addAll(configured.keySet());
        for (String id : ids) {
            List<TimedModel> timeline = new ArrayList<>(timelines.getOrDefault(id, List.of()));
            // Sorted ascending by time, which modelAt and latestModel rely on; bubbles with no
            // parseable time sit at EPOCH and sort first.
            timeline.sort((a, b) -> a.at().compareTo(b.at()));
            composers.put(id, new ComposerModels(timeline, configured.get(id)));
        }
        log.info("Loaded Cursor model catalog for {} composer(s) from {}",
                composers.size(), stateDbPath);
        return new Snapshot(composers, System.currentTimeMillis(), sourceMtimeMs);
    }

    /**
     * Example: "bubbleId:abc:123" gives "abc"; a key with no second colon or an empty id gives
     * null.
     */
    private static String composerIdFromBubbleKey(String key) {
        if (key == null || !key.startsWith("bubbleId:")) {
            return null;
        }
        String rest = key.substring("bubbleId:".length());
        int sep = rest.indexOf(':');
        if (sep <= 0) {
            return null;
        }
        return rest.substring(0, sep);
    }

    private Optional<TimedModel> parseBubble(Object raw) {
        try {
            JsonNode node = readJson(raw);
            if (node == null) {
                return Optional.empty();
            }
            // A numeric type other than 1 is skipped; a missing or non-numeric type is accepted.
            if (node.has("type") && node.get("type").isIntegralNumber()
                    && node.get("type").asInt() != 1) {
                return Optional.empty();
            }
            String model = text(node.path("modelInfo").path("modelName"));
            if (!isConcreteModel(model)) {
                return Optional.empty();
            }
            Instant at = Instant.EPOCH;
            String createdAt = text(node.path("createdAt"));
            if (createdAt != null) {
                try {
                    at = Instant.parse(createdAt);
                } catch (Exception ignored) {
                    at = Instant.EPOCH;
                }
            }
            return Optional.of(new TimedModel(at, model.trim()));
        } catch (Exception ex) {
            return Optional.empty();
        }
    }

    private Optional<String> parseConfiguredModel(Object raw) {
        try {
            JsonNode node = readJson(raw);
            if (node == null) {
                return Optional.empty();
            }
            String model = text(node.path("modelConfig").path("modelName"));
            if (isConcreteModel(model)) {
                return Optional.of(model.trim());
            }
            // Used only when modelConfig.modelName is missing or a placeholder; the first concrete
            // modelId in the list wins.
            JsonNode selected = node.path("modelConfig").path("selectedModels");
            if (selected.isArray()) {
                for (JsonNode entry : selected) {
                    String id = text(entry.path("modelId"));
                    if (isConcreteModel(id)) {
                        return Optional.of(id.trim());
                    }
                }
            }
            return Optional.empty();
        } catch (Exception ex) {
            return Optional.empty();
        }
    }

    private JsonNode readJson(Object raw) throws Exception {
        if (raw == null) {
            return null;
        }
        // SQLite values may arrive as BLOBs, so bytes are parsed directly and anything else is
        // parsed through its string form.
        if (raw instanceof byte[] bytes) {
            return objectMapper.readTree(bytes);
        }
        return objectMapper.readTree(raw.toString());
    }

    private static String text(JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return null;
        }
        // Blank text is treated like a missing field, so callers check for null only.
        String value = node.asText(null);
        return value == null || value.isBlank() ? null : value;
    }

    static boolean isConcreteModel(String model) {
        if (model == null || model.isBlank()) {
            return false;
        }
        return !PLACEHOLDER_MODELS.contains(model.trim().toLowerCase(Locale.ROOT));
    }

    private static String fallback(String transcriptModel) {
        if (transcriptModel != null && !transcriptModel.isBlank()) {
            return transcriptModel.trim();
        }
        // Last resort when nothing is known; it is itself a placeholder, so isConcreteModel
        // rejects it on a later pass.
        return "cursor";
    }

    private record TimedModel(Instant at, String model) {
    }

    private record ComposerModels(List<TimedModel> timeline, String configuredModel) {

        static ComposerModels empty() {
            return new ComposerModels(List.of(), null);
        }

        Optional<String> configured() {
            return Optional.ofNullable(configuredModel).filter(CursorModelResolver::isConcreteModel);
        }

        Optional<String> latestModel() {
            if (timeline.isEmpty()) {
                // With no bubbles, the configured model stands in as the latest one.
                return configured();
            }
            return Optional.of(timeline.getLast().model());
        }

        /**
         * Returns the last entry at or before the instant; an instant earlier than every entry
         * falls back to the earliest one. Example: entries at t1<t2 and an instant between them
         * give t1's model.
         */
        Optional<String> modelAt(Instant at) {
            if (timeline.isEmpty()) {
                return Optional.empty();
            }
            if (at == null) {
                return latestModel();
            }
            TimedModel best = null;
            for (TimedModel entry : timeline) {
                if (entry.at().isAfter(at)) {
                    break;
                }
                best = entry;
            }
            if (best != null) {
                return Optional.of(best.model());
            }
            return Optional.of(timeline.getFirst().model());
        }

        /**
         * Timeline order first, then the configured model, without duplicates.
         */
        List<String> distinctModels() {
            LinkedHashSet<String> models = new LinkedHashSet<>();
            for (TimedModel entry : timeline) {
                models.add(entry.model());
            }
            configured().ifPresent(models::add);
            return List.copyOf(models);
        }
    }

    private record Snapshot(
            Map<String, ComposerModels> composers,
            long loadedAtMs,
            long sourceMtimeMs) {

        static Snapshot empty() {
            return new Snapshot(Map.of(), 0L, Long.MIN_VALUE);
        }

        ComposerModels composer(String composerId) {
            return composers.getOrDefault(composerId, ComposerModels.empty());
        }
    }
}
