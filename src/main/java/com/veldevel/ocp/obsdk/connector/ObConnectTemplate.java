/*
 * Turns one ConnectProperties login into a Hikari connection pool with a Spring JdbcTemplate over
 * it. Queries, table reads, updates and the version read all pass through execute. Execute maps a
 * failure to get a connection to ConnectorInitFailedException, and an error with an SQLException
 * cause to OceanBaseException. The server version is cached per cluster in a static map that
 * invalidateObVersion clears. close shuts the pool.
 */
package com.veldevel.ocp.obsdk.connector;

import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.obsdk.exception.OceanBaseException;
import com.veldevel.ocp.obsdk.model.Table;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * Runs statements on one ob server login over JDBC (MySQL protocol) with a small connection pool.
 * SQL errors come back as {@link OceanBaseException}, failed logins as
 * {@link ConnectorInitFailedException}.
 */
@Slf4j
public class ObConnectTemplate implements AutoCloseable {

    /**
     * Static, so every connector of the same cluster shares one cached version.
     */
    private static final Map<String, String> OB_VERSIONS = new ConcurrentHashMap<>();

    @Getter
    private final ConnectProperties connectProperties;

    private final HikariDataSource dataSource;

    private final JdbcTemplate jdbcTemplate;

    ObConnectTemplate(ConnectProperties connectProperties) {
        this.connectProperties = connectProperties;
        HikariConfig config = new HikariConfig();
        // No database in the path; connectTimeout 5 s and socketTimeout 10 min, both in
        // milliseconds.
        config.setJdbcUrl(String.format("jdbc:mariadb://%s:%d/?connectTimeout=5000&socketTimeout=600000",
                connectProperties.getAddress(), connectProperties.getPort()));
        config.setUsername(connectProperties.getFullUsername());
        // A null password is sent as an empty one.
        config.setPassword(connectProperties.getPassword() == null ? "" : connectProperties.getPassword());
        config.setPoolName("ob-" + connectProperties.getClusterName() + "-" + connectProperties.getTenantName());
        // At most 4 connections, none kept idle, idle ones closed after 60 s, and a borrower waits
        // up to 10 s.
        config.setMaximumPoolSize(4);
        config.setMinimumIdle(0);
        config.setIdleTimeout(60_000);
        config.setConnectionTimeout(10_000);
        try {
            // Opens the first connection now, so a bad address or login fails here.
            this.dataSource = new HikariDataSource(config);
        } catch (RuntimeException e) {
            // Reports the deepest cause, e.g. the driver's SQLException rather than the pool's
            // wrapper.
            throw new ConnectorInitFailedException(connectProperties, rootCause(e));
        }
        this.jdbcTemplate = new JdbcTemplate(dataSource);
    }

    public void validate() {
        try (Connection connection = dataSource.getConnection()) {
            // isValid waits up to 5 seconds; try-with-resources returns the connection to the pool
            // either way.
            if (!connection.isValid(5)) {
                throw new SQLException("connection is not valid");
            }
        } catch (SQLException e) {
            throw new ConnectorInitFailedException(connectProperties, e);
        }
    }

    public <T> List<T> query(String sql, RowMapper<T> rowMapper, Object... args) {
        return execute(sql, args, () -> jdbcTemplate.query(sql, rowMapper, args));
    }

    /**
     * Reads at most maxRows rows of the result as text.
     */
    public Table queryForTable(String sql, int maxRows) {
        // There are no bind arguments here, hence null args for any error.
        return execute(sql, null, () -> jdbcTemplate.query(con -> {
            var ps = con.prepareStatement(sql);
            ps.setMaxRows(maxRows);
            return ps;
        }, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            List<List<String>> rows = new ArrayList<>();
            // setMaxRows already caps the driver, and this size check also covers maxRows 0, which
            // JDBC treats as no limit. With 0, rows stay empty while the columns are still filled.
            while (rs.next() && rows.size() < maxRows) {
                List<String> row = new ArrayList<>(columns.size());
                for (int i = 1; i <= columns.size(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
            return Table.builder().columns(columns).rows(rows).build();
        }));
    }

    public int update(String sql, Object... args) {
        return execute(sql, args, () -> jdbcTemplate.update(sql, args));
    }

    /**
     * The server version, read once per cluster and kept until invalidated.
     */
    public String getObVersion() {
        // ConcurrentHashMap rejects null keys, so without a cluster name the version is queried on
        // every call.
        if (connectProperties.getClusterName() == null) {
            return readObVersion();
        }
        // A read that throws caches nothing, so the next call retries.
        return OB_VERSIONS.computeIfAbsent(connectProperties.getClusterName(), k -> readObVersion());
    }

    private String readObVersion() {
        return execute("SELECT ob_version()", null,
                () -> jdbcTemplate.queryForObject("SELECT ob_version()", String.class));
    }

    public static void invalidateObVersion(String clusterName) {
        OB_VERSIONS.remove(clusterName);
    }

    @Override
    public void close() {
        dataSource.close();
    }

    /**
     * CannotGetJdbcConnectionException is itself a DataAccessException, so it must be caught first
     * or pool failures would become OceanBaseException.
     */
    private <T> T execute(String sql, Object[] args, Supplier<T> action) {
        try {
            return action.get();
        } catch (CannotGetJdbcConnectionException e) {
            throw new ConnectorInitFailedException(connectProperties, rootCause(e));
        } catch (DataAccessException e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof SQLException)) {
                cause = cause.getCause();
            }
            // With no SQLException in the chain, e.g. queryForObject getting zero rows, the
            // exception is rethrown unchanged.
            if (cause == null) {
                throw e;
            }
            log.info("execute sql failed, tenant={}, sql={}, error={}", connectProperties.getTenantName(), sql,
                    cause.getMessage());
            throw new OceanBaseException(connectProperties, sql, args, (SQLException) cause, null);
        }
    }

    private static Throwable rootCause(Throwable e) {
        Throwable cause = e;
        // Stops at an exception that is its own cause.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }
}
