/*
 * Turns the JSON metadata shipped in a server package into entity lists that are ready to store.
 * Parameter metadata arrives as a JSON array. Each entry becomes a parameter entity whose min and
 * max are cut from a bracketed range string, and whose edition is taken from the package name.
 * System variable metadata arrives as a JSON object keyed by name, and only its values are used.
 * Each value becomes a variable entity whose read-only flag and compatibility come from its flags
 * text, and whose enum default may be turned from an index into an enum name.
 */
package com.veldevel.ocp.obops.internal.parameter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.CompatibleType;
import com.veldevel.ocp.core.constant.ob.tenant.ObSystemVariableType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.EditionCompatibleType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObParameterMetaEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObSystemVariableMetaEntity;
import com.veldevel.ocp.core.util.rpm.RpmUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;

@Slf4j
public final class DefaulMetaInfoParser {

    /**
     * Matches READONLY only as a whole word. A word character on either side, such as the
     * underscore in NOT_READONLY, prevents a match.
     */
    private static final Pattern READONLY_PATTERN =
            Pattern.compile("(?<!\\w)READONLY(?!\\w)");

    /**
     * Builds one entity per JSON entry, in input order. The edition depends only on rpmName, so
     * every entity in one call gets the same edition.
     */
    public static List<ObParameterMetaEntity> parseObParameterDefaultMeta(String defaultParameterMetaJson,
            String rpmName) {
        List<ObParameterDefaultMeta> obParameterDefaultMetas =
                JsonUtils.fromJsonList(defaultParameterMetaJson, ObParameterDefaultMeta.class);
        List<ObParameterMetaEntity> obParameterMetaEntityList = new ArrayList<>();
        for (ObParameterDefaultMeta obParameterDefaultMeta : obParameterDefaultMetas) {
            String rangeStr = obParameterDefaultMeta.getRange();
            // Captures the opening bracket, the lower bound, the upper bound and the closing
            // bracket. For example, "[0, 100)" gives min "0" and max "100", and "(, 10]" gives min
            // "" and max "10". Whether a bound is open is not carried into min and max; only the
            // raw range string keeps it.
            Pattern rangePattern = Pattern.compile("^([\\[\\(])\\s*([^,\\s\\)\\]]*)\\s*,\\s*([^\\]\\)\\s]*)\\s*([\\]\\)])$");
            Matcher matcher = rangePattern.matcher(rangeStr.trim());
            String min = null;
            String max = null;
            // When the range does not match the pattern, for example an empty string, min and max
            // stay null.
            if (matcher.matches()) {
                min = matcher.group(2).trim();
                max = matcher.group(3).trim();
            }
            // needRestart is true for every edit level except DYNAMIC_EFFECTIVE, including a null
            // level, so a READONLY entry counts as needing a restart as well as being read-only.
            ObParameterMetaEntity obParameterMetaEntity = ObParameterMetaEntity.builder()
                    .name(obParameterDefaultMeta.getName())
                    .section(obParameterDefaultMeta.getSection())
                    .scope(obParameterDefaultMeta.getScope())
                    .editionCompatibleType(RpmUtils.isCE(rpmName) ? EditionCompatibleType.COMMUNITY
                            : EditionCompatibleType.COMMERCIAL)
                    .type(obParameterDefaultMeta.getType())
                    .allowedStringValues(obParameterDefaultMeta.getOptionalValues())
                    .minValue(min)
                    .maxValue(max)
                    .range(rangeStr)
                    .defaultValue(obParameterDefaultMeta.getDefaultValue())
                    .needRestart(!"DYNAMIC_EFFECTIVE".equals(obParameterDefaultMeta.getEditLevel()))
                    .readonly("READONLY".equals(obParameterDefaultMeta.getEditLevel()))
                    .descriptionEn(obParameterDefaultMeta.getDescription())
                    .build();
            obParameterMetaEntityList.add(obParameterMetaEntity);

        }
        return obParameterMetaEntityList;
    }

    /**
     * The keys of the JSON object are dropped, and entities follow the iteration order of the
     * deserialized map. Malformed JSON throws JsonProcessingException to the caller.
     */
    public static List<ObSystemVariableMetaEntity> parseObSystemVariableDefaultMeta(String defaultParameterMetaJson,
            String rpmName) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, ObSystemVariableDefaultMeta> obSystemVariableMetaEntities =
                objectMapper.readValue(defaultParameterMetaJson,
                        new TypeReference<Map<String, ObSystemVariableDefaultMeta>>() {});
        List<ObSystemVariableDefaultMeta> values = new ArrayList<>(obSystemVariableMetaEntities.values());
        List<ObSystemVariableMetaEntity> obSystemVariableMetaEntityList = new ArrayList<>();
        for (ObSystemVariableDefaultMeta obSystemVariableDefaultMeta : values) {
            // Flags are upper-cased so the read-only and compatibility checks below ignore case.
            String flags = obSystemVariableDefaultMeta.getFlags().toUpperCase();
            boolean isReadonly = READONLY_PATTERN.matcher(flags).find();
            CompatibleType compatibleType;
            // ORACLE_ONLY is tested first, so flags containing both markers give ORACLE. Unlike
            // READONLY, these markers are matched as plain substrings.
            if (flags.contains("ORACLE_ONLY")) {
                compatibleType = CompatibleType.ORACLE;
            } else if (flags.contains("MYSQL_ONLY")) {
                compatibleType = CompatibleType.MYSQL;
            } else {
                compatibleType = CompatibleType.ALL;
            }
            String valueType = obSystemVariableDefaultMeta.getDataType();
            // Only int and uint are switched to string. Other data types keep their type even when
            // a meta type function is present.
            if (StringUtils.isNotEmpty(obSystemVariableDefaultMeta.getGetMetaTypeFunc()) && (valueType.equals("int")
                    || valueType.equals("uint"))) {
                // integer variables with a meta type function are treated as strings
                valueType = "string";
            }

            // Enum names are stored twice: joined with commas and as a JSON array. For example,
            // [OFF, ON] gives "OFF,ON" and ["OFF","ON"]. Both fields are null when the list is
            // null or empty.
            ObSystemVariableMetaEntity obSystemVariableMetaEntity = ObSystemVariableMetaEntity.builder()
                    .name(obSystemVariableDefaultMeta.getName())
                    .valueType(ObSystemVariableType.fromValue(valueType))
                    .defaultValue(resolveDefaultValue(obSystemVariableDefaultMeta))
                    .descriptionEn(obSystemVariableDefaultMeta.getInfo())
                    .descriptionLocal(obSystemVariableDefaultMeta.getInfoCn())
                    .allowedValues(CollectionUtils.isNotEmpty(obSystemVariableDefaultMeta.getEnumNames()) ?
                            String.join(",", obSystemVariableDefaultMeta.getEnumNames()) : null)
                    .allowedValuesJson(CollectionUtils.isNotEmpty(obSystemVariableDefaultMeta.getEnumNames()) ?
                            JsonUtils.toJsonString(obSystemVariableDefaultMeta.getEnumNames()) : null)
                    .compatibleType(compatibleType)
                    .isReadonly(isReadonly)
                    .minValue(obSystemVariableDefaultMeta.getMinVal())
                    .maxValue(obSystemVariableDefaultMeta.getMaxVal())
                    .build();
            obSystemVariableMetaEntityList.add(obSystemVariableMetaEntity);
        }
        return obSystemVariableMetaEntityList;
    }

    /**
     * For an enum variable (type matched case-insensitively) with enum names, a numeric default is
     * read as an index into the names. For example, default "1" with names [OFF, ON] returns "ON".
     * A default of "5" or "abc" falls through and is returned unchanged. Every other data type
     * also returns the default as given.
     */
    private static String resolveDefaultValue(ObSystemVariableDefaultMeta meta) {
        if ("enum".equalsIgnoreCase(meta.getDataType()) && !CollectionUtils.isEmpty(meta.getEnumNames())) {
            try {
                int defaultValueIndex = Integer.parseInt(meta.getDefaultValue());
                if (defaultValueIndex >= 0 && defaultValueIndex < meta.getEnumNames().size()) {
                    return meta.getEnumNames().get(defaultValueIndex);
                }
            } catch (NumberFormatException ignored) {
            }
            return meta.getDefaultValue();
        }
        return meta.getDefaultValue();
    }

}
