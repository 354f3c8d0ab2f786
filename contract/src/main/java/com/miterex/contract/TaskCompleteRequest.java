/*
 * Marks a task finished with a final status, a retry count and an optional completion time; taskId
 * and status are required.
 */
package com.miterex.contract;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record TaskCompleteRequest(
        @NotNull UUID taskId,
        @NotNull TaskStatus status,
        int retryCount,
        Instant completedAt) {
}
