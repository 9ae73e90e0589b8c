/*
 * Holds a server version together with a locale and a template mode; Lombok generates the
 * accessors, equality and the all-fields constructor.
 */
package com.veldevel.ocp.obops.internal.parameter;

import com.veldevel.ocp.core.constant.parameter.TemplateMode;
import com.veldevel.ocp.core.version.ob.ObVersion;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class LocaleObVersion {
    private ObVersion obVersion;
    private Locale locale;
    private TemplateMode templateMode;
}
