package com.veldevel.ocp.core.task.common;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.ToString;

/**
 * The values a task carries from step to step: strings and string lists by key. It is stored with
 * the task instance as JSON.
 */
@ToString
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class Context {

    private Map<String, String> values = new LinkedHashMap<>();
    private Map<String, List<String>> lists = new LinkedHashMap<>();
    // Set on the copy that one branch of a split step runs with: the list key it is split over.
    @JsonIgnore
    private String splitKey;

    public Context put(ContextKey key, Object value) {
        return put(key.getValue(), value == null ? null : String.valueOf(value));
    }

    public Context put(String key, String value) {
        lists.remove(key);
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return this;
    }

    public Context putLong(String key, Long value) {
        return put(key, value == null ? null : value.toString());
    }

    public Context putList(ContextKey key, List<String> list) {
        values.remove(key.getValue());
        lists.put(key.getValue(), list == null ? new ArrayList<>() : new ArrayList<>(list));
        return this;
    }

    public Context putLongList(ContextKey key, List<Long> list) {
        return putList(key, list == null ? null : list.stream().map(String::valueOf).collect(Collectors.toList()));
    }

    public String get(ContextKey key) {
        return get(key.getValue());
    }

    /**
     * A list key that holds no single value reads as its elements joined by commas.
     */
    public String get(String key) {
        String value = values.get(key);
        if (value == null && lists.containsKey(key)) {
            value = String.join(",", lists.get(key));
        }
        return value;
    }

    /**
     * The value of the first of the keys that has one.
     */
    public String get(String... keys) {
        for (String key : keys) {
            String value = get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public Long getLong(ContextKey key) {
        String value = get(key);
        return value == null ? null : Long.valueOf(value.trim());
    }

    public List<String> getList(ContextKey key) {
        List<String> list = lists.get(key.getValue());
        if (list != null) {
            return new ArrayList<>(list);
        }
        String value = values.get(key.getValue());
        return value == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(value));
    }

    public boolean contains(ContextKey key) {
        return values.containsKey(key.getValue()) || lists.containsKey(key.getValue());
    }

    public Context merge(Context other) {
        if (other != null) {
            other.values.forEach((k, v) -> {
                lists.remove(k);
                values.put(k, v);
            });
            other.lists.forEach((k, v) -> {
                values.remove(k);
                lists.put(k, new ArrayList<>(v));
            });
        }
        return this;
    }

    public String getSplitKey() {
        return splitKey;
    }

    public Context copy() {
        Context copy = new Context();
        copy.values.putAll(values);
        lists.forEach((k, v) -> copy.lists.put(k, new ArrayList<>(v)));
        copy.splitKey = splitKey;
        return copy;
    }

    /**
     * The copy one branch of a step split over {@code key} runs with: the key holds only
     * {@code element}, as a value and as a one-element list.
     */
    public Context branch(ContextKey key, String element) {
        Context branch = copy();
        branch.values.put(key.getValue(), element);
        branch.lists.put(key.getValue(), new ArrayList<>(Collections.singletonList(element)));
        branch.splitKey = key.getValue();
        return branch;
    }

    /**
     * Takes over what a branch changed relative to {@code start} (this context before the split),
     * except the branch's own element.
     */
    public void mergeBranch(Context branch, Context start) {
        branch.values.forEach((k, v) -> {
            if (!k.equals(branch.splitKey) && !Objects.equals(v, start.values.get(k))) {
                lists.remove(k);
                values.put(k, v);
            }
        });
        branch.lists.forEach((k, v) -> {
            if (!k.equals(branch.splitKey) && !Objects.equals(v, start.lists.get(k))) {
                values.remove(k);
                lists.put(k, new ArrayList<>(v));
            }
        });
    }
}
