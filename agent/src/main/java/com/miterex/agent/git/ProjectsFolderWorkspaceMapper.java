package com.miterex.agent.git;

import com.miterex.contract.SourceTool;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Maps a session file to its workspace for tools that keep sessions in a folder named after the
 * workspace path with its separators written as "-": Claude Code
 * ({@code ~/.claude/projects/-home-me-repo/<session>.jsonl}) and Cursor
 * ({@code ~/.cursor/projects/home-me-repo/.../<id>.jsonl}).
 */
public class ProjectsFolderWorkspaceMapper implements IdeWorkspaceMapper {

    private final SourceTool sourceTool;

    public ProjectsFolderWorkspaceMapper(SourceTool sourceTool) {
        this.sourceTool = sourceTool;
    }

    @Override
    public SourceTool sourceTool() {
        return sourceTool;
    }

    /**
     * The nearest folder above the session file whose name reads back as an existing folder.
     */
    @Override
    public Optional<Path> mapSessionPath(String sessionFilePath) {
        if (sessionFilePath == null || sessionFilePath.isBlank()) {
            return Optional.empty();
        }
        // Walks up from the session file's own folder; the root has no file name, which ends the
        // loop.
        for (Path folder = Path.of(sessionFilePath).getParent(); folder != null && folder.getFileName() != null;
                folder = folder.getParent()) {
            String name = folder.getFileName().toString();
            // Dropping the leading "-", the encoded root "/", keeps split from giving an empty
            // first part.
            String encoded = name.startsWith("-") ? name.substring(1) : name;
            // A name without a "-" names no nested folder, like "projects" or "subagents".
            if (encoded.contains("-")) {
                // Decoding always starts at "/", so only absolute workspace paths can be found.
                Optional<Path> workspace = decode(Path.of("/"), encoded.split("-"), 0);
                if (workspace.isPresent()) {
                    return workspace;
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A "-" may be a separator or part of a name, so each way of joining the remaining parts is
     * tried against the folders that exist on disk, the shortest first name first.
     */
    private static Optional<Path> decode(Path base, String[] parts, int from) {
        // Every part has been placed, so base is the whole workspace path.
        if (from == parts.length) {
            return Optional.of(base);
        }
        StringBuilder name = new StringBuilder();
        for (int end = from; end < parts.length; end++) {
            if (end > from) {
                name.append('-');
            }
            name.append(parts[end]);
            // A doubled "-" gives an empty part; it is not tried alone but joins the next part
            // with a leading "-", so "a--b" tries "a/-b" as well as "a--b".
            if (name.isEmpty()) {
                continue;
            }
            Path candidate = base.resolve(name.toString());
            if (Files.isDirectory(candidate)) {
                // A dead end under this folder falls back to a longer name, e.g. "my-repo" when
                // "my" exists but holds no "repo".
                Optional<Path> found = decode(candidate, parts, end + 1);
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        return Optional.empty();
    }
}
