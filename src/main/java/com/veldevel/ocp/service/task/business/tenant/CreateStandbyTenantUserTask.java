/*
 * Picks the log source with logSourceTenantId, then moves up to its root primary when one is
 * found. It settles on a login for the read-only user there in one of three ways: a password given
 * in the context, a stored credential that still logs in, or a new random password. A found login
 * is returned without touching the user. Otherwise the user is created or replaced with the
 * password, granted system view read, and its credential saved under the root. Either path ends by
 * writing the login into the context.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.task.util.Beans;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Makes sure the root primary of the log source has the read-only user standbys fetch log with,
 * and puts its login into STANDBY_TENANT_READONLY_USERNAME/PASSWORD. A password already in the
 * context is set on the user; otherwise a stored credential that still logs in is reused, and
 * failing that a new random password is set. The credential is stored under the root primary.
 */
@Slf4j
public class CreateStandbyTenantUserTask implements Subtask {

    /**
     * User name used when the context carries none.
     */
    public static final String STANDBY_RO_USER = "STANDBYRO";
    /**
     * 56 characters: upper and lower letters without I, O, l and o, plus the digits 2 to 9.
     */
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public String getName() {
        return "Create standby tenant user";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    /**
     * The tenant whose log a standby fetches: PRIMARY_TENANT_ID, else the restore target of
     * TENANT_ID in TENANT_ID_RESTORE_TARGET_MAP_JSON, else TENANT_ID.
     */
    public static Long logSourceTenantId(Context ctx) {
        // An explicit primary wins over any restore mapping.
        if (ctx.contains(ContextKey.PRIMARY_TENANT_ID)) {
            return ctx.getLong(ContextKey.PRIMARY_TENANT_ID);
        }
        Long tenantId = ctx.getLong(ContextKey.TENANT_ID);
        String mapJson = ctx.get(ContextKey.TENANT_ID_RESTORE_TARGET_MAP_JSON);
        // Example: TENANT_ID 5 with map {5: 3} gives 3. With no map, or no entry for 5, the result
        // is 5.
        Long target = mapJson == null ? null : MapUtils.toMap(mapJson, Long.class, Long.class).get(tenantId);
        return target != null ? target : tenantId;
    }

    @Override
    public Context run(Context ctx) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        Long sourceId = logSourceTenantId(ctx);
        // Without a root primary, the source tenant itself holds the user.
        ObTenantEntity root = tenantDaoManager.findRootPrimaryTenant(sourceId)
                .orElseGet(() -> tenantDaoManager.nullSafeGetTenant(sourceId));
        String username = ctx.get(ContextKey.STANDBY_TENANT_READONLY_USERNAME);
        username = username == null ? STANDBY_RO_USER : username;
        String password = ctx.get(ContextKey.STANDBY_TENANT_READONLY_PASSWORD);
        CredentialService credentialService = Beans.credentialService();
        // A password given in the context skips the search for a stored login and is set on the
        // user below.
        if (password == null) {
            // after a switchover the root's user came with the log of the old root, whose credential holds it
            List<ObTenantEntity> holders = new ArrayList<>(List.of(root));
            // The root comes first, so its own stored credential is tried before those of tenants
            // in its standby relation.
            holders.addAll(tenantDaoManager.listAllTenantsInSameStandbyRelation(root.getId()));
            for (ObTenantEntity holder : holders) {
                String stored = credentialService.acquireObPassword(holder.getObCluster().getName(), holder.getName(),
                        username);
                // The stored password is tested against the root, because that is where the user
                // is checked, whichever tenant stored it.
                if (stored != null && canLogin(root, username, stored)) {
                    log.info("Reuse the stored login of {} on root primary {}", username, root.getName());
                    // A login found under another tenant is copied to the root, so the next run
                    // finds it on the first try.
                    if (!holder.getId().equals(root.getId())) {
                        saveCredential(root, username, stored);
                    }
                    putLogin(ctx, username, stored);
                    return ctx;
                }
            }
            // Reached when nothing stored exists or every stored login is refused.
            password = randomPassword();
        }
        ObAccessor accessor = Beans.obAccessorFactory().createObAccessor(root.getId());
        // createOrReplaceUser lets a rerun set the password again instead of failing on an
        // existing user.
        accessor.user().createOrReplaceUser(username, password);
        accessor.user().grantSystemViewRead(username);
        saveCredential(root, username, password);
        putLogin(ctx, username, password);
        log.info("User {} is set on root primary {}", username, root.getName());
        return ctx;
    }

    private static void saveCredential(ObTenantEntity root, String username, String password) {
        CreateCredentialParam param = new CreateCredentialParam();
        // Stored with validate set to false.
        param.setValidate(false);
        param.setTargetType(AccessTargetType.OB);
        param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().tenantId(root.getId())
                .clusterId(root.getClusterId()).tenantName(root.getName()).clusterName(root.getObCluster().getName())
                .username(username).password(password).build());
        Beans.credentialService().createOrReplaceCredential(param);
    }

    private static void putLogin(Context ctx, String username, String password) {
        ctx.put(ContextKey.STANDBY_TENANT_READONLY_USERNAME, username);
        ctx.put(ContextKey.STANDBY_TENANT_READONLY_PASSWORD, password);
    }

    private static boolean canLogin(ObTenantEntity tenant, String username, String password) {
        try {
            // Opening an accessor as the user is the login test. Any exception, not only a refused
            // password, counts as failure.
            Beans.obAccessorFactory().createObAccessor(tenant.getId(), username, password);
            return true;
        } catch (Exception e) {
            log.info("Stored login of {} on tenant {} is refused: {}", username, tenant.getName(), e.getMessage());
            return false;
        }
    }

    /** 20 letters and digits with a '_' in it, with at least an upper, a lower letter and a digit. */
    static String randomPassword() {
        // The seed "Aa2_" guarantees an upper letter, a lower letter, a digit and the only '_',
        // since CHARS has no '_'. With the 16 appended characters the password is 20 long.
        StringBuilder sb = new StringBuilder("Aa2_");
        for (int i = 0; i < 16; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        // A Fisher–Yates shuffle: each position i swaps with a random j in 0..i, so the seed
        // characters do not stay at the front.
        for (int i = sb.length() - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            char c = sb.charAt(i);
            sb.setCharAt(i, sb.charAt(j));
            sb.setCharAt(j, c);
        }
        return sb.toString();
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
