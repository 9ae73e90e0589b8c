/*
 * Collects the errors and warnings found while pre-checking a change of log source. Each ErrorCode
 * becomes an item whose message comes from the injected resolver. valid starts true and only
 * addError sets it to false, so warnings never fail the check.
 */
package com.veldevel.ocp.obops.tenant.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.veldevel.ocp.core.common.CommonCheckResult.CheckErrorItem;
import com.veldevel.ocp.core.i18n.ErrorCode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import lombok.Data;

/**
 * Pre-check of changing a standby's log restore source: errors block the change, warnings do not.
 */
@Data
public class ModifyTenantLogSourcePreCheckResult {

    @JsonIgnore
    private final transient BiFunction<ErrorCode, Object[], String> messageResolver;
    private boolean valid = true;
    private List<CheckErrorItem> errors = new ArrayList<>();
    private List<CheckErrorItem> warnings = new ArrayList<>();
    private LogBackupInfo logBackupInfo;

    public ModifyTenantLogSourcePreCheckResult(BiFunction<ErrorCode, Object[], String> messageResolver) {
        this.messageResolver = messageResolver;
    }

    public void addError(ErrorCode errorCode, Object... args) {
        addError(item(errorCode, args));
    }

    /**
     * Both the ErrorCode overload and callers that already have an item come through here. Once
     * this is called, valid stays false.
     */
    public void addError(CheckErrorItem item) {
        errors.add(item);
        valid = false;
    }

    public void addWarning(ErrorCode errorCode, Object... args) {
        warnings.add(item(errorCode, args));
    }

    private CheckErrorItem item(ErrorCode errorCode, Object[] args) {
        return CheckErrorItem.builder().errorCode(errorCode.getCode())
                .errorMessage(messageResolver.apply(errorCode, args)).build();
    }
}
