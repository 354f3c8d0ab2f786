/*
 * On macOS only, once the application is ready, probes the Cursor state database and project log
 * directory for access and logs warnings when access looks blocked. Missing paths are skipped
 * silently, and no failure here stops startup.
 */
package com.miterex.agent.discovery;

import com.miterex.agent.config.PlatformPaths;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Detects common macOS permission gaps without requiring Full Disk Access in code.
 */
@Component
public class MacOsPermissionPreflight {

    private static final Logger log = LoggerFactory.getLogger(MacOsPermissionPreflight.class);

    @EventListener(ApplicationReadyEvent.class)
    public void check() {
        // A missing os.name falls back to an empty string, which contains no "mac", so the check
        // returns early.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (!os.contains("mac")) {
            return;
        }

        Path cursorState = Path.of(System.getProperty("user.home", ""), "Library/Application Support/Cursor/User/globalStorage/state.vscdb");
        Path cursorProjects = PlatformPaths.defaultCursorProjectsDir();

        warnIfUnreadable(cursorState, "Cursor state database");
        warnIfUnreadable(cursorProjects, "Cursor project logs");
    }

    private void warnIfUnreadable(Path path, String label) {
        if (!Files.exists(path)) {
            return;
        }
        try {
            if (Files.isDirectory(path)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
                    // For a directory, reading the first entry forces an actual access attempt
                    // rather than trusting permission flags. An I/O failure there ends in the
                    // catch-all below and is logged only at debug level.
                    stream.iterator().hasNext();
                }
            } else if (!Files.isReadable(path)) {
                // A file is judged by Files.isReadable alone and is never opened.
                log.warn("{} may be unreadable at {} — grant Full Disk Access to the RetrySight agent if collection fails", label, path);
            }
        } catch (SecurityException ex) {
            log.warn("{} blocked by macOS privacy controls at {} — grant Full Disk Access to RetrySight", label, path);
        } catch (Exception ex) {
            // Any other failure is logged at debug level only, so the preflight never breaks
            // application startup.
            log.debug("Preflight check failed for {}: {}", path, ex.getMessage());
        }
    }
}
