/*
 * Bundles an optional heartbeat, task starts and typed items into one upload. Valid cascades
 * checks into each start and item, and item entries may not be null.
 */
package com.miterex.contract;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record IngestBatchRequest(
        AgentHeartbeatRequest heartbeat,
        @Valid List<TaskStartRequest> taskStarts,
        @Valid List<@NotNull @Valid IngestBatchItem> items) {
}
