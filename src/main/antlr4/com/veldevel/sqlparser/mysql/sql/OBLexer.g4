// Tokens of MySQL-mode SQL text, just enough to split it into statements and tell their kind:
// quoted text and comments are single tokens, so a ';' inside them never ends a statement.
lexer grammar OBLexer;

options { caseInsensitive = true; }

SELECT: 'select'; WITH: 'with'; INSERT: 'insert'; UPDATE: 'update'; DELETE: 'delete';
REPLACE: 'replace'; EXPLAIN: 'explain'; DESC: 'desc'; DESCRIBE: 'describe'; SHOW: 'show';
USE: 'use'; SET: 'set'; COMMIT: 'commit'; ROLLBACK: 'rollback'; SAVEPOINT: 'savepoint';
RELEASE: 'release'; BEGIN: 'begin'; START: 'start'; CREATE: 'create'; ALTER: 'alter';
DROP: 'drop'; TRUNCATE: 'truncate'; RENAME: 'rename'; GRANT: 'grant'; REVOKE: 'revoke';
CALL: 'call'; DO: 'do'; HANDLER: 'handler'; LOAD: 'load'; LOCK: 'lock'; UNLOCK: 'unlock';
KILL: 'kill'; FLUSH: 'flush'; ANALYZE: 'analyze'; OPTIMIZE: 'optimize'; PURGE: 'purge';
PREPARE: 'prepare'; EXECUTE: 'execute'; DEALLOCATE: 'deallocate'; XA: 'xa'; HELP: 'help';

SEMI: ';';
LPAREN: '(';
RPAREN: ')';

STRING: '\'' ('\\' . | '\'\'' | ~['\\])* '\'' | '"' ('\\' . | '""' | ~["\\])* '"';
QUOTED_ID: '`' ('``' | ~'`')* '`';
ID: [a-z0-9_$\u0080-\uFFFF]+;

BLOCK_COMMENT: '/*' .*? '*/' -> channel(HIDDEN);
// '--' starts a comment only when followed by a blank or the end of a line.
LINE_COMMENT: ('#' ~[\r\n]* | '--' [ \t\f] ~[\r\n]* | '--' ('\r'? '\n' | EOF)) -> channel(HIDDEN);
WS: [ \t\r\n\f]+ -> channel(HIDDEN);

// Any other single character; an unclosed quote matches no rule and is a syntax error.
OTHER: ~[ \t\r\n\f'"`;()];
