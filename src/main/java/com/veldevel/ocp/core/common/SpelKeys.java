/*
 * Parses a SpEL expression and evaluates it in a context bound to the intercepted method's target,
 * arguments and parameter names. One extra function is registered under the name join. The result
 * is always turned into a string, so a null value gives "null".
 */
package com.veldevel.ocp.core.common;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.stream.Collectors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * Evaluates the SpEL keys of the aspect annotations against the arguments of the advised method
 * (by parameter name, e.g. "#clusterId + '#' + #param.name"). The function #join(delimiter,
 * collection) joins the string forms of the elements.
 */
public final class SpelKeys {

    private static final ExpressionParser PARSER = new SpelExpressionParser();
    private static final ParameterNameDiscoverer NAMES = new DefaultParameterNameDiscoverer();
    /**
     * Resolved once in the static block; if the join method cannot be found, class loading fails
     * with IllegalStateException.
     */
    private static final Method JOIN;

    static {
        try {
            JOIN = SpelKeys.class.getMethod("join", String.class, Collection.class);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    private SpelKeys() {}

    public static String evaluate(ProceedingJoinPoint joinPoint, String expression) {
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        // Parameter names come from DefaultParameterNameDiscoverer, so #name references work only
        // when names are available at runtime.
        MethodBasedEvaluationContext context =
                new MethodBasedEvaluationContext(joinPoint.getTarget(), method, joinPoint.getArgs(), NAMES);
        context.registerFunction("join", JOIN);
        // The expression is parsed again on each call; nothing is cached.
        return String.valueOf(PARSER.parseExpression(expression).getValue(context));
    }

    public static String join(String delimiter, Collection<?> items) {
        // A null collection gives an empty string, and null elements become "null". For example,
        // join(",", [1, null, 3]) gives "1,null,3".
        return items == null ? "" : items.stream().map(String::valueOf).collect(Collectors.joining(delimiter));
    }
}
