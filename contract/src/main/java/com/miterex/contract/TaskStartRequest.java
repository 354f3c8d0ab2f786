/*
 * Opens a task for one external session of a source tool, with an optional start time and a
 * free-form metadata map. taskId, session id, tool and description are all required.
 */
package com.miterex.contract;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record TaskStartRequest(
        @NotNull UUID taskId,
        @NotBlank String externalSessionId,
        @NotNull SourceTool sourceTool,
        @NotBlank String description,
        Instant startedAt,
        Map<String, Object> metadata) {
}
