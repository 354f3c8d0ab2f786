/*
 * Token counts for one turn of a task, split into input, output, cache read, cache write and
 * reasoning. Also carries the model, an optional cost in US dollars and a time; only taskId is
 * required.
 */
package com.miterex.contract;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record TokenUsageRequest(
        @NotNull UUID taskId,
        int turnIndex,
        String model,
        long inputTokens,
        long outputTokens,
        long cacheReadTokens,
        long cacheWriteTokens,
        long reasoningTokens,
        Double estimatedCostUsd,
        Instant recordedAt) {
}
