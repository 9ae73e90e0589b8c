/*
 * Records status transitions of arbitration services and answers status analysis requests for
 * them, both through AbstractStatusAnalyzeService under the ARBITRATION_SERVICE object type.
 * Transition events are turned into saved records that may carry an exception and an observation;
 * analysis looks up a service by id and current status name.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.operation.OpsObjectType;
import com.veldevel.ocp.core.operation.status.AbstractStatusAnalyzeService;
import com.veldevel.ocp.core.operation.status.ExceptionDiagnoser;
import com.veldevel.ocp.core.operation.status.StatusTransitionService;
import com.veldevel.ocp.core.operation.status.model.StatusAnalysis;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ArbitrationServiceStatusAnalyzeService extends AbstractStatusAnalyzeService {

    @Autowired
    public ArbitrationServiceStatusAnalyzeService(
        StatusTransitionService statusTransitionService, I18nService i18nService) {
        super(statusTransitionService, i18nService);
    }

    @Override
    protected List<ExceptionDiagnoser> getDiagnoserList() {
        return Collections.emptyList();
    }

    @EventListener
    public void handleArbitrationServiceStatusTransition(ArbitrationServiceStatusTransitionEvent event) {
        StatusTransitionRecorder recorder = new StatusTransitionRecorder(this)
            .object(OpsObjectType.ARBITRATION_SERVICE, event.getArbitrationServiceId())
            .status(event.getFromStatus().toString(), event.getToStatus().toString());
        if (event.getException() != null) {
            recorder.exception(event.getException());
        }
        if (event.getObservation() != null) {
            recorder.observation(event.getObservation());
        }
        recorder.save();
    }

    public Optional<StatusAnalysis> analyzeStatus(ArbitrationServiceInfo arbitrationService) {
        return analyzeObjectStatus(
            OpsObjectType.ARBITRATION_SERVICE,
            arbitrationService.getId(),
            arbitrationService.getStatus().toString());
    }

    /**
     * Same key as the other overload, so passing an id and status gives the same analysis as
     * passing a service info holding them.
     */
    public Optional<StatusAnalysis> analyzeStatus(Long arbitrationServiceId, ArbitrationServiceStatus status) {
        return analyzeObjectStatus(
            OpsObjectType.ARBITRATION_SERVICE,
            arbitrationServiceId,
            status.toString());
    }
}
