// MySQL-mode statement list: the statements and their first token, not their inner syntax.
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
    : (SELECT | WITH | LPAREN | INSERT | UPDATE | DELETE | REPLACE | EXPLAIN | DESC | DESCRIBE | SHOW
        | USE | SET | COMMIT | ROLLBACK | SAVEPOINT | RELEASE | BEGIN | START | CREATE | ALTER | DROP
        | TRUNCATE | RENAME | GRANT | REVOKE | CALL | DO | HANDLER | LOAD | LOCK | UNLOCK | KILL
        | FLUSH | ANALYZE | OPTIMIZE | PURGE | PREPARE | EXECUTE | DEALLOCATE | XA | HELP)
      (~SEMI)*
    ;
