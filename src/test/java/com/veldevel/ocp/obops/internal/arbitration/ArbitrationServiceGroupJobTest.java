/*
 * Integration tests of arbitration service groups, covering create, modify and delete, the error
 * codes for bad input, listing and reading by readable members, and a group-wide upgrade. Each
 * test builds fresh RUNNING services with the inherited newService and unique names, so tests do
 * not clash. The create and upgrade helpers assemble request parameters from member entities.
 * groupOf and priority re-read a service from the DAO, because the entities held by a test are
 * snapshots taken before the group calls.
 */
package com.veldevel.ocp.obops.internal.arbitration;

import static org.assertj.core.api.Assertions.assertThat;

import com.veldevel.ocp.core.constant.iam.ResourceType;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.constant.ob.arbitration.AutoReplaceStrategyType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupRepository;
import com.veldevel.ocp.core.security.organization.OrganizationResourceManager;
import com.veldevel.ocp.obops.arbitration.ArbitrationGroupService;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceGroup;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.arbitration.model.AutoReplaceStrategy;
import com.veldevel.ocp.obops.arbitration.param.ArbitrationMonitorPortParam;
import com.veldevel.ocp.obops.arbitration.param.CreateArbitrationServiceGroupParam;
import com.veldevel.ocp.obops.arbitration.param.ModifyArbitrationServiceGroupParam;
import com.veldevel.ocp.obops.arbitration.param.StopArbitrationRequest;
import com.veldevel.ocp.obops.arbitration.param.UpgradeArbitrationServiceGroupParam;
import com.veldevel.ocp.obops.arbitration.param.UpgradeArbitrationServiceParam;
import com.veldevel.ocp.service.util.AuthUtils;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

class ArbitrationServiceGroupJobTest extends ArbitrationJobTestSupport {

    /**
     * The DEFAULT strategy with 300 and no third value is accepted; refusesBadGroups shows 4000 is
     * refused for DEFAULT.
     */
    private static final AutoReplaceStrategy DEFAULT_STRATEGY =
            new AutoReplaceStrategy(AutoReplaceStrategyType.DEFAULT, 300, null);

    @Autowired
    private ArbitrationGroupService groupService;
    @Autowired
    private ArbitrationServiceGroupRepository groupRepository;
    @Autowired
    private OrganizationResourceManager organizationResourceManager;

    /** J13: members take the group and their priority by position; modify re-ranks and detaches; delete frees. */
    @Test
    void createsModifiesAndDeletesGroup() {
        ArbitrationServiceEntity s1 = newService(OB_VERSION);
        ArbitrationServiceEntity s2 = newService(OB_VERSION);
        String name = uniqueName("g");

        // Members are passed as s2 then s1; this order sets their positions and priorities.
        ArbitrationServiceGroup group = groupService.createArbitrationServiceGroup(create(name, DEFAULT_STRATEGY, s2, s1));

        assertThat(group.getArbitrationServices()).extracting(ArbitrationServiceInfo::getId)
                .containsExactly(s2.getId(), s1.getId());
        // The group records the version of its members.
        assertThat(groupOf(s1).getVersion()).isEqualTo(s1.getVersion());
        // Priority follows list position: s2, listed first, gets 1 and s1 gets 2.
        assertThat(Stream.of(s2, s1).map(this::priority)).containsExactly(1, 2);

        // UNIT_COUNT here carries a third value, 2; the UNIT_PERCENTAGE case without one is
        // refused in refusesBadGroups.
        AutoReplaceStrategy unitCount = new AutoReplaceStrategy(AutoReplaceStrategyType.UNIT_COUNT, 60, 2);
        // The modify call renames the group, keeps only s1, turns auto replace off and switches
        // the strategy in one call.
        ArbitrationServiceGroup modified = groupService.modifyArbitrationServiceGroup(group.getId(),
                ModifyArbitrationServiceGroupParam.builder().name(name + "_x").arbitrationServiceIdList(List.of(s1.getId()))
                        .autoReplace(false).autoReplaceStrategy(unitCount).build());

        assertThat(modified.getName()).isEqualTo(name + "_x");
        ArbitrationServiceGroupEntity stored = groupOf(s1);
        assertThat(stored.getAutoReplaceEnabled()).isFalse();
        // The stored strategy must convert back through fromDto to an equal object.
        assertThat(AutoReplaceStrategy.fromDto(stored.getAutoReplaceStrategy())).isEqualTo(unitCount);
        // s1 moves from priority 2 to 1 as the only member, while the dropped s2 loses both its
        // group and its priority.
        assertThat(priority(s1)).isEqualTo(1);
        assertThat(groupOf(s2)).isNull();
        assertThat(priority(s2)).isNull();

        // Deleting the group removes its row and clears the group link on its former member.
        groupService.deleteArbitrationServiceGroup(group.getId());
        assertThat(groupRepository.findById(group.getId())).isEmpty();
        assertThat(groupOf(s1)).isNull();
    }

    /** J13 refused: a name taken, bad strategies, no such services, a member not running or in another group. */
    @Test
    void refusesBadGroups() {
        ArbitrationServiceEntity s1 = newService(OB_VERSION);
        ArbitrationServiceEntity s2 = newService(OB_VERSION);
        // s1 now belongs to the group "taken"; the checks below must leave it unchanged.
        ArbitrationServiceGroup taken = groupService.createArbitrationServiceGroup(create(uniqueName("g"), DEFAULT_STRATEGY, s1));

        assertCode(() -> groupService.createArbitrationServiceGroup(create(taken.getName(), DEFAULT_STRATEGY, s2)),
                ErrorCodes.ARBITRATION_SERVICE_GROUP_ALREADY_EXISTS);
        // The same DEFAULT type that accepts 300 is refused with 4000.
        assertCode(() -> groupService.createArbitrationServiceGroup(create(uniqueName("g"),
                new AutoReplaceStrategy(AutoReplaceStrategyType.DEFAULT, 4000, null), s2)),
                ErrorCodes.ARBITRATION_SERVICE_GROUP_REPLACE_STRATEGY_PARAM_IS_INVALID);
        // UNIT_PERCENTAGE without its third value is refused.
        assertCode(() -> groupService.createArbitrationServiceGroup(create(uniqueName("g"),
                new AutoReplaceStrategy(AutoReplaceStrategyType.UNIT_PERCENTAGE, 60, null), s2)),
                ErrorCodes.ARBITRATION_SERVICE_GROUP_REPLACE_STRATEGY_PARAM_IS_INVALID);
        // An id that matches no service is reported with the version-mismatch code, not as not
        // found.
        CreateArbitrationServiceGroupParam unknown = create(uniqueName("g"), DEFAULT_STRATEGY);
        unknown.setArbitrationServiceIdList(List.of(-1L));
        assertCode(() -> groupService.createArbitrationServiceGroup(unknown),
                ErrorCodes.ARBITRATION_SERVICE_GROUP_VERSION_NEED_SAME);
        // An empty member list on modify is refused.
        assertCode(() -> groupService.modifyArbitrationServiceGroup(taken.getId(),
                ModifyArbitrationServiceGroupParam.builder().arbitrationServiceIdList(List.of()).build()),
                ErrorCodes.ARBITRATION_SERVICE_GROUP_IS_NULL);
        // s2 joins a second group, so adding it to "taken" below is refused as belonging to
        // another group.
        groupService.createArbitrationServiceGroup(create(uniqueName("g"), DEFAULT_STRATEGY, s2));
        assertCode(() -> groupService.modifyArbitrationServiceGroup(taken.getId(), ModifyArbitrationServiceGroupParam
                .builder().arbitrationServiceIdList(List.of(s1.getId(), s2.getId())).build()),
                ErrorCodes.ARBITRATION_SERVICE_GROUP_NOT_ALLOW_ADD_ARBITRATION_FOR_OTHER_GROUP);
        // s2 is now both stopped and in another group; the code reported is the not-running one.
        awaitSuccess(arbitrationService.stopArbitrationService(s2.getId(), new StopArbitrationRequest()));
        assertCode(() -> groupService.createArbitrationServiceGroup(create(uniqueName("g"), DEFAULT_STRATEGY, s2)),
                ErrorCodes.ARBITRATION_SERVICE_GROUP_STATUS_IS_NOT_RUNNING);
        // The refused calls left s1's priority in "taken" at 1.
        assertThat(priority(s1)).isEqualTo(1);
    }

    /**
     * J14: a user who can read only some members lists their groups with those members alone, gets a group
     * with one readable member whole, and is denied a group with none.
     */
    @Test
    void listsAndGetsGroupsByReadableMembers() {
        ArbitrationServiceEntity readable = newService(OB_VERSION);
        ArbitrationServiceEntity hidden = newService(OB_VERSION);
        ArbitrationServiceEntity hidden2 = newService(OB_VERSION);
        String prefix = uniqueName("g");
        ArbitrationServiceGroup g1 = groupService.createArbitrationServiceGroup(
                create(prefix + "_1", DEFAULT_STRATEGY, readable, hidden));
        ArbitrationServiceGroup g2 = groupService.createArbitrationServiceGroup(create(prefix + "_2", DEFAULT_STRATEGY, hidden2));
        Stream.of(hidden, hidden2).forEach(s -> organizationResourceManager.deleteResourceForCurrentOrganization(
                ResourceType.ARBITRATION, s.getId()));
        assertThat(groupService.getArbitrationServiceGroup(g2.getId()).getArbitrationServices())
                .extracting(ArbitrationServiceInfo::getId).containsExactly(hidden2.getId());

        // The finally block resets the user to null, so a failed assertion does not leave later
        // tests running as the viewer.
        AuthUtils.asUser("job_test_viewer");
        try {
            // The prefix filter limits the list to this test's groups. g2 is left out because none
            // of its members is readable, and g1 shows only its readable member.
            assertThat(groupService.listArbitrationServiceGroups(prefix, null, PageRequest.of(0, 10)))
                    .singleElement().satisfies(g -> {
                        assertThat(g.getId()).isEqualTo(g1.getId());
                        assertThat(g.getArbitrationServices()).extracting(ArbitrationServiceInfo::getId)
                                .containsExactly(readable.getId());
                    });
            // A single get of a group with at least one readable member returns every member,
            // hidden ones included, in priority order.
            assertThat(groupService.getArbitrationServiceGroup(g1.getId()).getArbitrationServices())
                    .extracting(ArbitrationServiceInfo::getId).containsExactly(readable.getId(), hidden.getId());
            assertCode(() -> groupService.getArbitrationServiceGroup(g2.getId()), ErrorCodes.COMMON_PERMISSION_DENIED);
        } finally {
            AuthUtils.asUser(null);
        }
    }

    /**
     * J15: all members upgraded in one task with their new monitor ports; refused for a port of a service
     * outside the group or a package never uploaded. A member alone can't be upgraded (J6).
     */
    @Test
    void upgradesGroup() {
        ArbitrationServiceEntity s1 = newService(OB_VERSION);
        ArbitrationServiceEntity s2 = newService(OB_VERSION);
        Long groupId = groupService.createArbitrationServiceGroup(create(uniqueName("g"), DEFAULT_STRATEGY, s1, s2)).getId();
        // The refusal check below takes the rpm name, while the group upgrade takes fullVersion,
        // which is the version with the build number appended.
        String rpm = obPackage("4.3.5.0");
        String fullVersion = "4.3.5.0-" + BUILD_NUMBER;
        // A service that belongs to a group cannot be upgraded on its own.
        assertCode(() -> arbitrationService.upgradeArbitrationService(s1.getId(),
                UpgradeArbitrationServiceParam.builder().rpmName(rpm).monitorPort(ARB_PORT + 1).build()),
                ErrorCodes.ARBITRATION_SERVICE_IN_GROUP_UPGRADE_NOT_ALLOWED);
        // A monitor port given for id -1, which is not a member, is refused as an illegal
        // argument.
        assertCode(() -> groupService.upgradeArbitrationServiceGroup(groupId, upgrade(fullVersion, s1.getId(), -1L)),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT);
        assertCode(() -> groupService.upgradeArbitrationServiceGroup(groupId, upgrade("4.3.5.0-1", s1.getId(), s2.getId())),
                ErrorCodes.FILE_META_NOT_FOUND);

        // One task upgrades both members.
        awaitSuccess(groupService.upgradeArbitrationServiceGroup(groupId, upgrade(fullVersion, s1.getId(), s2.getId())));

        for (ArbitrationServiceEntity s : List.of(s1, s2)) {
            ArbitrationServiceEntity upgraded = arbitrationDaoManager.nullSafeGet(s.getId());
            assertThat(upgraded.getStatus()).isEqualTo(ArbitrationServiceStatus.RUNNING);
            assertThat(upgraded.getVersion()).isEqualTo(fullVersion);
            assertThat(upgraded.getMonitorPort()).isEqualTo(ARB_PORT + 1);
            // Each host ends with a single observer process listening on ARB_PORT and ARB_PORT +
            // 1.
            assertThat(processes(s.getHost().getId(), "observer")).singleElement()
                    .satisfies(p -> assertThat(p.getPorts()).containsExactlyInAnyOrder(ARB_PORT, ARB_PORT + 1));
        }
        // The group's version follows its upgraded members.
        assertThat(groupOf(s1).getVersion()).isEqualTo(fullVersion);
    }

    /**
     * Auto replace is always on in this helper, and member ids keep their argument order, which
     * sets priority.
     */
    private static CreateArbitrationServiceGroupParam create(String name, AutoReplaceStrategy strategy,
            ArbitrationServiceEntity... members) {
        return CreateArbitrationServiceGroupParam.builder().name(name).autoReplace(true).autoReplaceStrategy(strategy)
                .arbitrationServiceIdList(Stream.of(members).map(ArbitrationServiceEntity::getId).toList()).build();
    }

    /**
     * Every listed id gets monitor port ARB_PORT + 1, which is 2913.
     */
    private static UpgradeArbitrationServiceGroupParam upgrade(String fullVersion, Long... ids) {
        return UpgradeArbitrationServiceGroupParam.builder().fullVersion(fullVersion).operatingSystem(OS)
                .monitorPortConfigs(Stream.of(ids).map(id -> new ArbitrationMonitorPortParam(id, ARB_PORT + 1)).toList())
                .build();
    }

    private ArbitrationServiceGroupEntity groupOf(ArbitrationServiceEntity service) {
        return arbitrationDaoManager.nullSafeGet(service.getId()).getArbitrationServiceGroup();
    }

    private Integer priority(ArbitrationServiceEntity service) {
        return arbitrationDaoManager.nullSafeGet(service.getId()).getPriority();
    }
}
