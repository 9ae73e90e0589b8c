package com.veldevel.ocp.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.model.ob.ObDepCompatConfigFile;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads the deps_compat.yml that a server package ships: its version and the java dependency.
 */
@Component
public class ObDepCompatYamlParser {

    public ObDepCompatConfigFile parseDepsCompatFile(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            Map<String, Object> map = new Yaml().load(in);
            if (map == null) {
                throw new IOException("empty yaml file: " + file);
            }
            return JsonUtils.mapper().convertValue(map, ObDepCompatConfigFile.class);
        }
    }

    /** A valid config names its version and a java jar. */
    public boolean validateConfig(ObDepCompatConfigFile config) {
        return config != null && StringUtils.isNotBlank(config.getVersion()) && config.getJava() != null
                && StringUtils.isNotBlank(config.getJava().getJar());
    }
}
