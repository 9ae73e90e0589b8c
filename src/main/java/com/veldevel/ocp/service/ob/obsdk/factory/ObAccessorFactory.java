package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;

/**
 * Accessors on one tenant (by metadb tenant id), logged in as a user of that tenant: the tenant
 * mode's super user unless a user is given; the password comes from the stored credentials unless
 * given.
 */
public interface ObAccessorFactory {

    ObAccessor createObAccessor(Long tenantId);

    ObAccessor createObAccessor(ObTenantEntity tenant);

    ObAccessor createObAccessor(Long tenantId, String dbUser);

    /** Logs in with the given password; throws when the login is refused. */
    ObAccessor createObAccessor(Long tenantId, String dbUser, String password);

    /** Connects at once and throws when the tenant cannot be reached. */
    ObAccessor tryGetObAccessor(Long tenantId);

    ObAccessor tryGetObAccessor(Long tenantId, ConnectionMode connectionMode);

    StandbyAccessor createStandbyAccessor(Long tenantId);
}
