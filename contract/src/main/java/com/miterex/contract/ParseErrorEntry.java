/*
 * Number of parse errors counted for one source tool.
 */
package com.miterex.contract;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record ParseErrorEntry(
        SourceTool sourceTool,
        long errorCount
) {
}
