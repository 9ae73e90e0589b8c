/*
 * Maps an OceanBase exception onto a known ObErrors entry by checking it against a fixed, ordered
 * list of rules, each a set of predicates over the exception's SQL, error code and message. A
 * translator wraps one exception and is single-use: translate() walks the rules, stops at the
 * first whose predicates all pass, and returns that rule's error or null. When built with data
 * enabled, named regex groups captured by the matching rule's pattern predicates are copied into
 * the translator's map, which getData() then exposes, so call it after translate().
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.obsdk.exception.OceanBaseException;

import jakarta.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ObErrorTranslator {
    /**
     * The named group obTenantId captures the tenant number, so a message "Tenant(1002) LS(1) has
     * no enough valid paxos member after stop server" yields obTenantId=1002 when data is
     * collected.
     */
    private static final Pattern PAXOS_MEMBER_NOT_ENOUGH_PATTERN = Pattern
            .compile("Tenant[(](?<obTenantId>\\d+)[)] LS[(]\\d+[)] has no enough valid paxos member after stop server");

    /**
     * Rules are tried top to bottom and the first full match wins, so a narrower rule must sit
     * above a broader one that could match the same exception; the array is static and shared by
     * every translator.
     */
    private static final TranslateRule[] RULES = new TranslateRule[] {
            // error pattern of stop server
            TranslateRule.when(
                    sqlContains("stop server"),
                    errorCodeIs(4179),
                    messageContains(PAXOS_MEMBER_NOT_ENOUGH_PATTERN)
            ).then(ObErrors.STOP_SERVER_PAXOS_MEMBER_NOT_ENOUGH),

            // failed to delete server (invalid argument)
            TranslateRule.when(
                    sqlContains("delete server"),
                    messageContains("Invalid argument")
            ).then(ObErrors.DELETE_SERVER_INVALID_ARGUMENT),
    };

    private final OceanBaseException ex;
    private final boolean withData;
    private final Map<String, String> data = new HashMap<>();

    /**
     * Set by the first translate() call so that any later call throws.
     */
    private boolean used = false;

    public ObErrorTranslator(OceanBaseException ex) {
        this(ex, false);
    }

    public ObErrorTranslator(OceanBaseException ex, boolean withData) {
        this.ex = ex;
        this.withData = withData;
    }

    /**
     * Translate exception to ob error.
     *
     * @return the translated error, or null if not supported
     */
    @Nullable
    public ObErrors translate() {
        // A second call throws even if the first one returned null.
        if (used) {
            throw new IllegalStateException("translator has been used");
        }
        used = true;
        TranslateRule rule = match();
        if (rule == null) {
            return null;
        }
        return rule.obError;
    }

    /**
     * Only the first matching rule's data is copied; data from WithData predicates is merged with
     * putAll, so a later predicate of the same rule overwrites an equal key.
     */
    private TranslateRule match() {
        for (TranslateRule rule : RULES) {
            boolean matched = match(rule);
            if (matched) {
                if (withData) {
                    for (TranslatePredicate predicate : rule.predicates) {
                        if (predicate instanceof WithData) {
                            Map<String, String> data = ((WithData) predicate).getData();
                            this.data.putAll(data);
                        }
                    }
                }
                return rule;
            }
        }
        return null;
    }

    /**
     * Predicates run in declaration order and stop at the first failure, so later ones, including
     * pattern predicates that record data, are skipped; a stop-server SQL with error code 4012
     * fails errorCodeIs(4179) and its message is never matched.
     */
    private boolean match(TranslateRule rule) {
        for (TranslatePredicate predicate : rule.predicates) {
            boolean matches = predicate.test(ex);
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    /**
     * Throws unless built with withData true; returns the live map, which stays empty if no rule
     * matched or translate() has not run.
     */
    public Map<String, String> getData() {
        if (!withData) {
            throw new IllegalStateException("Data is not available");
        }
        return data;
    }

    @Data
    @Builder
    private static final class TranslateRule {
        private final List<TranslatePredicate> predicates;
        private final ObErrors obError;

        public static TranslateRuleBuilder when(TranslatePredicate... predicates) {
            return TranslateRule.builder().predicates(Arrays.asList(predicates));
        }

        /**
         * Shares the name of the Lombok-generated builder so Lombok adds its setters here, while
         * then() is the terminal step that sets obError and builds.
         */
        public static class TranslateRuleBuilder {
            public TranslateRule then(ObErrors obError) {
                return obError(obError).build();
            }
        }

    }

    @FunctionalInterface
    private interface TranslatePredicate extends Predicate<OceanBaseException> {
    }

    /**
     * Marks predicates that can report values captured while testing.
     */
    private interface WithData {
        Map<String, String> getData();
    }

    private static TranslatePredicate sqlContains(String keyword) {
        // Case-insensitive, and a null SQL gives false rather than throwing, per StringUtils.
        return (ex) -> StringUtils.containsIgnoreCase(ex.getSql(), keyword);
    }

    private static TranslatePredicate errorCodeIs(int errorCode) {
        return (ex) -> ex.getErrorCode() == errorCode;
    }

    private static TranslatePredicate messageContains(String keyword) {
        // Case-insensitive substring test; a null message gives false.
        return (ex) -> StringUtils.containsIgnoreCase(ex.getMessage(), keyword);
    }

    private static TranslatePredicate messageContains(Pattern pattern) {
        return new MessageContainsPattern(pattern);
    }

    /**
     * Matches the message with a pattern and returns true if it matches. Extract data from the matches result.
     */
    private static class MessageContainsPattern implements TranslatePredicate, WithData {
        private final Pattern pattern;
        // RULES are shared by every translator, so each thread keeps its own match data.
        private final ThreadLocal<Map<String, String>> data = ThreadLocal.withInitial(HashMap::new);

        public MessageContainsPattern(Pattern pattern) {
            this.pattern = pattern;
        }

        /**
         * find() searches anywhere in the message rather than requiring a full match. Group values
         * are merged into this thread's map of the predicate only when it succeeds.
         */
        @Override
        public boolean test(OceanBaseException ex) {
            String message = ex.getMessage();
            Matcher matcher = pattern.matcher(message);
            boolean found = matcher.find();
            if (!found) {
                return false;
            }
            data.get().putAll(extractData(matcher));
            return true;
        }

        @Override
        public Map<String, String> getData() {
            return data.get();
        }
    }

    /**
     * Maps each named group of the matcher's pattern to its captured text, null for a group that
     * took no part in the match. If group names cannot be read it logs and returns an empty map,
     * so the predicate still matches, just without data.
     */
    private static Map<String, String> extractData(Matcher matcher) {
        Set<String> groupNames;
        try {
            groupNames = getGroupNames(matcher.pattern());
        } catch (Exception e) {
            log.warn("failed to get group names from pattern, error message: {}", e.getMessage());
            return Collections.emptyMap();
        }

        Map<String, String> data = new HashMap<>();
        for (String groupName : groupNames) {
            String value = matcher.group(groupName);
            data.put(groupName, value);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> getGroupNames(Pattern pattern) throws Exception {
        Method method = Pattern.class.getDeclaredMethod("namedGroups");
        method.setAccessible(true);
        Map<String, Integer> namedGroups = (Map<String, Integer>) method.invoke(pattern);
        return namedGroups.keySet();
    }


}
