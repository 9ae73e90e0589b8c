/*
 * Results of obInstallPreCheck; failCount counts items whose passed is false, treating a null list
 * as zero failures, and allPassed is true exactly when that count is 0.
 */
package com.veldevel.ocp.executor.model.ob;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObInstallPreCheckResult {

    private List<ObInstallPreCheckResultItem> checkResults;

    public boolean allPassed() {
        return failCount() == 0;
    }

    public long failCount() {
        return checkResults == null ? 0 : checkResults.stream().filter(i -> !i.isPassed()).count();
    }
}
