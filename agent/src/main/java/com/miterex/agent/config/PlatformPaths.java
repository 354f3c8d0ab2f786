package com.miterex.agent.config;

import com.miterex.contract.SourceToolDescriptor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Static helpers only; the private constructor blocks instantiation.
 */
public final class PlatformPaths {

    private PlatformPaths() {
    }

    /**
     * Blank or null input gives the empty relative path rather than null. Only a leading tilde is
     * expanded, and "~user" style prefixes become home plus the rest, e.g. "~foo" maps to
     * home/foo, not another user's home.
     */
    public static Path expandUserPath(String path) {
        if (path == null || path.isBlank()) {
            return Path.of("");
        }
        String normalized = path.trim();
        // Falls back to "" when user.home is unset, which makes expanded paths relative to the
        // working directory.
        String home = System.getProperty("user.home", "");
        if (normalized.startsWith("~/")) {
            return Path.of(home, normalized.substring(2));
        }
        if (normalized.equals("~")) {
            return Path.of(home);
        }
        if (normalized.startsWith("~")) {
            return Path.of(home, normalized.substring(1));
        }
        return Path.of(normalized);
    }

    public static Path defaultCursorProjectsDir() {
        return expandUserPath("~/.cursor/projects");
    }

    public static Path defaultClaudeProjectsDir() {
        return expandUserPath("~/.claude/projects");
    }

    public static Path defaultCodexSessionsDir() {
        return expandUserPath("~/.codex/sessions");
    }

    /**
     * Either the distro environment variable or the interop binfmt entry marks WSL; the env check
     * runs first and avoids the filesystem probe.
     */
    public static boolean isWsl() {
        if (System.getenv("WSL_DISTRO_NAME") != null) {
            return true;
        }
        return Files.exists(Path.of("/proc/sys/fs/binfmt_misc/WSLInterop"));
    }

    /**
     * Linux/macOS watch path: supports ~ expansion and otel:// placeholders (no disk root).
     */
    public static Optional<Path> resolveWatchPath(SourceToolDescriptor descriptor) {
        if (descriptor == null || descriptor.defaultWatchPath() == null) {
            return Optional.empty();
        }
        if (descriptor.defaultWatchPath().startsWith("otel://")) {
            return Optional.empty();
        }
        return Optional.of(expandUserPath(descriptor.defaultWatchPath()));
    }

    /**
     * Candidate roots to probe (WSL: Linux home first, then the Windows home via /mnt).
     */
    public static List<Path> candidateWatchPaths(SourceToolDescriptor descriptor) {
        // The descriptor default goes first, then per-tool built-in paths, then the Windows home
        // seen through WSL; duplicates are dropped keeping first position.
        List<Path> candidates = new ArrayList<>();
        resolveWatchPath(descriptor).ifPresent(candidates::add);

        // Assumes a non-null descriptor here, though resolveWatchPath tolerates null.
        if ("cursor".equalsIgnoreCase(descriptor.configType())) {
            candidates.add(defaultCursorProjectsDir());
            wslWindowsHome()
                    .map(windowsHome -> windowsHome.resolve(".cursor/projects"))
                    .ifPresent(candidates::add);
        } else if ("claude_code".equalsIgnoreCase(descriptor.configType())) {
            candidates.add(defaultClaudeProjectsDir());
            wslWindowsHome()
                    .map(windowsHome -> windowsHome.resolve(".claude/projects"))
                    .ifPresent(candidates::add);
        } else if ("codex".equalsIgnoreCase(descriptor.configType())) {
            candidates.add(defaultCodexSessionsDir());
            wslWindowsHome()
                    .map(windowsHome -> windowsHome.resolve(".codex/sessions"))
                    .ifPresent(candidates::add);
        } else if ("kiro".equalsIgnoreCase(descriptor.configType())) {
            candidates.add(expandUserPath("~/.kiro/sessions/cli"));
        } else if ("copilot".equalsIgnoreCase(descriptor.configType())) {
            candidates.add(expandUserPath("~/.copilot/session-state"));
        } else if ("warp".equalsIgnoreCase(descriptor.configType())) {
            candidates.add(resolveWarpDatabasePath());
        } else if ("kiro_ide".equalsIgnoreCase(descriptor.configType())) {
            String home = System.getProperty("user.home", "");
            String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (os.contains("mac")) {
                candidates.add(Path.of(home, "Library/Application Support/Kiro/User/globalStorage/kiro.kiroagent"));
            } else if (os.contains("win")) {
                String appData = System.getenv("APPDATA");
                if (appData != null && !appData.isBlank()) {
                    candidates.add(Path.of(appData, "Kiro/User/globalStorage/kiro.kiroagent"));
                }
            } else {
                candidates.add(Path.of(home, ".config/Kiro/User/globalStorage/kiro.kiroagent"));
            }
        }

        // Despite the name, this only normalizes and removes duplicates and nulls; it does not
        // check existence.
        return distinctExistingParents(candidates);
    }

    /** Warp stores conversations in warp.sqlite. */
    public static Path resolveWarpDatabasePath() {
        String home = System.getProperty("user.home", "");
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            return Path.of(home,
                    "Library/Group Containers/2BBY89MBSN.dev.warp/Library/Application Support"
                            + "/dev.warp.Warp-Stable/warp.sqlite");
        }
        if (os.contains("win")) {
            String localAppData = System.getenv("LOCALAPPDATA");
            if (localAppData != null && !localAppData.isBlank()) {
                return Path.of(localAppData, "dev.warp.Warp-Stable/warp.sqlite");
            }
        }
        return Path.of(home, ".warp/warp.sqlite");
    }

    /**
     * WSL: resolve the mounted Windows user profile (e.g. /mnt/c/Users/&lt;user&gt;).
     * Uses cmd.exe when available for accurate USERPROFILE; falls back to /mnt/c/Users/&lt;user.name&gt;.
     */
    public static Optional<Path> wslWindowsHome() {
        // Outside WSL this returns empty at once, so the cmd.exe call below never runs on other
        // systems.
        if (!isWsl()) {
            return Optional.empty();
        }
        Optional<Path> fromCmd = windowsUserProfileViaCmd();
        if (fromCmd.isPresent()) {
            return fromCmd;
        }
        String user = System.getProperty("user.name", "");
        if (!user.isBlank()) {
            Path fallback = Path.of("/mnt/c/Users", user);
            if (Files.isDirectory(fallback)) {
                return Optional.of(fallback);
            }
        }
        return Optional.empty();
    }

    private static Optional<Path> windowsUserProfileViaCmd() {
        try {
            Process process = new ProcessBuilder("cmd.exe", "/c", "echo %USERPROFILE%")
                    .redirectErrorStream(true)
                    .start();
            // Bounded wait so an interop call that hangs cannot stall discovery; the process is
            // killed on timeout.
            if (!process.waitFor(3, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return Optional.empty();
            }
            if (process.exitValue() != 0) {
                return Optional.empty();
            }
            String output = new String(process.getInputStream().readAllBytes()).trim();
            // An unexpanded %USERPROFILE% echo means the variable was not set on the Windows side.
            if (output.isBlank() || output.contains("%USERPROFILE%")) {
                return Optional.empty();
            }
            Path profile = Path.of(output.replace('\\', '/'));
            if (profile.toString().startsWith("/mnt/")) {
                return Optional.of(profile);
            }
            // Translates a drive path, e.g. C:\Users\me becomes /mnt/c/Users/me. The drive letter
            // is lowercased to match WSL mount names.
            if (output.matches("(?i)[A-Z]:\\\\.*")) {
                String drive = output.substring(0, 1).toLowerCase(Locale.ROOT);
                String remainder = output.substring(2).replace('\\', '/');
                return Optional.of(Path.of("/mnt/" + drive + remainder));
            }
            // Any other output form is accepted only if it names an existing directory.
            return Files.isDirectory(profile) ? Optional.of(profile) : Optional.empty();
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    private static List<Path> distinctExistingParents(List<Path> paths) {
        List<Path> distinct = new ArrayList<>();
        for (Path path : paths) {
            if (path == null) {
                continue;
            }
            Path normalized = path.normalize();
            // Linear scan keeps insertion order, so earlier candidates keep their priority.
            if (distinct.stream().noneMatch(existing -> existing.equals(normalized))) {
                distinct.add(normalized);
            }
        }
        return distinct;
    }

    /**
     * Returns null when the root is missing, unreadable (a checked or, from the walk, unchecked
     * IOException), or holds no matching files within maxDepth levels.
     */
    public static Instant newestLogTimestamp(Path root, SourceToolDescriptor.LogFormat format, int maxDepth) {
        if (root == null || !Files.exists(root)) {
            return null;
        }
        try {
            // A SQLite source may be the database file itself, so its own modification time is
            // used directly.
            if (format == SourceToolDescriptor.LogFormat.SQLITE && Files.isRegularFile(root)) {
                return Files.getLastModifiedTime(root).toInstant();
            }
            if (!Files.isDirectory(root)) {
                return null;
            }
            Instant newest = null;
            try (Stream<Path> stream = Files.walk(root, maxDepth)) {
                for (Path path : stream
                        .filter(Files::isRegularFile)
                        .toList()) {
                    if (!matchesFormat(path, format)) {
                        continue;
                    }
                    Instant modified = Files.getLastModifiedTime(path).toInstant();
                    if (newest == null || modified.isAfter(newest)) {
                        newest = modified;
                    }
                }
            }
            return newest;
        } catch (IOException | UncheckedIOException ignored) {
            return null;
        }
    }

    public static boolean hasReadableLogSignal(Path root, SourceToolDescriptor.LogFormat format, int maxDepth) {
        if (root == null || !Files.exists(root)) {
            return false;
        }
        try {
            // For SQLite only the root file itself counts; a directory of .db files returns false
            // here.
            if (format == SourceToolDescriptor.LogFormat.SQLITE) {
                return Files.isRegularFile(root) && Files.isReadable(root);
            }
            if (!Files.isDirectory(root) || !Files.isReadable(root)) {
                return false;
            }
            try (Stream<Path> stream = Files.walk(root, maxDepth)) {
                return stream.anyMatch(path -> Files.isRegularFile(path) && matchesFormat(path, format));
            }
        } catch (IOException | UncheckedIOException ignored) {
            return false;
        }
    }

    public static Optional<Path> selectBestCandidate(List<Path> candidates, SourceToolDescriptor.LogFormat format,
            int maxDepth) {
        return candidates.stream()
                .filter(path -> hasReadableLogSignal(path, format, maxDepth))
                .max(Comparator.comparing(path -> {
                    Instant newest = newestLogTimestamp(path, format, maxDepth);
                    return newest != null ? newest : Instant.EPOCH;
                }));
    }

    private static boolean matchesFormat(Path path, SourceToolDescriptor.LogFormat format) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return switch (format) {
            case JSONL, EVENTS_JSONL -> name.endsWith(".jsonl");
            case SQLITE -> name.endsWith(".sqlite") || name.endsWith(".db");
            case JSON_DOC -> name.endsWith(".json");
            // Formats not listed never match, so such sources yield no signal and no timestamp.
            default -> false;
        };
    }
}
