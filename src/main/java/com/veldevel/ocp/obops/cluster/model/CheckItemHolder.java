/*
 * Appends failed items to a list in the order they occur, and counts the failed ones on demand.
 */
package com.veldevel.ocp.obops.cluster.model;

import java.util.ArrayList;
import java.util.List;
import lombok.Getter;

/** Collects the outcome of a series of pre-check items. */
@Getter
public class CheckItemHolder {

    private final List<CheckItem> checkItems = new ArrayList<>();

    public void invalid(String i18nKey, Object... args) {
        checkItems.add(new CheckItem(false, i18nKey, args));
    }

    public int getInvalidCount() {
        // Filters the whole list on each call, so the count covers every item added so far; an
        // empty holder gives 0.
        return (int) checkItems.stream().filter(item -> !item.isValid()).count();
    }
}
