/*
 * One batch entry: an idempotency key, an item type and an untyped payload, all three required by
 * validation.
 */
package com.miterex.contract;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record IngestBatchItem(
        @NotBlank String idempotencyKey,
        @NotNull IngestItemType type,
        @NotNull Object payload) {
}
