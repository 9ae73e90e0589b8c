/*
 * Counts and lists the sessions that match a query condition, with the same condition type for
 * both calls.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.session.model.ObSession;
import com.veldevel.ocp.obsdk.operator.session.model.SessionQueryCondition;

import java.util.List;

public interface SessionOperator {

    long countSession(SessionQueryCondition condition);

    List<ObSession> listSession(SessionQueryCondition condition);
}
