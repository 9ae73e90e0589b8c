package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.accessor.user.model.ObUser;

import java.util.Optional;

public interface UserAccessor {

    Optional<ObUser> getUser(String username);

    /** Creates the user with the password, or sets the password when the user exists. */
    void createOrReplaceUser(String username, String password);

    /** Lets the user read the tenant's system views (what a standby's log fetch login needs). */
    void grantSystemViewRead(String username);
}
