/*
 * Writes status transition records for operated objects and later turns the latest record into a
 * localized explanation. A subclass supplies the exception diagnosers. StatusTransitionRecorder
 * collects the object, statuses, exception and observation; on save it picks the cause, writes the
 * reason and action arguments and the content as JSON, and hands the entity to
 * StatusTransitionService. analyzeObjectStatus reads back the latest transition into a status and
 * localizes the stored keys with the parsed arguments through I18nService. The JSON helpers never
 * throw and fall back on bad input.
 */
package com.veldevel.ocp.core.operation.status;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.metadb.repo.operation.StatusTransitionEntity;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnosis.ExceptionDiagnosisMessage;
import com.veldevel.ocp.core.operation.status.Observation.ObservationAnalysis;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Records status transitions of operated objects with their cause, and explains the current status
 * of an object from the latest transition into it. A cause is, in this order: an exception a
 * diagnoser recognises, an observation, the plain exception message.
 */
@Slf4j
public abstract class AbstractStatusAnalyzeService {

    /**
     * Shared mapper; findAndRegisterModules registers every Jackson module the service loader
     * finds on the classpath, so the types those modules support can be written and read.
     */
    private static final ObjectMapper MAPPER = JacksonFactory.jsonMapper().findAndRegisterModules();

    private final StatusTransitionService statusTransitionService;
    private final I18nService i18nService;

    protected AbstractStatusAnalyzeService(StatusTransitionService statusTransitionService,
            I18nService i18nService) {
        this.statusTransitionService = statusTransitionService;
        this.i18nService = i18nService;
    }

    /**
     * Order matters, because diagnose returns the first hit: more specific diagnosers belong
     * before general ones.
     */
    protected abstract List<ExceptionDiagnoser> getDiagnoserList();

    /**
     * Empty when the object never changed into this status or no cause was recorded for it.
     */
    public Optional<StatusAnalysis> analyzeObjectStatus(OpsObjectType objectType, Long objectId, String status) {
        // A transition with no diagnosis type counts as having no cause and gives empty. The
        // reason is the localized reason key when one was stored, otherwise the raw root cause
        // message. The action is null when no action key was stored. The content is the stored
        // JSON parsed back, or the raw string when it does not parse.
        return statusTransitionService.findLatestTransition(objectType, objectId, status)
                .filter(t -> t.getDiagnosisType() != null)
                .map(t -> StatusAnalysis.builder()
                        .diagnosisType(t.getDiagnosisType())
                        .reason(t.getReasonKey() != null ? localize(t.getReasonKey(), t.getReasonArgs())
                                : t.getExceptionMessage())
                        .action(localize(t.getActionKey(), t.getActionArgs()))
                        .diagnosisContent(readJson(t.getDiagnosisContent()))
                        .build());
    }

    /**
     * A null key gives null without calling I18nService. Arguments that are missing or not a JSON
     * array become an empty array.
     */
    private String localize(String key, String argsJson) {
        return key == null ? null : i18nService.i18n(key, readArgs(argsJson));
    }

    /**
     * The first diagnosis of a diagnoser whose exception class is in the cause chain.
     */
    protected Optional<? extends ExceptionDiagnosis> diagnose(Throwable exception) {
        // Diagnosers are tried in list order.
        for (ExceptionDiagnoser diagnoser : getDiagnoserList()) {
            // indexOfType also matches subclasses and gives -1 when no throwable in the cause
            // chain fits, so that diagnoser is skipped without being asked.
            if (ExceptionUtils.indexOfType(exception, diagnoser.getMainExceptionClass()) < 0) {
                continue;
            }
            // A diagnoser can still decline by giving empty, and the search then moves on to the
            // next one.
            Optional<? extends ExceptionDiagnosis> diagnosis = diagnoser.diagnose(exception);
            if (diagnosis.isPresent()) {
                return diagnosis;
            }
        }
        return Optional.empty();
    }

    /**
     * Null stays null, so the column stays empty.
     */
    private static String writeJson(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            // When Jackson cannot write the value, its toString is written as a JSON text node
            // instead, quoted and escaped (abc becomes "abc"), so the stored text is still valid
            // JSON.
            return MAPPER.valueToTree(String.valueOf(value)).toString();
        }
    }

    /**
     * The inverse of writeJson: it gives maps, lists, numbers or strings, and text that is not
     * JSON comes back unchanged as a String.
     */
    private static Object readJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, Object.class);
        } catch (Exception e) {
            return json;
        }
    }

    /**
     * Arguments are stored as a JSON array. Null, unparsable text or JSON that is not an array
     * give no arguments instead of failing the explanation.
     */
    private static Object[] readArgs(String json) {
        if (json == null) {
            return new Object[0];
        }
        try {
            return MAPPER.readValue(json, new TypeReference<List<Object>>() {}).toArray();
        } catch (Exception e) {
            return new Object[0];
        }
    }

    /**
     * Builds and saves one transition record: {@code new StatusTransitionRecorder(this).object(type,
     * id).status(from, to).exception(e).observation(o).save()}.
     */
    public static class StatusTransitionRecorder {

        /**
         * The fields below stay null until set, and any of them may be left unset; a transition
         * with neither an exception nor an observation is saved with no diagnosis.
         */
        private final AbstractStatusAnalyzeService service;
        private OpsObjectType objectType;
        private Long objectId;
        private String fromStatus;
        private String toStatus;
        private Exception exception;
        private Observation observation;

        public StatusTransitionRecorder(AbstractStatusAnalyzeService service) {
            this.service = service;
        }

        public StatusTransitionRecorder object(OpsObjectType objectType, Long objectId) {
            this.objectType = objectType;
            this.objectId = objectId;
            return this;
        }

        public StatusTransitionRecorder status(String fromStatus, String toStatus) {
            this.fromStatus = fromStatus;
            this.toStatus = toStatus;
            return this;
        }

        /**
         * Each setter replaces the earlier value and returns this for chaining, so calling
         * exception twice keeps only the last exception.
         */
        public StatusTransitionRecorder exception(Exception exception) {
            this.exception = exception;
            return this;
        }

        public StatusTransitionRecorder observation(Observation observation) {
            this.observation = observation;
            return this;
        }

        /**
         * A failure to record is logged only, so it never breaks the work that changed the status.
         */
        public void save() {
            // build runs inside the try too, so a diagnoser or observation that throws also ends
            // only in a warning.
            try {
                service.statusTransitionService.save(build());
            } catch (Exception e) {
                // Only the message is logged, not the stack trace.
                log.warn("failed to record status transition of {} {}: {} -> {}, reason: {}", objectType, objectId,
                        fromStatus, toStatus, e.getMessage());
            }
        }

        /**
         * Cause priority: a recognised exception diagnosis wins over an observation, which wins
         * over the bare exception. Each branch sets diagnosisType, without which
         * analyzeObjectStatus returns nothing.
         */
        private StatusTransitionEntity build() {
            StatusTransitionEntity entity = new StatusTransitionEntity();
            entity.setObjectType(objectType);
            entity.setObjectId(objectId);
            entity.setFromStatus(fromStatus);
            entity.setToStatus(toStatus);
            if (exception != null) {
                // Stores the innermost cause's short class name and message, such as "IOException:
                // message", not the wrapper's.
                entity.setExceptionMessage(ExceptionUtils.getRootCauseMessage(exception));
            }
            // Diagnosers are asked only when there is an exception.
            Optional<? extends ExceptionDiagnosis> diagnosis =
                    exception == null ? Optional.empty() : service.diagnose(exception);
            if (diagnosis.isPresent()) {
                ExceptionDiagnosis d = diagnosis.get();
                ExceptionDiagnosisMessage message = d.getDiagnosisMessage();
                entity.setDiagnosisType(d.getType());
                entity.setReasonKey(message.getReasonKey());
                entity.setReasonArgs(writeJson(message.getReasonArgs()));
                entity.setActionKey(message.getActionKey());
                entity.setActionArgs(writeJson(message.getActionArgs()));
                // Insertion order is kept, so the stored JSON lists errorCode, errorMessage and
                // exceptionMessage in that order.
                Map<String, Object> content = new LinkedHashMap<>();
                // Without an error code, the content holds only the exception message and the
                // errorCode column stays unset.
                if (d.getErrorCode() != null) {
                    entity.setErrorCode(d.getErrorCode().getCode());
                    content.put("errorCode", d.getErrorCode().getCode());
                    content.put("errorMessage",
                            service.i18nService.getLocalizedMessage(d.getErrorCode(), d.getArgs()));
                }
                // Read back from the entity, so it is the root cause message set above.
                content.put("exceptionMessage", entity.getExceptionMessage());
                entity.setDiagnosisContent(writeJson(content));
            } else if (observation != null) {
                // An observation is analysed only when no diagnoser recognised an exception, so it
                // never overrides a diagnosis.
                ObservationAnalysis analysis = observation.analyze();
                entity.setDiagnosisType(observation.getType());
                entity.setReasonKey(analysis.getReasonKey());
                entity.setReasonArgs(writeJson(analysis.getReasonArgs()));
                entity.setActionKey(analysis.getActionKey());
                entity.setActionArgs(writeJson(analysis.getActionArgs()));
                entity.setDiagnosisContent(writeJson(observation.getContent()));
            } else if (exception != null) {
                // Fallback: the exception's simple class name becomes the type, with no reason or
                // action keys, so analyzeObjectStatus shows the raw root cause message as the
                // reason.
                entity.setDiagnosisType(exception.getClass().getSimpleName());
                // defaultString turns a null message into empty text, because Map.of rejects null
                // values.
                entity.setDiagnosisContent(writeJson(Map.of("exceptionMessage",
                        StringUtils.defaultString(entity.getExceptionMessage()))));
            }
            return entity;
        }
    }
}
