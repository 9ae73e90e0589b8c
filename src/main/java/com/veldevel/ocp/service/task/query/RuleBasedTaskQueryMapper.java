/*
 * Maps an object to task queries by running it through a list of rules. Each rule that matches
 * adds one query holding its task names plus the tag fields it fills in from the object. Rules are
 * tried in list order, and several may match.
 */
package com.veldevel.ocp.service.task.query;

import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam;
import com.veldevel.ocp.service.task.param.TaskInstanceTagQueryParam.TaskInstanceTagQueryParamBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * One query per rule that matches the object: the rule's task names plus the tags it sets.
 */
public abstract class RuleBasedTaskQueryMapper<T> implements TaskQueryMapper<T> {

    private final List<? extends TaskQueryMapRule<T>> rules;

    protected RuleBasedTaskQueryMapper(List<? extends TaskQueryMapRule<T>> rules) {
        this.rules = rules;
    }

    @Override
    public List<TaskInstanceTagQueryParam> map(T data) {
        List<TaskInstanceTagQueryParam> params = new ArrayList<>();
        for (TaskQueryMapRule<T> rule : rules) {
            if (rule.matches(data)) {
                TaskInstanceTagQueryParamBuilder builder = TaskInstanceTagQueryParam.builder()
                        .taskNames(rule.getTaskNameList());
                // The rule works on a builder that already holds its task names and adds the
                // object's tag fields.
                rule.buildParam(builder, data);
                params.add(builder.build());
            }
        }
        // Empty when no rule matches.
        return params;
    }

    /**
     * Contract for one rule: matches decides whether it applies, then getTaskNameList and
     * buildParam shape its query.
     */
    public interface TaskQueryMapRule<T> {

        boolean matches(T data);

        List<String> getTaskNameList();

        void buildParam(TaskInstanceTagQueryParamBuilder builder, T data);
    }
}
