/*
 * Reads the cluster's parameters as the system user and writes them as the logged-in user.
 * listParameters groups the server rows by name and reduces each group to one entry, and
 * listObClusterParameters filters that result by scope. Each write saves a change record with the
 * old value, the new value and the current user name, and deleteParameterChangeRecord removes
 * every such record of a cluster.
 */
package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterParameterChangeEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterParameterChangeRepository;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameter;
import com.veldevel.ocp.obops.parameter.model.cluster.ClusterParameterValue;
import com.veldevel.ocp.obops.parameter.param.SetClusterParameterParam;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** The parameters of a cluster as the servers report them, and changes made to them. */
@Slf4j
@Service
public class ClusterParameterService {

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    private UserObOperatorFactory userObOperatorFactory;
    @Autowired
    private ObClusterParameterChangeRepository parameterChangeRepository;
    @Autowired
    private AuthenticationFacade authenticationFacade;

    /** Every parameter of the cluster, one entry per name with the distinct values over the servers. */
    public List<ClusterParameter> listParameters(Long clusterId) {
        // A LinkedHashMap keeps the names in the order they first appear in the server listing.
        Map<String, List<ObParameter>> byName = systemObOperatorFactory.createParameterOperator(clusterId)
                .listClusterParameters().stream()
                .collect(Collectors.groupingBy(ObParameter::getName, LinkedHashMap::new, Collectors.toList()));
        List<ClusterParameter> result = new ArrayList<>();
        byName.forEach((name, rows) -> {
            // Scope, section, description and edit level are taken from the first row only; rows
            // from other servers add only their values.
            ObParameter first = rows.get(0);
            ClusterParameter parameter = new ClusterParameter();
            parameter.setName(name);
            parameter.setScope(first.getScope());
            parameter.setSection(first.getSection());
            parameter.setDescription(first.getInfo());
            // The edit level is compared ignoring case: READONLY sets readonly, STATIC_EFFECTIVE
            // sets needReboot, and any other level, null included, leaves both false.
            parameter.setReadonly(StringUtils.equalsIgnoreCase("READONLY", first.getEditLevel()));
            parameter.setNeedReboot(StringUtils.equalsIgnoreCase("STATIC_EFFECTIVE", first.getEditLevel()));
            // Example: server values 1G, 2G, 1G and null give the set {1G, 2G} in first-seen
            // order, with null dropped.
            parameter.setCurrentValue(new ClusterParameterValue(rows.stream().map(ObParameter::getValue)
                    .filter(Objects::nonNull).collect(Collectors.toCollection(LinkedHashSet::new))));
            result.add(parameter);
        });
        return result;
    }

    /** The cluster-scope parameters (those not set per tenant). */
    public List<ClusterParameter> listObClusterParameters(Long clusterId) {
        // A parameter with no scope is kept, so it counts as cluster scope.
        return listParameters(clusterId).stream()
                .filter(p -> p.getScope() == null || ClusterParameter.SCOPE_CLUSTER.equalsIgnoreCase(p.getScope()))
                .collect(Collectors.toList());
    }

    /** Sets each parameter cluster-wide as the logged-in user, recording the change. */
    public void batchUpdateParameters(Long clusterId, List<SetClusterParameterParam> parameters) {
        // The user operator makes the writes run as the logged-in user, while reads in this class
        // use the system operator.
        ParameterOperator operator = userObOperatorFactory.createParameterOperator(clusterId);
        for (SetClusterParameterParam parameter : parameters) {
            // The old value is read before the write. Distinct server values are joined with
            // commas, so servers holding 1G and 2G give "1G,2G", and a parameter with no rows
            // gives an empty string.
            String oldValue = operator.getClusterParameter(parameter.getName()).stream().map(ObParameter::getValue)
                    .distinct().collect(Collectors.joining(","));
            operator.setClusterParameter(parameter.getName(), parameter.getValue());
            // The record is saved only after the set succeeds. If a set throws, the loop stops,
            // and the parameters before it stay changed and recorded.
            parameterChangeRepository.save(ObClusterParameterChangeEntity.builder().clusterId(clusterId)
                    .name(parameter.getName()).oldValue(oldValue).newValue(parameter.getValue())
                    .creator(authenticationFacade.currentUserName()).build());
            log.info("cluster parameter changed, clusterId={}, name={}, from {} to {}", clusterId,
                    parameter.getName(), oldValue, parameter.getValue());
        }
    }

    /**
     * Removes the whole change history of the cluster, not only one parameter's records.
     */
    public void deleteParameterChangeRecord(Long clusterId) {
        parameterChangeRepository.deleteAllByClusterId(clusterId);
    }
}
