package com.veldevel.ocp.obops.internal.database;

import com.alibaba.druid.sql.dialect.mysql.parser.MySqlLexer;
import com.alibaba.druid.sql.parser.ParserException;
import com.alibaba.druid.sql.parser.Token;

final class MysqlSqlNormalizer {
    private static final int MAX_NORMALIZATION_DEPTH = 16;

    private MysqlSqlNormalizer() {
    }

    static String normalizeComments(String sqlText) {
        return normalizeComments(sqlText, true);
    }

    static String normalizeCommentsAsPlain(String sqlText) {
        return normalizeComments(sqlText, false);
    }

    /**
     * When expansion is off, executable comments reach the lexer unexpanded. The trailing newline
     * is always added, so an empty input yields "\n".
     */
    private static String normalizeComments(String sqlText, boolean expandExecutableComments) {
        String normalizedSqlText = expandExecutableComments ? expandExecutableComments(sqlText, 0) : sqlText;
        return normalizeCommentsOnce(normalizedSqlText) + "\n";
    }

    static String canonicalizeQuotedText(String sqlText, boolean noBackslashEscapes, boolean ansiQuotes) {
        return canonicalizeQuotedText(sqlText, noBackslashEscapes, ansiQuotes, true, 0);
    }

    static String canonicalizeQuotedTextWithExecutableCommentsDisabled(String sqlText,
            boolean noBackslashEscapes, boolean ansiQuotes) {
        return canonicalizeQuotedText(sqlText, noBackslashEscapes, ansiQuotes, false, 0);
    }

    private static String canonicalizeQuotedText(String sqlText, boolean noBackslashEscapes, boolean ansiQuotes,
            boolean executableCommentsEnabled, int depth) {
        if (depth >= MAX_NORMALIZATION_DEPTH) {
            throw new ParserException("Too many nested executable comments");
        }
        StringBuilder canonical = new StringBuilder(sqlText.length());
        int cursor = 0;
        while (cursor < sqlText.length()) {
            char current = sqlText.charAt(cursor);
            if (current == '#' || isDoubleDashComment(sqlText, cursor)) {
                // The copied line comment stops before its \r or \n; the default branch then
                // copies the line break.
                int lineEnd = findLineEnd(sqlText, cursor + 1);
                canonical.append(sqlText, cursor, lineEnd);
                cursor = lineEnd;
                continue;
            }
            if (current == '/' && cursor + 1 < sqlText.length() && sqlText.charAt(cursor + 1) == '*') {
                boolean executableComment = cursor + 2 < sqlText.length() && sqlText.charAt(cursor + 2) == '!';
                int commentEnd = executableComment && executableCommentsEnabled
                        ? findExecutableCommentEnd(sqlText, cursor + 3, noBackslashEscapes, ansiQuotes, depth + 1)
                        : sqlText.indexOf("*/", cursor + 2);
                if (commentEnd < 0) {
                    throw new ParserException("Unclosed executable comment");
                }
                if (executableComment && executableCommentsEnabled) {
                    canonical.append("/*!");
                    canonical.append(canonicalizeQuotedText(sqlText.substring(cursor + 3, commentEnd),
                            noBackslashEscapes, ansiQuotes, true, depth + 1));
                    canonical.append("*/");
                } else {
                    canonical.append(sqlText, cursor, commentEnd + 2);
                }
                cursor = commentEnd + 2;
                continue;
            }
            if (current == '\'' || current == '"' || current == '`') {
                // Single quotes honour backslash escapes unless noBackslashEscapes is set. Double
                // quotes honour them only when neither flag is set. Backticks never do.
                boolean backslashEscapes = current == '\'' ? !noBackslashEscapes
                        : current == '"' ? !noBackslashEscapes && !ansiQuotes : false;
                cursor = appendQuotedText(sqlText, cursor, current, backslashEscapes, canonical);
                continue;
            }
            canonical.append(current);
            cursor++;
        }
        return canonical.toString();
    }

    private static String expandExecutableComments(String sqlText, int depth) {
        if (depth >= MAX_NORMALIZATION_DEPTH) {
            throw new ParserException("Too many nested executable comments");
        }
        StringBuilder expanded = new StringBuilder(sqlText.length());
        int cursor = 0;
        while (cursor < sqlText.length()) {
            char current = sqlText.charAt(cursor);
            if (current == '#' || isDoubleDashComment(sqlText, cursor)) {
                int lineEnd = findLineEnd(sqlText, cursor + 1);
                expanded.append(sqlText, cursor, lineEnd);
                cursor = lineEnd;
                continue;
            }
            if (current == '/' && cursor + 1 < sqlText.length() && sqlText.charAt(cursor + 1) == '*') {
                if (cursor + 2 < sqlText.length() && sqlText.charAt(cursor + 2) == '!') {
                    int commentEnd = findExecutableCommentEnd(sqlText, cursor + 3, false, false, depth + 1);
                    if (commentEnd < 0) {
                        throw new ParserException("Unclosed executable comment");
                    }
                    String body = executableCommentBody(sqlText.substring(cursor + 3, commentEnd));
                    expanded.append(' ').append(expandExecutableComments(body, depth + 1)).append(' ');
                    cursor = commentEnd + 2;
                    continue;
                }
                int commentEnd = sqlText.indexOf("*/", cursor + 2);
                // An unclosed plain comment is kept through the end of the text rather than
                // rejected here.
                if (commentEnd < 0) {
                    expanded.append(sqlText, cursor, sqlText.length());
                    break;
                }
                expanded.append(sqlText, cursor, commentEnd + 2);
                cursor = commentEnd + 2;
                continue;
            }
            if (current == '\'' || current == '"' || current == '`') {
                // Here backslashes escape inside single and double quotes regardless of mode, and
                // never inside backticks. An unclosed quote is copied to the end of the text,
                // which ends the loop.
                int quoteEnd = skipQuotedText(sqlText, cursor, current, current != '`');
                expanded.append(sqlText, cursor, quoteEnd);
                cursor = quoteEnd;
                continue;
            }
            expanded.append(current);
            cursor++;
        }
        return expanded.toString();
    }

    private static int findExecutableCommentEnd(String sqlText, int cursor, boolean noBackslashEscapes,
            boolean ansiQuotes, int depth) {
        if (depth >= MAX_NORMALIZATION_DEPTH) {
            throw new ParserException("Too many nested executable comments");
        }
        while (cursor < sqlText.length()) {
            char current = sqlText.charAt(cursor);
            if (current == '#' || isDoubleDashComment(sqlText, cursor)) {
                cursor = findLineEnd(sqlText, cursor + 1);
                continue;
            }
            if (current == '/' && cursor + 1 < sqlText.length() && sqlText.charAt(cursor + 1) == '*') {
                int nestedCommentEnd;
                if (cursor + 2 < sqlText.length() && sqlText.charAt(cursor + 2) == '!') {
                    nestedCommentEnd = findExecutableCommentEnd(sqlText, cursor + 3, noBackslashEscapes,
                            ansiQuotes, depth + 1);
                } else {
                    nestedCommentEnd = sqlText.indexOf("*/", cursor + 2);
                }
                if (nestedCommentEnd < 0) {
                    return -1;
                }
                cursor = nestedCommentEnd + 2;
                continue;
            }
            if (current == '*' && cursor + 1 < sqlText.length() && sqlText.charAt(cursor + 1) == '/') {
                return cursor;
            }
            if (current == '\'' || current == '"' || current == '`') {
                boolean backslashEscapes = current == '\'' ? !noBackslashEscapes
                        : current == '"' ? !noBackslashEscapes && !ansiQuotes : false;
                int quoteEnd = skipQuotedText(sqlText, cursor, current, backslashEscapes);
                if (quoteEnd == sqlText.length()) {
                    return -1;
                }
                cursor = quoteEnd;
                continue;
            }
            cursor++;
        }
        return -1;
    }

    /**
     * Returns the index just past the closing quote, or the text length if it never closes. A
     * doubled quote does not close the literal. Example: for 'it''s' starting at 0, the result is
     * 7.
     */
    private static int skipQuotedText(String sqlText, int quoteStart, char quote, boolean backslashEscapes) {
        int cursor = quoteStart + 1;
        while (cursor < sqlText.length()) {
            char current = sqlText.charAt(cursor);
            if (current == '\\' && backslashEscapes && cursor + 1 < sqlText.length()) {
                cursor += 2;
                continue;
            }
            if (current == quote) {
                cursor++;
                if (cursor < sqlText.length() && sqlText.charAt(cursor) == quote) {
                    cursor++;
                    continue;
                }
                return cursor;
            }
            cursor++;
        }
        return cursor;
    }

    /**
     * Returns the same end index as skipQuotedText. A backslash that escapes is kept together with
     * the next character. Any other backslash is written twice, so with escapes off 'a\b' becomes
     * 'a\\b'.
     */
    private static int appendQuotedText(String sqlText, int quoteStart, char quote, boolean backslashEscapes,
            StringBuilder canonical) {
        canonical.append(quote);
        int cursor = quoteStart + 1;
        while (cursor < sqlText.length()) {
            char current = sqlText.charAt(cursor);
            if (current == '\\') {
                canonical.append('\\');
                if (backslashEscapes && cursor + 1 < sqlText.length()) {
                    canonical.append(sqlText.charAt(cursor + 1));
                    cursor += 2;
                    continue;
                }
                canonical.append('\\');
                cursor++;
                continue;
            }
            if (current == quote) {
                canonical.append(current);
                cursor++;
                if (cursor < sqlText.length() && sqlText.charAt(cursor) == quote) {
                    canonical.append(quote);
                    cursor++;
                    continue;
                }
                return cursor;
            }
            canonical.append(current);
            cursor++;
        }
        return cursor;
    }

    /**
     * "--" starts a comment only when followed by the end of text, whitespace or a control
     * character, so "1--1" stays an expression.
     */
    private static boolean isDoubleDashComment(String sqlText, int cursor) {
        if (sqlText.charAt(cursor) != '-' || cursor + 1 >= sqlText.length() ||
                sqlText.charAt(cursor + 1) != '-') {
            return false;
        }
        return cursor + 2 >= sqlText.length() || Character.isWhitespace(sqlText.charAt(cursor + 2)) ||
                Character.isISOControl(sqlText.charAt(cursor + 2));
    }

    /**
     * Returns the index of the first \r or \n at or after cursor, or the text length.
     */
    private static int findLineEnd(String sqlText, int cursor) {
        while (cursor < sqlText.length() && sqlText.charAt(cursor) != '\n' && sqlText.charAt(cursor) != '\r') {
            cursor++;
        }
        return cursor;
    }

    /**
     * The source between the previous token's end and the next token's start is copied verbatim.
     * Comment and hint tokens become one space. Every other token is copied from its source slice,
     * so case and quoting are kept. At EOF the trailing gap is copied before returning.
     */
    private static String normalizeCommentsOnce(String sqlText) {
        SourceAwareMySqlLexer lexer = new SourceAwareMySqlLexer(sqlText);
        StringBuilder normalized = new StringBuilder(sqlText.length() + 1);
        int cursor = 0;
        while (true) {
            lexer.nextToken();
            Token token = lexer.token();
            int tokenStart = lexer.tokenStart();
            int tokenEnd = lexer.pos();
            normalized.append(sqlText, cursor, tokenStart);
            if (token == Token.EOF) {
                return normalized.toString();
            }
            if (token == Token.LINE_COMMENT || token == Token.MULTI_LINE_COMMENT) {
                normalized.append(' ');
            } else if (token == Token.HINT) {
                normalized.append(' ');
            } else {
                normalized.append(sqlText, tokenStart, tokenEnd);
            }
            cursor = tokenEnd;
        }
    }

    /**
     * If the body starts with at least five digits, the first five characters are dropped; shorter
     * digit runs leave it unchanged. Example: "8000012 x" gives "12 x", while "123 x" stays as it
     * is.
     */
    private static String executableCommentBody(String body) {
        int digitEnd = 0;
        while (digitEnd < body.length() && Character.isDigit(body.charAt(digitEnd))) {
            digitEnd++;
        }
        if (digitEnd < 5) {
            return body;
        }
        return body.substring(5);
    }

    /**
     * Exposes the lexer's startPos so normalizeCommentsOnce can copy each token's exact source
     * range.
     */
    private static class SourceAwareMySqlLexer extends MySqlLexer {
        SourceAwareMySqlLexer(String sqlText) {
            super(sqlText, false, false);
        }

        int tokenStart() {
            return this.startPos;
        }
    }
}
