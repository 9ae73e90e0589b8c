/*
 * Declares the management API for arbitration services. Lifecycle calls (create, stop, start,
 * restart, upgrade, delete) answer with a TaskInstance from the task engine model. Lookups,
 * tagging and take-over answer with ArbitrationServiceInfo. The take-over pre-check takes the same
 * TakeOverArbitrationParam as takeOver and returns found details with error and warning lists.
 * Status analysis returns a Flux of server-sent events carrying String data.
 */
package com.veldevel.ocp.obops.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.tag.param.ResourceTagRequest;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationParameterInfo;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.arbitration.param.ArbitrationStatusAnalyzeParam;
import com.veldevel.ocp.obops.arbitration.param.CreateArbitrationServiceParam;
import com.veldevel.ocp.obops.arbitration.param.StartArbitrationRequest;
import com.veldevel.ocp.obops.arbitration.param.StopArbitrationRequest;
import com.veldevel.ocp.obops.arbitration.param.TakeOverArbitrationParam;
import com.veldevel.ocp.obops.arbitration.param.TakeOverArbitrationPreCheckResult;
import com.veldevel.ocp.obops.arbitration.param.UpgradeArbitrationServiceParam;
import java.util.List;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.http.codec.ServerSentEvent;
import reactor.core.publisher.Flux;

public interface ArbitrationService {

    TaskInstance createArbitrationService(CreateArbitrationServiceParam param);

    ArbitrationServiceInfo getArbitrationService(Long id);

    /**
     * Filters by host, keyword, status list and tag id list, and pages through Spring Data's
     * Pageable, so page number and size come from the caller.
     */
    Page<ArbitrationServiceInfo> listArbitrationServices(Long hostId, String keyword, List<ArbitrationServiceStatus> statusList, List<Long> tagList, Pageable pageable);

    TaskInstance stopArbitrationService(Long id, StopArbitrationRequest request);

    TaskInstance startArbitrationService(Long id, StartArbitrationRequest request);

    TaskInstance restartArbitrationService(Long id);

    TaskInstance upgradeArbitrationService(Long id, UpgradeArbitrationServiceParam param);

    TaskInstance deleteArbitrationService(Long id);

    /**
     * Looks parameters up by parameter name and version strings and returns them as
     * ArbitrationParameterInfo records.
     */
    List<ArbitrationParameterInfo> listArbitrationParameterInfos(String name, String version);

    ArbitrationServiceInfo tagResource(Long id, List<ResourceTagRequest> requests);

    TakeOverArbitrationPreCheckResult takeOverPreCheck(TakeOverArbitrationParam param);

    ArbitrationServiceInfo takeOver(TakeOverArbitrationParam param);

    /**
     * Takes only the service id and returns nothing, unlike takeOver.
     */
    void moveOut(Long arbitrationServiceId);

    Flux<ServerSentEvent<String>> analyzeArbitrationServiceStatus(Long id, ArbitrationStatusAnalyzeParam param);
}
