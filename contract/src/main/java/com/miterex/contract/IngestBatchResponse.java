/*
 * Counts accepted and skipped items and lists error messages. The three-argument constructor
 * leaves agentId null, so NON_NULL drops it from the JSON.
 */
package com.miterex.contract;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.UUID;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record IngestBatchResponse(int accepted, int skipped, List<String> errors, UUID agentId) {

    public IngestBatchResponse(int accepted, int skipped, List<String> errors) {
        this(accepted, skipped, errors, null);
    }
}
