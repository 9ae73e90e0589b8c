// Tokens of Oracle-mode SQL text, just enough to split it into statements and tell their kind:
// quoted text (also q'[...]') and comments are single tokens, so a ';' inside them never ends a
// statement.
lexer grammar OBLexer;

options { caseInsensitive = true; }

SELECT: 'select'; WITH: 'with'; INSERT: 'insert'; UPDATE: 'update'; DELETE: 'delete';
MERGE: 'merge'; EXPLAIN: 'explain'; DESC: 'desc'; DESCRIBE: 'describe'; SHOW: 'show';
SET: 'set'; COMMIT: 'commit'; ROLLBACK: 'rollback'; SAVEPOINT: 'savepoint'; CREATE: 'create';
ALTER: 'alter'; DROP: 'drop'; TRUNCATE: 'truncate'; RENAME: 'rename'; COMMENT: 'comment';
GRANT: 'grant'; REVOKE: 'revoke'; AUDIT: 'audit'; NOAUDIT: 'noaudit'; CALL: 'call';
LOCK: 'lock'; ANALYZE: 'analyze'; PURGE: 'purge'; FLASHBACK: 'flashback';

SEMI: ';';
LPAREN: '(';
RPAREN: ')';

QSTRING: 'n'? 'q\'' ('[' .*? ']\'' | '{' .*? '}\'' | '(' .*? ')\'' | '<' .*? '>\'');
STRING: '\'' ('\'\'' | ~'\'')* '\'';
QUOTED_ID: '"' ('""' | ~'"')* '"';
ID: [a-z0-9_$#\u0080-\uFFFF]+;

BLOCK_COMMENT: '/*' .*? '*/' -> channel(HIDDEN);
LINE_COMMENT: '--' ~[\r\n]* -> channel(HIDDEN);
WS: [ \t\r\n\f]+ -> channel(HIDDEN);

// Any other single character; an unclosed quote matches no rule and is a syntax error.
OTHER: ~[ \t\r\n\f'";()];
