/*
 * Holds one pre-check outcome: whether it passed, plus the i18n key and arguments of its message.
 */
package com.veldevel.ocp.obops.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CheckItem {

    private boolean valid;
    private String i18nKey;
    private Object[] args;
}
