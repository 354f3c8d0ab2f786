package com.miterex.agent.detector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Retry heuristics based on file edits and bash command outcomes per session.
 */
@Component
public class RetryDetector {

    private final Map<String, Boolean> lastBashFailed = new ConcurrentHashMap<>();

    public boolean isFileReEdit(int priorEditCount) {
        return priorEditCount > 0;
    }

    /**
     * Records the command outcome and reports a failed-then-succeeded transition.
     */
    public boolean isTestFixLoop(String sessionKey, boolean commandFailed) {
        // The ":bash" suffix is shared with recordBashResult and wasLastBashFailure, so all three
        // read and write the same entry for a session.
        String key = sessionKey + ":bash";
        boolean previousFailed = lastBashFailed.getOrDefault(key, false);
        lastBashFailed.put(key, commandFailed);
        // Only a failure followed by a success counts; the first command in a session never does,
        // since a missing entry reads as not failed.
        return previousFailed && !commandFailed;
    }

    public void recordBashResult(String sessionKey, boolean failed) {
        lastBashFailed.put(sessionKey + ":bash", failed);
    }

    public boolean wasLastBashFailure(String sessionKey) {
        return lastBashFailed.getOrDefault(sessionKey + ":bash", false);
    }
}
