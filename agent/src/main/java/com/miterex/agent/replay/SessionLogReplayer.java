/*
 * Reads a whole session file and returns its last maxLines lines, skipping blank ones, each paired
 * with its 1-based line number in the file. A missing file, a null path or a read failure yields
 * an empty list.
 */
package com.miterex.agent.replay;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the trailing non-blank lines of a local session file as numbered log lines.
 */
public final class SessionLogReplayer {

    private static final Logger log = LoggerFactory.getLogger(SessionLogReplayer.class);

    private SessionLogReplayer() {
    }

    public static List<SessionLogLine> replayFile(Path sessionFile, int maxLines) {
        if (sessionFile == null || !Files.exists(sessionFile)) {
            return List.of();
        }
        try {
            List<String> lines = Files.readAllLines(sessionFile, StandardCharsets.UTF_8);
            // Blank lines count toward the window, so fewer than maxLines entries may come back.
            // With 10 lines and maxLines 3, start is 7 and lines numbered 8 to 10 are returned.
            // With maxLines of 0 or less, start is at least the size and the result is empty.
            int start = Math.max(0, lines.size() - maxLines);
            List<SessionLogLine> replay = new ArrayList<>();
            for (int i = start; i < lines.size(); i++) {
                String line = lines.get(i);
                if (!line.isBlank()) {
                    replay.add(new SessionLogLine(i + 1, line));
                }
            }
            return replay;
        } catch (IOException ex) {
            log.warn("Failed to replay session file {}: {}", sessionFile, ex.getMessage());
            return List.of();
        }
    }

    public record SessionLogLine(int lineNumber, String content) {
    }
}
