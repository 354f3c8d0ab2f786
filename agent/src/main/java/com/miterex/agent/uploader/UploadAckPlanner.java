/*
 * Turns a manager ingest response into the row ids to delete, by parsing its error strings back
 * into idempotency keys and matching them against the drained items.
 */
package com.miterex.agent.uploader;

import com.miterex.contract.IngestBatchItem;
import com.miterex.contract.IngestBatchResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Decides which buffered upload rows may be deleted from {@link EventBuffer} after a manager
 * ingest response. Rows whose idempotency keys are listed in
 * {@link IngestBatchResponse#errors()} are not acknowledged and stay buffered for retry.
 */
public final class UploadAckPlanner {

    private UploadAckPlanner() {
    }

    /**
     * An empty batch yields no ids, and a null response or one with no errors yields every id.
     * Otherwise items are matched by position to their ids. For example, with keys a:start and
     * b:event:1 and the error "b:event:1: bad", only a's id is returned.
     */
    public static List<Long> idsToAcknowledge(EventBuffer.DrainBatch batch, IngestBatchResponse response) {
        if (batch == null || batch.isEmpty()) {
            return List.of();
        }
        if (response == null || response.errors() == null || response.errors().isEmpty()) {
            return batch.ids();
        }
        Set<String> failedKeys = failedIdempotencyKeys(response.errors());
        List<Long> ackIds = new ArrayList<>();
        List<IngestBatchItem> items = batch.items();
        List<Long> ids = batch.ids();
        for (int i = 0; i < items.size(); i++) {
            String key = items.get(i).idempotencyKey();
            if (!failedKeys.contains(key)) {
                ackIds.add(ids.get(i));
            }
        }
        return ackIds;
    }

    /**
     * Reads two error formats. A case-insensitive "taskstart <id>" prefix, with an optional ":
     * reason", becomes "<id>:start". Any other error uses the text before its first ": " as the
     * key, so "abc:event:2: bad payload" gives "abc:event:2". An error matching neither adds
     * nothing, so its item counts as accepted.
     */
    static Set<String> failedIdempotencyKeys(List<String> errors) {
        Set<String> failed = new HashSet<>();
        for (String error : errors) {
            if (error == null || error.isBlank()) {
                continue;
            }
            String trimmed = error.trim();
            if (trimmed.toLowerCase(Locale.ROOT).startsWith("taskstart ")) {
                String remainder = trimmed.substring("taskstart ".length());
                int colon = remainder.indexOf(':');
                String taskId = colon >= 0 ? remainder.substring(0, colon).trim() : remainder.trim();
                if (!taskId.isBlank()) {
                    failed.add(taskId + ":start");
                }
                continue;
            }
            int separator = trimmed.indexOf(": ");
            // Requiring a position above 0 skips errors that start with ": ", which would
            // otherwise give an empty key.
            if (separator > 0) {
                failed.add(trimmed.substring(0, separator).trim());
            }
        }
        return failed;
    }
}
