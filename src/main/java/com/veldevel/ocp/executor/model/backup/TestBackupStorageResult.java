/*
 * Outcome of testBackupStorage: a success flag plus errorMessage text.
 */
package com.veldevel.ocp.executor.model.backup;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TestBackupStorageResult {

    private boolean successful;
    private String errorMessage;
}
