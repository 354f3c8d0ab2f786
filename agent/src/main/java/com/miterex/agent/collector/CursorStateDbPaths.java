package com.miterex.agent.collector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * Location of Cursor's state database (state.vscdb), which holds the models of its conversations.
 */
public final class CursorStateDbPaths {

    private CursorStateDbPaths() {
    }

    /**
     * The file under Cursor's User/globalStorage folder: Application Support on macOS, %APPDATA%
     * on Windows, ~/.config elsewhere.
     */
    public static Path defaultStateDbPath() {
        // When user.home is unset, home is empty and the paths built from it are relative to the
        // working directory.
        String home = System.getProperty("user.home", "");
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            return Path.of(home, "Library/Application Support/Cursor/User/globalStorage/state.vscdb");
        }
        // On Windows without a usable APPDATA, this falls through to the ~/.config form below.
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Path.of(appData, "Cursor/User/globalStorage/state.vscdb");
            }
        }
        return Path.of(home, ".config/Cursor/User/globalStorage/state.vscdb");
    }

    public static boolean exists(Path stateDbPath) {
        // A null, missing or directory path gives false rather than throwing.
        return stateDbPath != null && Files.isRegularFile(stateDbPath);
    }
}
