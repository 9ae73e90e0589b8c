/*
 * Provides JPA attribute converters that turn a value into JSON text for a database column and
 * back, sharing one Jackson ObjectMapper. Json holds the generic logic and a TypeReference; each
 * nested subclass fixes the target type through an anonymous TypeReference and is marked
 * @Converter so entities can name it in @Convert.
 */
package com.veldevel.ocp.core.metadb.repo.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.common.json.JacksonFactory;
import com.veldevel.ocp.core.constant.ob.cluster.JvmEnvServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import com.veldevel.ocp.core.metadb.repo.ob.entity.BackupAdvancedConfigDto;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObjectStorageSecretDto;
import com.veldevel.ocp.core.model.arbitration.ReplaceStrategy;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import java.util.List;
import java.util.Map;

/**
 * JPA converters that store a column as its JSON text (null stays null).
 */
public final class JsonConverters {

    static final ObjectMapper MAPPER = JacksonFactory.jsonMapper();

    private JsonConverters() {}

    public abstract static class Json<T> implements AttributeConverter<T, String> {
        /**
         * Carries the full generic type, so a list or map is read back with its element types
         * instead of as raw maps.
         */
        private final TypeReference<T> type;

        protected Json(TypeReference<T> type) {
            this.type = type;
        }

        @Override
        public String convertToDatabaseColumn(T attribute) {
            try {
                // A null attribute maps to a SQL null rather than the JSON text null.
                return attribute == null ? null : MAPPER.writeValueAsString(attribute);
            } catch (Exception e) {
                // Jackson's checked exception is wrapped so it can pass through the
                // AttributeConverter interface.
                throw new IllegalStateException("cannot write json column", e);
            }
        }

        @Override
        public T convertToEntityAttribute(String dbData) {
            try {
                // Both null and an empty string read back as null; any other text must be valid
                // JSON for the type, or the read fails.
                return dbData == null || dbData.isEmpty() ? null : MAPPER.readValue(dbData, type);
            } catch (Exception e) {
                throw new IllegalStateException("cannot read json column", e);
            }
        }
    }

    @Converter
    public static class StringMap extends Json<Map<String, String>> {
        public StringMap() {
            // The empty anonymous subclass captures the generic type for the TypeReference; the
            // diamond infers it from the super constructor.
            super(new TypeReference<>() {});
        }
    }

    @Converter
    public static class ReplaceStrategyJson extends Json<ReplaceStrategy> {
        public ReplaceStrategyJson() {
            super(new TypeReference<>() {});
        }
    }

    @Converter
    public static class ObjectStorageSecretJson extends Json<ObjectStorageSecretDto> {
        public ObjectStorageSecretJson() {
            super(new TypeReference<>() {});
        }
    }

    @Converter
    public static class AdvancedConfigListJson extends Json<List<BackupAdvancedConfigDto>> {
        public AdvancedConfigListJson() {
            super(new TypeReference<>() {});
        }
    }

    @Converter
    public static class JvmEnvServiceListJson extends Json<List<JvmEnvServiceType>> {
        public JvmEnvServiceListJson() {
            super(new TypeReference<>() {});
        }
    }

    @Converter
    public static class LicenseOptionListJson extends Json<List<ObLicenseOption>> {
        public LicenseOptionListJson() {
            super(new TypeReference<>() {});
        }
    }
}
