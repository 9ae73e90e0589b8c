/*
 * Contract for managing arbitration service groups: create, modify, fetch, list a page of them,
 * delete, and upgrade. Every method that is not void returns the group, a page of groups, or, for
 * upgrade, a TaskInstance.
 */
package com.veldevel.ocp.obops.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceGroup;
import com.veldevel.ocp.obops.arbitration.param.CreateArbitrationServiceGroupParam;
import com.veldevel.ocp.obops.arbitration.param.ModifyArbitrationServiceGroupParam;
import com.veldevel.ocp.obops.arbitration.param.UpgradeArbitrationServiceGroupParam;
import java.util.List;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface ArbitrationGroupService {

    ArbitrationServiceGroup createArbitrationServiceGroup(CreateArbitrationServiceGroupParam param);

    ArbitrationServiceGroup modifyArbitrationServiceGroup(Long id, ModifyArbitrationServiceGroupParam param);

    ArbitrationServiceGroup getArbitrationServiceGroup(Long id);

    /**
     * Filters by a keyword and a list of statuses, paged by the given Pageable.
     */
    Page<ArbitrationServiceGroup> listArbitrationServiceGroups(String keyword, List<ArbitrationServiceStatus> status, Pageable pageable);

    void deleteArbitrationServiceGroup(Long id);

    /**
     * Returns a TaskInstance for the upgrade rather than the modified group.
     */
    TaskInstance upgradeArbitrationServiceGroup(Long id, UpgradeArbitrationServiceGroupParam param);
}
