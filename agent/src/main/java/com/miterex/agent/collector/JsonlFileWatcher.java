package com.miterex.agent.collector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks how many lines have been consumed per file path.
 * Each scan reads only the portion of the file that has not been read yet.
 */
public class JsonlFileWatcher {

    private static final Logger log = LoggerFactory.getLogger(JsonlFileWatcher.class);

    private final Map<String, Integer> lineOffsets = new ConcurrentHashMap<>();

    /**
     * Scans all files matching {@code globSuffix} under {@code root},
     * reading new lines relative to what was consumed last time, and passes
     * each new non-blank line to {@code lineHandler}.
     */
    public void scanDirectory(Path root, String globSuffix, BiConsumer<String, String> lineHandler) {
        if (!Files.exists(root)) return;

        try (Stream<Path> paths = Files.walk(root)) {
            paths.filter(Files::isRegularFile)
                    .filter(p -> p.toString().endsWith(globSuffix))
                    .forEach(file -> readNewLines(file, lineHandler));
        } catch (IOException | UncheckedIOException e) {
            log.warn("Failed to scan {}", root, e);
        }
    }

    /**
     * Offsets are counted in lines, so every scan re-reads the file from the start and skips the
     * first alreadyRead lines. Blank lines count toward the offset even though they are never
     * handed on.
     */
    private void readNewLines(Path file, BiConsumer<String, String> lineHandler) {
        String key = canonicalKey(file);
        int alreadyRead = lineOffsets.getOrDefault(key, 0);
        int currentLine = 0;

        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                currentLine++;
                // Lines at or below the stored offset were handed to lineHandler on an earlier
                // scan and are skipped here.
                if (currentLine <= alreadyRead) continue;
                if (!line.isBlank()) {
                    lineHandler.accept(key, line);
                }
            }
            // File was truncated / rotated — restart from the beginning.
            if (currentLine < alreadyRead) {
                log.info("Log rotation detected for {} — resetting offset from {} to 0",
                        file, alreadyRead);
                lineOffsets.put(key, 0);
                readNewLines(file, lineHandler);
                return;
            }
            // The offset is only stored after a full read, so an IOException partway through
            // leaves the old offset and those lines are read again next time.
            lineOffsets.put(key, currentLine);
        } catch (IOException e) {
            log.trace("Could not read {}: {}", file, e.getMessage());
        }
    }

    /**
     * Keys use the real path so that two paths resolving to the same file share one offset. If
     * resolution fails, the plain path string is used.
     */
    private static String canonicalKey(Path file) {
        try {
            return file.toRealPath().toString();
        } catch (IOException ex) {
            return file.toString();
        }
    }

    /**
     * Removing the key makes the next scan read the file from line 1.
     */
    public void reset(String fileKey) {
        lineOffsets.remove(fileKey);
    }
}
