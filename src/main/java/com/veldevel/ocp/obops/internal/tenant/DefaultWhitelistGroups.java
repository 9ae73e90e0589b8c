package com.veldevel.ocp.obops.internal.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObWhitelistGroupEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObWhitelistGroupRepository;
import com.veldevel.ocp.core.property.PropertyManager;

import java.net.URI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * The two whitelist groups of every installation that ObWhitelistGroupManager reads as the default
 * whitelist, made at start when the metadb lacks them: observer-localhost (the observers' loopback
 * addresses) and ocp-server (the host of this platform's site URL).
 */
@Component
public class DefaultWhitelistGroups {

    @Autowired
    private ObWhitelistGroupRepository repository;

    @Autowired
    private PropertyManager propertyManager;

    @EventListener(ApplicationReadyEvent.class)
    public void createMissing() {
        createIfMissing("observer-localhost", "127.0.0.1,::1");
        createIfMissing("ocp-server", URI.create(propertyManager.getOcpAddress()).getHost());
    }

    private void createIfMissing(String name, String ipList) {
        if (repository.findByName(name).isEmpty()) {
            repository.save(ObWhitelistGroupEntity.builder().name(name).ipList(ipList).build());
        }
    }
}
