/*
 * Declares the parser's table sizes, its special symbol and action numbers, and a kind number for
 * each terminal token as interface constants. These are implicitly public static final and can be
 * used unqualified by any class that implements Tokens. The tk_ values form their own numbering
 * and do not index TokenSources.name: tk_identifier is 1, but name[1] is "*".
 */
package dbedit.parser;

/** Parser table constants and token kinds.*/
public interface Tokens extends AddTokens {

    /**
     * Same number as tk_ERROR, which is the largest terminal kind declared below and one less than
     * NT_OFFSET.
     */
    int ERROR_SYMBOL = 556;

    /**
     * 17 is the length of current_timestamp, the longest spelling stored in TokenSources.name.
     */
    int MAX_NAME_LENGTH = 17;
    int NUM_STATES = 582;
    /**
     * Equal to NUM_SYMBOLS (557); ERROR_SYMBOL and tk_ERROR, at 556, sit just below it.
     */
    int NT_OFFSET = 557;
    /**
     * With an upper bound of -1 and a size of 0, a loop from 0 up to SCOPE_UBOUND runs no
     * iterations.
     */
    int SCOPE_UBOUND = -1;
    int SCOPE_SIZE = 0;
    int LA_STATE_OFFSET = 7111;
    /**
     * 32767 is Short.MAX_VALUE, the largest value a Java short can hold.
     */
    int MAX_LA = 32767;
    int NUM_RULES = 736;
    int NUM_TERMINALS = 165;
    int NUM_NON_TERMINALS = 392;
    /**
     * Sum of the two counts above: 165 terminals plus 392 non-terminals gives 557.
     */
    int NUM_SYMBOLS = 557;
    int START_STATE = 3652;
    /**
     * End-of-input symbol, equal to tk_EOF (35); EOLT_SYMBOL below uses the same number, so the
     * two cannot be told apart by value.
     */
    int EOFT_SYMBOL = 35;

    int EOLT_SYMBOL = 35;
    /**
     * ERROR_ACTION directly follows ACCEPT_ACTION: 6374 + 1 = 6375.
     */
    int ACCEPT_ACTION = 6374;
    int ERROR_ACTION = 6375;

    // TERMINAL tokens
    int tk_identifier = 1,
            tk_unsigned_num_lit = 10,
            tk_hex_string_lit = 13,
            tk_char_string_lit = 11,

    tk_all = 106,
            tk_as = 79,
            tk_by = 213,
            tk_corresponding = 289,
            tk_distinct = 252,
            tk_except = 139,
            tk_from = 152,
            tk_intersect = 130,
            tk_order = 140,
            tk_asc = 153,
            tk_desc = 154,
            tk_select = 39,
            tk_where = 161,
            tk_union = 75,
            tk_group = 190,
            tk_having = 162,
            tk_on = 63,
            tk_full = 155,
            tk_left = 169,
            tk_right = 170,
            tk_inner = 171,
            tk_outer = 377,
            tk_cross = 191,
            tk_join = 80,
            tk_natural = 192,
            tk_using = 214,
            tk_is = 131,
            tk_or = 193,
            tk_and = 163,
            tk_not = 8,
            tk_default = 34,
            tk_between = 172,
            tk_in = 173,
            tk_values = 215,
            tk_like = 64,
            tk_some = 174,
            tk_any = 175,
            tk_exists = 107,
            tk_unique = 41,
            tk_match = 176,
            tk_partial = 290,
            tk_overlaps = 194,
            tk_collate = 42,
            tk_create = 46,
            tk_table = 195,
            tk_temporary = 378,
            tk_global = 291,
            tk_local = 253,
            tk_value = 196,
            tk_primary = 125,
            tk_foreign = 216,
            tk_key = 292,
            tk_references = 126,
            tk_pendant = 379,
            tk_commit = 380,
            tk_rows = 381,
            tk_delete = 54,
            tk_preserve = 382,
            tk_check = 72,
            tk_deferrable = 51,
            tk_constraint = 108,
            tk_update = 55,
            tk_cascade = 134,
            tk_set = 156,
            tk_no = 254,
            tk_action = 383,
            tk_insert = 65,
            tk_into = 197,
            tk_overriding = 384,
            tk_system = 385,
            tk_character = 255,
            tk_count = 19,
            tk_with = 132,
            tk_to = 386,
            tk_if = 135,
            tk_end = 293,
            tk_then = 198,
            tk_elseif = 256,
            tk_else = 387,
            tk_begin = 217,
            tk_atomic = 294,
            tk_sqlstate = 257,
            tk_declare = 164,
            tk_handler = 388,
            tk_continue = 295,
            tk_exit = 296,
            tk_undo = 297,
            tk_sqlexception = 298,
            tk_sqlwarning = 299,
            tk_found = 389,
            tk_condition = 258,
            tk_cursor = 390,
            tk_sensitive = 391,
            tk_insensitive = 392,
            tk_asensitive = 393,
            tk_scroll = 300,
            tk_hold = 218,
            tk_without = 301,
            tk_return = 302,
            tk_read = 394,
            tk_only = 395,
            tk_of = 396,
            tk_nulls = 199,
            tk_first = 397,
            tk_last = 398,
            tk_initially = 66,
            tk_immediate = 399,
            tk_user = 303,
            tk_current_date = 400,
            tk_current_time = 401,
            tk_current_timestamp = 402,
            tk_view = 219,
            tk_option = 220,
            tk_cascaded = 403,
            tk_recursive = 304,
            tk_schema = 305,
            tk_authorization = 306,
            tk_add = 307,
            tk_column = 221,
            tk_alter = 56,
            tk_domain = 222,
            tk_drop = 57,
            tk_restrict = 157,
            tk_index = 177,
            tk_grant = 43,
            tk_revoke = 81,
            tk_privileges = 404,
            tk_usage = 259,
            tk_public = 260,
            tk_for = 73,
            tk_collation = 308,
            tk_translation = 309,
            tk_synonym = 405,
            tk_null = 12,
            tk_true = 310,
            tk_false = 311;

    // punctuation and operator tokens
    int tk_ASTERISK = 38,
            tk_LPAREN = 2,
            tk_RPAREN = 9,
            tk_LBRACE = 141,
            tk_RBRACE = 223,
            tk_COMMA = 4,
            tk_DOT = 224,

    tk_PLUS = 6,
            tk_MINUS = 7,
            tk_DIV = 45,

    tk_COLON = 312,
            tk_EQ = 165,
            tk_NE = 178,
            tk_NE2 = 179,
            tk_LT = 76,
            tk_GT = 166,
            tk_LTE = 180,
            tk_GTE = 181,

    tk_SEMICOLON = 47,
            tk_SUBST_OPEN = 15,
            tk_SUBST_CLOSE = 406,

    tk_EXT_DATATYPE = 200,
            tk_EXT_FUNCTION = 20;

    /**
     * tk_EOF repeats EOFT_SYMBOL and EOLT_SYMBOL (35), and tk_ERROR repeats ERROR_SYMBOL (556), so
     * a token kind can be compared directly with those parser constants.
     */
    int
            tk_EOF = 35,
            tk_ERROR = 556;

}
