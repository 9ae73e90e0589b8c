/*
 * Builds a diagnosis for any failure whose cause chain contains an OceanBaseException. diagnose
 * walks the chain to the first such exception and translates it through ObErrorTranslator into an
 * ObErrors code plus a data map, then wraps both in an ObErrorContext. Only when that map is
 * non-empty does it also look up the cluster entity from the exception's connection properties,
 * using a bean fetched at call time. The nested diagnosis then picks message keys and arguments
 * from the translated error, and falls back to generic keys when there is no error or no key.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnoser;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnosis;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;

import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class ObExecuteDiagnoser implements ExceptionDiagnoser {

    @Override
    public Class<? extends Exception> getMainExceptionClass() {
        return OceanBaseException.class;
    }

    @Override
    public Optional<ObExecuteDiagnosis> diagnose(Throwable exception) {
        // A null throwable fails at once with this message instead of yielding an empty result.
        Validate.notNull(exception, "exception is null");
        Optional<OceanBaseException> mainException = findMainException(exception);
        // Empty means no OceanBaseException was found in the chain; otherwise the first match is
        // diagnosed.
        return mainException.map(ObExecuteDiagnoser::diagnoseMain);
    }

    private static ObExecuteDiagnosis diagnoseMain(OceanBaseException mainException) {
        ObErrorContext context = getContext(mainException);
        return new ObExecuteDiagnosis(mainException, context);
    }

    private static ObErrorContext getContext(OceanBaseException oceanBaseException) {
        ObErrorTranslator translator = new ObErrorTranslator(oceanBaseException, true);
        ObErrors obError = translator.translate();
        // The data map is read from the same translator instance after translate() has run on it.
        Map<String, String> data = translator.getData();
        ObErrorContext context = ObErrorContext.fromOceanBaseException(oceanBaseException).withObError(obError)
                .withData(data);
        // The cluster lookup runs only when translation produced data. A lookup failure is logged
        // at warn and the context is returned without a cluster entity, so the lookup never makes
        // diagnosis fail.
        if (!MapUtils.isEmpty(data)) {
            ConnectProperties connectProperties = oceanBaseException.getConnectProperties();
            try {
                ObClusterEntity clusterEntity = findClusterEntity(connectProperties);
                context = context.withClusterEntity(clusterEntity);
            } catch (Exception e) {
                log.warn("failed to find cluster entity, error message: {}", e.getMessage());
            }
        }
        return context;
    }

    /**
     * Walks getCause() from the outermost throwable inward and returns the first
     * OceanBaseException. For a RuntimeException wrapping OceanBaseException A, which in turn
     * wraps OceanBaseException B, the result is A.
     */
    private static Optional<OceanBaseException> findMainException(Throwable e) {
        while (e != null) {
            if (e instanceof OceanBaseException) {
                return Optional.of((OceanBaseException) e);
            }
            e = e.getCause();
        }
        return Optional.empty();
    }

    @Getter
    public static class ObExecuteDiagnosis implements ExceptionDiagnosis {

        private final OceanBaseException oceanBaseException;
        private final ObErrorContext context;

        public ObExecuteDiagnosis(OceanBaseException oceanBaseException, ObErrorContext context) {
            this.oceanBaseException = oceanBaseException;
            this.context = context;
        }

        @Override
        public String getType() {
            return "OB_EXECUTE_FAILED";
        }

        @Override
        public ErrorCode getErrorCode() {
            // The translated error doubles as the error code when there is one; with no
            // translation the generic OB_OPERATION_FAILED is used.
            ObErrors obError = context.getObError();
            if (obError != null) {
                return obError;
            }
            return ErrorCodes.OB_OPERATION_FAILED;
        }

        @Override
        public Object[] getArgs() {
            // The only message argument is the context's message.
            return new Object[] {context.getMessage()};
        }

        @Override
        public ExceptionDiagnosisMessage getDiagnosisMessage() {
            ExceptionDiagnosisMessage.ExceptionDiagnosisMessageBuilder builder = ExceptionDiagnosisMessage.builder();
            buildReason(builder);
            buildAction(builder);
            return builder.build();
        }

        /**
         * When the translated error has a reason key it is used, and its args function, if any,
         * receives the whole context. Otherwise the generic reason is used with three positional
         * arguments: tenant name, SQL, message.
         */
        private void buildReason(ExceptionDiagnosisMessage.ExceptionDiagnosisMessageBuilder builder) {
            ObErrors obError = context.getObError();
            if (obError != null && obError.getReasonKey() != null) {
                builder.reasonKey(obError.getReasonKey());
                if (obError.getReasonArgsFunction() != null) {
                    builder.reasonArgs(obError.getReasonArgsFunction().apply(context));
                }
                return;
            }
            builder.reasonKey("ocp.ops.status-analysis.exception.ob-execute-failed.common.reason")
                    .reasonArgs(new Object[] {
                            context.getConnectProperties().getTenantName(),
                            context.getSql(),
                            context.getMessage()
                    });
        }

        /**
         * Follows the same rule as buildReason, but the generic action takes no arguments.
         */
        private void buildAction(ExceptionDiagnosisMessage.ExceptionDiagnosisMessageBuilder builder) {
            ObErrors obError = context.getObError();
            if (obError != null && obError.getActionKey() != null) {
                builder.actionKey(obError.getActionKey());
                if (obError.getActionArgsFunction() != null) {
                    builder.actionArgs(obError.getActionArgsFunction().apply(context));
                }
                return;
            }
            builder.actionKey("ocp.ops.status-analysis.exception.ob-execute-failed.common.action");
        }
    }

    /**
     * This is a static method, so the DAO manager is looked up on each call. With a known
     * obClusterId the match is by name and id; otherwise it falls back to the primary cluster of
     * that name. Exceptions thrown here are caught in getContext.
     */
    private static ObClusterEntity findClusterEntity(ConnectProperties connectProperties) {
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        String clusterName = connectProperties.getClusterName();
        Long obClusterId = connectProperties.getObClusterId();
        if (obClusterId != null) {
            return clusterDaoManager.nullSafeGetByNameAndObClusterId(clusterName, obClusterId);
        }
        return clusterDaoManager.getPrimaryCluster(clusterName);
    }
}
