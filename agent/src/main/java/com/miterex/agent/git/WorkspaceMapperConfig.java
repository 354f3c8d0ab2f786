package com.miterex.agent.git;

import com.miterex.contract.SourceTool;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The workspace mappers that ProjectContextEnricher picks by tool.
 */
@Configuration
public class WorkspaceMapperConfig {

    /**
     * Both tools share the folder layout, so one mapper class serves each, told apart only by its
     * SourceTool.
     */
    @Bean
    IdeWorkspaceMapper claudeCodeWorkspaceMapper() {
        return new ProjectsFolderWorkspaceMapper(SourceTool.CLAUDE_CODE);
    }

    @Bean
    IdeWorkspaceMapper cursorWorkspaceMapper() {
        return new ProjectsFolderWorkspaceMapper(SourceTool.CURSOR);
    }
}
