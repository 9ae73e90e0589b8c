/*
 * Raw text returned by readRpmName, left for the caller to parse.
 */
package com.veldevel.ocp.executor.model.file;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReadRpmNameResult {

    private String content;
}
