package com.miterex.agent.collector;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Tracks last activity per session and reports sessions that stay idle past a threshold.
 */
public final class IdleSessionTracker {

    private final Map<String, Instant> lastActivity = new ConcurrentHashMap<>();

    /**
     * Records the current time for the session; null or blank keys are ignored.
     */
    public void touch(String sessionKey) {
        if (sessionKey != null && !sessionKey.isBlank()) {
            lastActivity.put(sessionKey, Instant.now());
        }
    }

    public void forget(String sessionKey) {
        if (sessionKey != null) {
            lastActivity.remove(sessionKey);
        }
    }

    /**
     * A null, zero or negative threshold expires nothing. A key is removed only while it still holds
     * the idle time it was collected with, so a session touched meanwhile stays; the callback then
     * runs once per removed key.
     */
    public List<String> expireIdle(Duration idleThreshold, Consumer<String> onExpire) {
        if (idleThreshold == null || idleThreshold.isZero() || idleThreshold.isNegative()) {
            return List.of();
        }
        Instant cutoff = Instant.now().minus(idleThreshold);
        List<String> expired = new ArrayList<>();
        for (var entry : lastActivity.entrySet()) {
            // Strictly before, so activity exactly at the cutoff is not expired yet.
            if (entry.getValue().isBefore(cutoff) && lastActivity.remove(entry.getKey(), entry.getValue())) {
                expired.add(entry.getKey());
            }
        }
        for (String sessionKey : expired) {
            if (onExpire != null) {
                onExpire.accept(sessionKey);
            }
        }
        return expired;
    }
}
