package com.miterex.agent.collector;

import com.miterex.contract.SourceTool;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

/**
 * Contract for collectors that watch local AI tool session files.
 * Each implementation discovers session artifacts, incrementally parses new lines,
 * and enqueues standardized task events for upload.
 */
public interface SessionCollector {

    SourceTool sourceTool();

    boolean isEnabled();

    /** Directories or files this collector watches for new session data. */
    List<Path> watchPaths();

    /** Scan watched locations and process only newly appended lines. */
    void scan();

    /**
     * Collectors that keep per-session state can override this to drop sessions idle longer than
     * the threshold.
     */
    default void expireIdleSessions(Duration idleThreshold) {
        // Optional lifecycle hook; no-op by default.
    }
}
