// Oracle-mode statement list: the statements and their first token, not their inner syntax.
parser grammar OBParser;

options { tokenVocab = OBLexer; }

sql_stmt: stmt_list;

// One statement (with an optional ';') up to EOF; or several, whose list then holds no EOF.
stmt_list
    : stmt SEMI? EOF
    | stmt SEMI more_stmts
    | EOF
    ;

more_stmts: (stmt | SEMI)+ EOF;

stmt
    : (SELECT | WITH | LPAREN | INSERT | UPDATE | DELETE | MERGE | EXPLAIN | DESC | DESCRIBE | SHOW
        | SET | COMMIT | ROLLBACK | SAVEPOINT | CREATE | ALTER | DROP | TRUNCATE | RENAME | COMMENT
        | GRANT | REVOKE | AUDIT | NOAUDIT | CALL | LOCK | ANALYZE | PURGE | FLASHBACK)
      (~SEMI)*
    ;
