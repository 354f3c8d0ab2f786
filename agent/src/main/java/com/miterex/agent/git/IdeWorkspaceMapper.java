package com.miterex.agent.git;

import com.miterex.contract.SourceTool;

import java.nio.file.Path;
import java.util.Optional;

/**
 * Maps IDE session files to workspace paths.
 */
public interface IdeWorkspaceMapper {

    /**
     * Identifies which tool's session files this mapper handles.
     */
    SourceTool sourceTool();

    /**
     * Map a session file or directory to its workspace path.
     * Returns empty when no mapping exists.
     */
    Optional<Path> mapSessionPath(String sessionFilePath);
}
