/*
 * Boots the full Spring Boot context and checks two things: the data source points at the metadb,
 * and every component class found by scanning the obops.internal package has at least one bean of
 * its type.
 */
package com.veldevel.ocp;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.util.ClassUtils;

@SpringBootTest
class OcpObOpsApplicationTest {

    @Autowired
    private DataSource dataSource;
    @Autowired
    private ApplicationContext context;

    @Test
    void contextStartsAgainstTheMetadb() throws Exception {
        try (var connection = dataSource.getConnection()) {
            // The JDBC URL must contain "/metadb".
            assertThat(connection.getMetaData().getURL()).contains("/metadb");
        }
    }

    @Test
    void everyComponentOfTheServiceLayerIsABean() {
        // true turns on the default filters, so classes annotated with @Component or its
        // stereotypes are candidates.
        var scanner = new ClassPathScanningCandidateComponentProvider(true);
        // The class names are resolved with the default class loader, because null is passed.
        List<String> missing = scanner.findCandidateComponents("com.veldevel.ocp.obops.internal").stream()
                .map(bean -> ClassUtils.resolveClassName(bean.getBeanClassName(), null))
                .filter(type -> context.getBeanNamesForType(type).length == 0)
                .map(Class::getName)
                .collect(Collectors.toList());
        // The package is scanned again to require more than 50 candidates, so a missing or moved
        // package cannot pass with an empty missing list.
        assertThat(scanner.findCandidateComponents("com.veldevel.ocp.obops.internal")).hasSizeGreaterThan(50);
        // The failure lists the name of each class that has no bean.
        assertThat(missing).isEmpty();
    }
}
