/*
 * One task event with its type, time, retry flag and sequence number, plus a free-form payload
 * map. taskId, eventType and occurredAt are required.
 */
package com.miterex.contract;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record TaskEventRequest(
        @NotNull UUID taskId,
        @NotNull TaskEventType eventType,
        @NotNull Instant occurredAt,
        boolean retry,
        int sequenceNum,
        Map<String, Object> payload) {
}
