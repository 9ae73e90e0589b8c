/*
 * diagnose walks the cause chain of a failure and finds the outermost ConnectorInitFailedException
 * to get the connect properties. It takes the root cause's message and sorts it into a
 * PossibleReason by substring checks, then wraps all three in an ObConnectDiagnosis.
 * getDiagnosisMessage later turns that reason into message keys under KEY_PREFIX, falling back to
 * "common" when no reason matched.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnoser;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnosis;
import com.veldevel.ocp.obops.diag.model.TenantConnectDiagnosis.ConnectInfo;
import com.veldevel.ocp.obops.diag.model.TenantConnectDiagnosis.PossibleReason;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Diagnoses failures to open a connection to an ob server: the connect info of the outermost
 * ConnectorInitFailedException and a possible reason read from the root cause message, matched as
 * ObDiagnoseServiceImpl does.
 */
public class ObConnectDiagnoser implements ExceptionDiagnoser {

    private static final String KEY_PREFIX = "ocp.ops.status-analysis.exception.ob-connect-failed.";

    @Override
    public Class<? extends Exception> getMainExceptionClass() {
        return ConnectorInitFailedException.class;
    }

    @Override
    public Optional<ObConnectDiagnosis> diagnose(Throwable exception) {
        Validate.notNull(exception, "exception is null");
        // Positions start at 0 for the exception itself, and subclasses also match, so the first
        // hit is the outermost connector failure; -1 means the chain has none and nothing is
        // diagnosed.
        int index = ExceptionUtils.indexOfType(exception, ConnectorInitFailedException.class);
        if (index < 0) {
            return Optional.empty();
        }
        // getThrowableList walks the same chain in the same order, so the index found above
        // selects that same throwable.
        ConnectProperties properties =
                ((ConnectorInitFailedException) ExceptionUtils.getThrowableList(exception).get(index))
                        .getConnectProperties();
        Throwable rootCause = ExceptionUtils.getRootCause(exception);
        // A missing root cause gives a null message, which findPossibleReason maps to no reason.
        String message = rootCause == null ? null : rootCause.getMessage();
        return Optional.of(new ObConnectDiagnosis(
                properties == null ? null : ConnectInfo.fromConnectProperties(properties), message,
                findPossibleReason(message)));
    }

    /**
     * Null or empty messages give no reason; matching uses String.contains and so is
     * case-sensitive.
     */
    static PossibleReason findPossibleReason(String message) {
        if (StringUtils.isEmpty(message)) {
            return null;
        }
        // This check must come before the plain "Access denied" check, because every message
        // containing "Access denied for user" also contains "Access denied"; swapped, a login
        // failure would be reported as NO_PRIVILEGE.
        if (message.contains("Access denied for user")) {
            return PossibleReason.AUTH_FAILED;
        } else if (message.contains("Access denied")) {
            return PossibleReason.NO_PRIVILEGE;
        } else if (message.contains("Connection refused")) {
            return PossibleReason.NO_SERVER;
        } else if (message.contains("connect timed out")) {
            return PossibleReason.NO_NETWORK;
        }
        // An unrecognised message returns null, which later selects the "common" message keys.
        return null;
    }

    @Getter
    @AllArgsConstructor
    public static class ObConnectDiagnosis implements ExceptionDiagnosis {

        private final ConnectInfo connectInfo;
        private final String errorMessage;
        private final PossibleReason possibleReason;

        @Override
        public String getType() {
            return "OB_CONNECT_FAILED";
        }

        @Override
        public ErrorCode getErrorCode() {
            return null;
        }

        @Override
        public Object[] getArgs() {
            return new Object[] {errorMessage};
        }

        /**
         * Reason args: tenant, address:port, user, error message.
         */
        @Override
        public ExceptionDiagnosisMessage getDiagnosisMessage() {
            // The key is the enum name lower-cased with underscores turned into hyphens, so
            // NO_NETWORK gives KEY_PREFIX + "no-network" and a null reason gives KEY_PREFIX +
            // "common"; ".reason" and ".action" are appended below.
            String key = KEY_PREFIX + (possibleReason == null ? "common"
                    : possibleReason.name().toLowerCase().replace('_', '-'));
            // Both branches build four arguments, so the message placeholders keep the same
            // positions when the connect info is missing.
            Object[] reasonArgs = connectInfo == null ? new Object[] {null, null, null, errorMessage}
                    : new Object[] {connectInfo.getTenantName(),
                            connectInfo.getAddress() + ":" + connectInfo.getPort(), connectInfo.getUsername(),
                            errorMessage};
            return ExceptionDiagnosisMessage.builder()
                    .reasonKey(key + ".reason").reasonArgs(reasonArgs)
                    .actionKey(key + ".action")
                    .build();
        }
    }
}
