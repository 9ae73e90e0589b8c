/*
 * Counts and lists sessions matching a SessionQueryCondition; both calls take the same condition
 * type.
 */
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.operator.session.model.ObSession;
import com.veldevel.ocp.obsdk.operator.session.model.SessionQueryCondition;

import java.util.List;

public interface SessionAccessor {

    long countSession(SessionQueryCondition condition);

    List<ObSession> listSession(SessionQueryCondition condition);
}
