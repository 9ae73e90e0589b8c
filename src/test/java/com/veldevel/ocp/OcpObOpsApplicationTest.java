package com.veldevel.ocp;

import static org.assertj.core.api.Assertions.assertThat;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class OcpObOpsApplicationTest {

    @Autowired
    private DataSource dataSource;

    @Test
    void contextStartsAgainstTheMetadb() throws Exception {
        try (var connection = dataSource.getConnection()) {
            assertThat(connection.getMetaData().getURL()).contains("/metadb");
        }
    }
}
