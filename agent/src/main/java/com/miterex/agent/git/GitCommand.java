package com.miterex.agent.git;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the git command line in a folder with a bounded wait.
 */
public final class GitCommand {

    private static final long TIMEOUT_SECONDS = 3;

    private GitCommand() {
    }

    /**
     * The trimmed standard output of {@code git -C folder args...}; empty when git is missing,
     * exits non-zero or does not finish in time, in which case it is killed.
     */
    public static Optional<String> run(Path folder, String... args) {
        List<String> command = new ArrayList<>(List.of("git", "-C", folder.toString()));
        command.addAll(List.of(args));
        try {
            Process process = new ProcessBuilder(command)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Output is read while waiting, so a long output cannot fill the pipe and stall git.
            CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
                try {
                    return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    return "";
                }
            });
            if (!process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return Optional.empty();
            }
            if (process.exitValue() != 0) {
                return Optional.empty();
            }
            return Optional.of(output.get(TIMEOUT_SECONDS, TimeUnit.SECONDS).trim());
        } catch (Exception ex) {
            return Optional.empty();
        }
    }
}
