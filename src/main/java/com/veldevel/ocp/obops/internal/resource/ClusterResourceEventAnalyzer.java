/*
 * Turns a before and an after unit distribution snapshot into cluster resource events, each with a
 * timestamp and a localized description. Every event type in the enum extracts its own events from
 * one shared context that holds both snapshots. The combined list is then stamped with the after
 * snapshot's time and given descriptions built through the i18n service.
 */
package com.veldevel.ocp.obops.internal.resource;

import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.obops.cluster.model.ClusterResourceEvent;
import com.veldevel.ocp.obops.cluster.model.ClusterResourceEventContext;
import com.veldevel.ocp.obops.cluster.model.ClusterResourceEventType;
import com.veldevel.ocp.obops.cluster.model.UnitDistributeSnapshot;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ClusterResourceEventAnalyzer {

    @Autowired
    private I18nService i18nService;

    /**
     * Both snapshots must be non-null; otherwise Validate throws a NullPointerException carrying
     * the given message.
     */
    List<ClusterResourceEvent> analyze(UnitDistributeSnapshot before, UnitDistributeSnapshot after) {
        Validate.notNull(before, "parameter before require not null");
        Validate.notNull(after, "parameter after require not null");
        List<ClusterResourceEvent> results = new ArrayList<>();
        ClusterResourceEventContext context = new ClusterResourceEventContext(before, after);

        // The result order follows the enum's declaration order, with each type's events kept
        // together.
        Arrays.stream(ClusterResourceEventType.values()).forEach(eventType -> {
            results.addAll(eventType.extractEvents(context));
        });

        // All events get the same time, taken from the after snapshot.
        OffsetDateTime eventTime = after.getDateTime();
        results.forEach(event -> {
            event.setTimestamp(eventTime);
            i18nEventDescription(event);
        });

        return results;
    }

    private void i18nEventDescription(ClusterResourceEvent event) {
        // The text has the form "<localized title> <target>, <localized behavior> <resource
        // description>", so the event type supplies both message keys.
        String desc = i18nService.i18n(event.getEventType().getEventTitleKey()) + " "
                + event.getEventTarget() + ", " + i18nService.i18n(event.getEventType().getBehaviorType().getBehaviorKey()) + " "
                + event.getResourceDescription();
        event.setDescription(desc);
    }
}
