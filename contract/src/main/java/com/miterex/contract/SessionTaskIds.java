package com.miterex.contract;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

public final class SessionTaskIds {

    private SessionTaskIds() {
    }

    /**
     * Stable task id for a source-tool session. The same source tool and
     * external session id always map to the same task id.
     */
    public static UUID forSession(SourceTool sourceTool, String externalSessionId) {
        Objects.requireNonNull(sourceTool, "sourceTool");
        if (externalSessionId == null || externalSessionId.isBlank()) {
            throw new IllegalArgumentException("externalSessionId is required");
        }
        String material = sourceTool.name() + "\u0000" + externalSessionId.trim();
        return UUID.nameUUIDFromBytes(material.getBytes(StandardCharsets.UTF_8));
    }
}
