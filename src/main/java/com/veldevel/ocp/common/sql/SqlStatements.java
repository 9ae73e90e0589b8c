package com.veldevel.ocp.common.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * What the two dialect parsers share: failing on the first syntax error, and typing a statement
 * from its tokens.
 */
final class SqlStatements {

    private static final Set<String> MAIN_VERBS = Set.of("SELECT", "INSERT", "UPDATE", "DELETE", "REPLACE", "MERGE");
    private static final Set<String> TYPED_VERBS = Set.of("INSERT", "UPDATE", "DELETE", "REPLACE", "MERGE",
            "EXPLAIN", "SHOW", "USE", "SET", "COMMIT", "ROLLBACK");

    private SqlStatements() {
    }

    static void failOnError(Lexer lexer, Parser parser, String sql) {
        BaseErrorListener listener = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int position,
                    String msg, RecognitionException e) {
                throw new SQLSyntaxErrorException(sql);
            }
        };
        lexer.removeErrorListeners();
        lexer.addErrorListener(listener);
        parser.removeErrorListeners();
        parser.addErrorListener(listener);
    }

    /**
     * The type of a statement from its tokens: the query or DML verb after a WITH clause or
     * opening parentheses, SELECT_FOR_UPDATE for a SELECT holding FOR UPDATE anywhere, and the
     * kinds a first keyword alone tells. OTHER for the rest, which callers type by the first token.
     */
    static SqlType classify(ParserRuleContext stmt) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < stmt.getChildCount(); i++) {
            words.add(stmt.getChild(i).getText().toUpperCase(Locale.ROOT));
        }
        String verb = words.get(0);
        if (verb.equals("WITH") || verb.equals("(")) {
            verb = mainVerb(words);
        }
        if (verb.equals("SELECT")) {
            for (int i = 1; i < words.size(); i++) {
                if (words.get(i - 1).equals("FOR") && words.get(i).equals("UPDATE")) {
                    return SqlType.SELECT_FOR_UPDATE;
                }
            }
            return SqlType.SELECT;
        }
        if (verb.equals("DESC") || verb.equals("DESCRIBE")) {
            return SqlType.EXPLAIN;
        }
        return TYPED_VERBS.contains(verb) ? SqlType.valueOf(verb) : SqlType.OTHER;
    }

    /**
     * After WITH: the first verb outside parentheses; after '(': the first verb at any depth.
     */
    private static String mainVerb(List<String> words) {
        boolean with = words.get(0).equals("WITH");
        int depth = 0;
        for (String word : words.subList(1, words.size())) {
            if (word.equals("(")) {
                depth++;
            } else if (word.equals(")")) {
                depth--;
            } else if ((!with || depth == 0) && MAIN_VERBS.contains(word)) {
                return word;
            }
        }
        return words.get(0);
    }
}
