// Stand-in for the managed ob cluster: the objects of one tenant of an in-memory cluster: users,
// databases, tablespaces, the keystore and its master key, spatial reference systems, and the
// resource manager's consumer groups, plans and directives.
package com.veldevel.ocp.stub.ob;

import com.veldevel.ocp.obsdk.accessor.ObjectAccessor;
import com.veldevel.ocp.obsdk.accessor.ResourceAccessor;
import com.veldevel.ocp.obsdk.accessor.UserAccessor;
import com.veldevel.ocp.obsdk.accessor.database.model.ObEncryptedTable;
import com.veldevel.ocp.obsdk.accessor.database.model.ObKeystore;
import com.veldevel.ocp.obsdk.accessor.database.model.ObTablespace;
import com.veldevel.ocp.obsdk.accessor.user.model.ObUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class StubObjectAccessor extends StubTenantAccess implements ObjectAccessor, UserAccessor, ResourceAccessor {

    StubObjectAccessor(StubObCluster c, String tenantName) {
        super(c, tenantName);
    }

    // ---- users

    @Override
    public Optional<ObUser> getUser(String username) {
        return read(t -> Optional.ofNullable(t.findUser(username, 0)).map(u -> ObUser.builder().userName(username)
                .host("%").locked(u.locked).privileges(String.join(",", u.privileges)).build()));
    }

    @Override
    public void createOrReplaceUser(String username, String password) {
        write(t -> {
            primaryOnly(t);
            StubObTenant.User u = t.users.computeIfAbsent(username, k -> new StubObTenant.User(password));
            u.password = password;
            if ("ORACLE".equals(t.mode)) {
                t.databases.add(username);
            }
        });
    }

    @Override
    public void grantSystemViewRead(String username) {
        write(t -> {
            primaryOnly(t);
            StubObTenant.User u = t.users.get(username);
            if (u == null) {
                throw StubObCluster.error(1133, "Can't find any matching row in the user table for '%s'", username);
            }
            u.privileges.add("SELECT ON oceanbase.*");
        });
    }

    // ---- databases, tablespaces, keystore

    @Override
    public List<String> listDatabases() {
        return read(t -> new ArrayList<>(t.databases));
    }

    /** An encrypted tablespace needs the tenant's master key. */
    @Override
    public void createTablespace(String name, String encryptionAlgorithm) {
        write(t -> {
            if (t.tablespaces.stream().anyMatch(ts -> ts.getTablespaceName().equals(name))) {
                throw StubObCluster.error(3510, "Tablespace '%s' exists", name);
            }
            if (encryptionAlgorithm != null && (t.keystore == null || t.keystore.getMasterKeyId() == 0L
                    || t.keystore.getStatus() != 1L)) {
                throw StubObCluster.error(3185, "Can't find master key from keystore of tenant '%s'", t.name);
            }
            t.tablespaces.add(new ObTablespace(c.nextId(), name, encryptionAlgorithm));
        });
    }

    /** The model holds no tables, so no table lies in an encrypted tablespace. */
    @Override
    public List<ObEncryptedTable> listEncryptedTables(Long tablespaceId) {
        return read(t -> {
            if (t.tablespaces.stream().noneMatch(ts -> Objects.equals(ts.getTablespaceId(), tablespaceId))) {
                throw StubObCluster.error(3510, "Tablespace %s not exist", tablespaceId);
            }
            return new ArrayList<>();
        });
    }

    @Override
    public void createKeystore(String keystoreName, String password) {
        write(t -> {
            if (t.keystore != null && !"__default_keystore".equals(t.keystore.getKeystoreName())) {
                throw StubObCluster.error(3181, "keystore '%s' already exists", t.keystore.getKeystoreName());
            }
            t.keystore = new ObKeystore(c.nextId(), keystoreName, 0L, 0L);
            t.keystorePassword = password;
        });
    }

    @Override
    public void openKeystore(String password) {
        write(t -> {
            checkKeystore(t, password);
            t.keystore.setStatus(1L);
        });
    }

    /** The new master key is ready once the stand-in's job duration has passed. */
    @Override
    public void generateMasterKey(String password) {
        write(t -> {
            checkKeystore(t, password);
            if (t.keystore.getStatus() != 1L) {
                throw StubObCluster.error(3183, "keystore of tenant '%s' is not open", t.name);
            }
            ObKeystore keystore = t.keystore;
            long keyId = c.nextId();
            c.later(() -> keystore.setMasterKeyId(keyId));
        });
    }

    private static void checkKeystore(StubObTenant t, String password) {
        if (t.keystore == null) {
            throw StubObCluster.error(3182, "tenant '%s' has no keystore", t.name);
        }
        if (t.keystorePassword != null && !t.keystorePassword.equals(password)) {
            throw StubObCluster.error(3184, "wrong password of keystore '%s'", t.keystore.getKeystoreName());
        }
    }

    @Override
    public void importSrsInfo() {
        write(t -> t.srsImported = true);
    }

    // ---- resource manager

    @Override
    public List<String> listConsumerGroupNames() {
        return read(t -> new ArrayList<>(t.consumerGroups.keySet()));
    }

    @Override
    public List<String> listPlanNames() {
        return read(t -> new ArrayList<>(t.plans.keySet()));
    }

    @Override
    public void createConsumerGroup(String name, String comment) {
        write(t -> {
            if (t.consumerGroups.putIfAbsent(name, comment) != null) {
                throw StubObCluster.error(4179, "consumer group '%s' already exists", name);
            }
        });
    }

    @Override
    public void setConsumerGroupMapping(String username, String consumerGroup) {
        write(t -> {
            if (!t.consumerGroups.containsKey(consumerGroup)) {
                throw StubObCluster.error(4179, "consumer group '%s' not exist", consumerGroup);
            }
            t.groupMappings.put(username, consumerGroup);
        });
    }

    @Override
    public void createPlan(String name, String comment) {
        write(t -> {
            if (t.plans.putIfAbsent(name, comment) != null) {
                throw StubObCluster.error(4179, "plan '%s' already exists", name);
            }
        });
    }

    @Override
    public void createPlanDirective(String plan, String consumerGroup, Integer cpuShare, Integer cpuLimit) {
        write(t -> {
            if (!t.plans.containsKey(plan) || !t.consumerGroups.containsKey(consumerGroup)) {
                throw StubObCluster.error(4179, "plan '%s' or consumer group '%s' not exist", plan, consumerGroup);
            }
            t.planDirectives.add(plan + "/" + consumerGroup + "/" + (cpuShare == null ? 100 : cpuShare) + "/"
                    + (cpuLimit == null ? 100 : cpuLimit));
        });
    }
}
