/*
 * Catalogue of OceanBase operation errors that plugs into the shared ErrorCode scheme. Each
 * constant has a number from 1 to 999, rendered as a display code and a numeric compatible code,
 * plus optional message keys for a reason and an action and functions that build their format
 * arguments from an ObErrorContext. The constructor starts from keys derived from an optional base
 * name, then applies the varargs specs in order so later ones override earlier settings. Every
 * constant reports the same generic key, the specific text coming from its reason and action keys.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import jakarta.annotation.Nullable;

import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import org.apache.commons.lang3.Validate;

@Getter
public enum ObErrors implements ErrorCode {
    /**
     * The base name expands to reason key
     * "ocp.ob.errors.stop-server-paxos-member-not-enough.reason" and the matching action key;
     * reason arguments are the context's first argument followed by its tenant.
     */
    STOP_SERVER_PAXOS_MEMBER_NOT_ENOUGH(1, "stop-server-paxos-member-not-enough",
            reasonArgs((context) -> new Object[] {context.getArg(0), context.getTenant()})),

    DELETE_SERVER_INVALID_ARGUMENT(2, "delete-server-invalid-argument",
            reasonArgs((context) -> new Object[] {context.getArg(0)})),

    /**
     * The lone semicolon lets new constants be appended, each ending with a comma.
     */
    ;

    private static final String REASON_TEMPLATE = "ocp.ob.errors.%s.reason";
    private static final String ACTION_TEMPLATE = "ocp.ob.errors.%s.action";

    private final int code;
    @Nullable
    private final String reasonKey;
    @Nullable
    private final Function<ObErrorContext, Object[]> reasonArgsFunction;
    @Nullable
    private final String actionKey;
    @Nullable
    private final Function<ObErrorContext, Object[]> actionArgsFunction;

    /**
     * Without a base name the keys stay null unless a spec supplies them.
     */
    ObErrors(int code, ReasonAndActionKeyAndArgs... reasonAndActionKeyAndArgs) {
        this(code, null, reasonAndActionKeyAndArgs);
    }

    ObErrors(int code, String key, ReasonAndActionKeyAndArgs... reasonAndActionKeyAndArgs) {
        // The bounds keep getCode at exactly three digits after "OBE40"; a code of 0 or 1000
        // throws and fails enum initialization.
        Validate.inclusiveBetween(1L, 999L , code, "code should between 1 to 999");
        this.code = code;

        String reasonKey = null;
        Function<ObErrorContext, Object[]> reasonArgsFunction = null;
        String actionKey = null;
        Function<ObErrorContext, Object[]> actionArgsFunction = null;

        // 1. if key is not null, use key to generate reason key and action key
        // 2. if reasonAndActionKeyAndArgs is not empty, use them to generate reason and action
        if (key != null) {
            ReasonAndActionKey reasonAndActionKey = key(key);
            reasonKey = reasonAndActionKey.reasonKey;
            actionKey = reasonAndActionKey.actionKey;
        }

        // Each spec overwrites only its own fields, so reasonKey("x") after a base name replaces
        // just the reason key, while a later ReasonAndActionKey replaces both keys.
        for (ReasonAndActionKeyAndArgs item : reasonAndActionKeyAndArgs) {
            if (item instanceof ReasonAndActionKey) {
                reasonKey = ((ReasonAndActionKey)item).reasonKey;
                actionKey = ((ReasonAndActionKey)item).actionKey;
            }
            if (item instanceof ReasonKey) {
                reasonKey = ((ReasonKey)item).key;
            }
            if (item instanceof ReasonArgs) {
                reasonArgsFunction = ((ReasonArgs)item).argsFunction;
            }
            if (item instanceof ActionKey) {
                actionKey = ((ActionKey)item).key;
            }
            if (item instanceof ActionArgs) {
                actionArgsFunction = ((ActionArgs)item).argsFunction;
            }
        }

        this.reasonKey = reasonKey;
        this.reasonArgsFunction = reasonArgsFunction;
        this.actionKey = actionKey;
        this.actionArgsFunction = actionArgsFunction;
    }

    @Override
    public String getCode() {
        // Zero-pads to three digits: code 1 gives "OBE40001", code 42 gives "OBE40042".
        return String.format("OBE40%03d", code);
    }

    /**
     * Numeric form of the error code, offset by 40000.
     */
    public Integer getCompatibleCode() {
        // Code 2 gives 40002, the numeric twin of "OBE40002".
        return 40000 + this.code;
    }

    @Override
    public String getKey() {
        return ErrorCodes.OB_OPERATION_FAILED.getKey();
    }

    /**
     * "stop-server" gives "ocp.ob.errors.stop-server.reason" and
     * "ocp.ob.errors.stop-server.action".
     */
    private static ReasonAndActionKey key(String key) {
        String reasonKey = String.format(REASON_TEMPLATE, key);
        String actionKey = String.format(ACTION_TEMPLATE, key);
        return new ReasonAndActionKey(reasonKey, actionKey);
    }

    private static ReasonKey reasonKey(String key) {
        return new ReasonKey(key);
    }

    private static ReasonArgs reasonArgs(Function<ObErrorContext, Object[]> argsFunction) {
        return new ReasonArgs(argsFunction);
    }

    private static ActionKey actionKey(String key) {
        return new ActionKey(key);
    }

    private static ActionArgs actionArgs(Function<ObErrorContext, Object[]> argsFunction) {
        return new ActionArgs(argsFunction);
    }

    /**
     * Marker type letting the constructor take any mix of specs as varargs and tell them apart
     * with instanceof.
     */
    private interface ReasonAndActionKeyAndArgs {}

    @Data
    @AllArgsConstructor
    private static class ReasonAndActionKey implements ReasonAndActionKeyAndArgs {
        String reasonKey;
        String actionKey;
    }

    @Data
    @AllArgsConstructor
    private static class ReasonKey implements ReasonAndActionKeyAndArgs {
        String key;
    }

    @Data
    @AllArgsConstructor
    private static class ReasonArgs implements ReasonAndActionKeyAndArgs {
        Function<ObErrorContext, Object[]> argsFunction;
    }

    @Data
    @AllArgsConstructor
    private static class ActionKey implements ReasonAndActionKeyAndArgs {
        String key;
    }

    @Data
    @AllArgsConstructor
    private static class ActionArgs implements ReasonAndActionKeyAndArgs {
        Function<ObErrorContext, Object[]> argsFunction;
    }

}
