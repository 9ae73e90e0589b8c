/*
 * Maps the region rows found for a list of names to the Region model.
 */
package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.metadb.repo.compute.host.repository.RegionRepository;
import com.veldevel.ocp.core.model.host.Region;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RegionService {

    @Autowired
    private RegionRepository regionRepository;

    /** Regions known under the given names; unknown names are left out. */
    public List<Region> findRegionsByNames(List<String> names) {
        // A null or empty name list returns an empty list without running the query.
        if (CollectionUtils.isEmpty(names)) {
            return Collections.emptyList();
        }
        // The count and order of the result follow what findAllByNameIn returns, not the input
        // list.
        return regionRepository.findAllByNameIn(names).stream()
                .map(e -> Region.builder().id(e.getId()).name(e.getName()).description(e.getDescription()).build())
                .collect(Collectors.toList());
    }
}
