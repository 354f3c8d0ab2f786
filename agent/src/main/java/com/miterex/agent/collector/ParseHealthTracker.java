/*
 * Counts parse errors per source tool in a shared Spring component, using a concurrent map of
 * atomic counters so that threads can record errors while others read counts.
 */
package com.miterex.agent.collector;

import com.miterex.contract.SourceTool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.stereotype.Component;

@Component
public class ParseHealthTracker {

    private final Map<SourceTool, AtomicLong> parseErrors = new ConcurrentHashMap<>();

    public void recordParseError(SourceTool sourceTool) {
        // computeIfAbsent creates at most one counter per tool, even when several threads report a
        // first error at once.
        parseErrors.computeIfAbsent(sourceTool, ignored -> new AtomicLong()).incrementAndGet();
    }

    public long parseErrors(SourceTool sourceTool) {
        AtomicLong counter = parseErrors.get(sourceTool);
        return counter == null ? 0 : counter.get();
    }

    /**
     * Counters are read one at a time, so the returned map, which cannot be modified, is not a
     * single moment across tools.
     */
    public Map<SourceTool, Long> snapshot() {
        Map<SourceTool, Long> copy = new ConcurrentHashMap<>();
        parseErrors.forEach((tool, counter) -> copy.put(tool, counter.get()));
        return Map.copyOf(copy);
    }
}
