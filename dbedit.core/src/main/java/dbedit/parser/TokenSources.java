/*
 * Maps numeric token positions to their printable spellings through one public array that a static
 * initializer fills once. Entries 1 to 23 hold punctuation and operators, 24 to 27 the names of
 * token classes matched by pattern, 28 to 163 SQL keywords in lower case, and 164 to 167 special
 * system tokens. These positions are not the tk_ values of Tokens: tk_identifier is 1 there, while
 * name[1] here holds "*" and "identifier" sits at 24, so a lookup must use this table's own
 * numbering.
 */
package dbedit.parser;

/** Defines token source mapped to string.*/
public class TokenSources {

    /**
     * Private, so the class cannot be instantiated elsewhere; it only holds the static table.
     */
    private TokenSources() {
    }

    /**
     * Sized 168 so that the highest assigned index, 167, fits; index 0 is never assigned and stays
     * null, so a lookup with 0 yields null rather than a spelling. Only the array reference is
     * final, so any code can still overwrite its elements.
     */
    public static final String name[] = new String[168];

    static {
        // Runs once when the class is initialized, which happens before any code can read name, so
        // entries 1 to 167 are all set by the time the array is first used.
        name[1] = "*";
        name[2] = "(";
        name[3] = ")";
        name[4] = "[";
        name[5] = "]";
        name[6] = ",";
        name[7] = ".";
        name[8] = "+";
        name[9] = "-";
        name[10] = "/";
        name[11] = ":";
        name[12] = "=";
        name[13] = "<>";
        name[14] = "!=";
        name[15] = "<";
        name[16] = ">";
        name[17] = "<=";
        name[18] = ">=";
        name[19] = ";";
        name[20] = "${";
        name[21] = "}";
        name[22] = "";
        name[23] = "$empty";

        // regex tokens
        name[24] = "identifier";
        // The literal kinds follow identifier in a fixed order: unsigned numbers, then hex
        // strings, then character strings.
        name[25] = "unsigned_num_lit";
        name[26] = "hex_string_lit";
        name[27] = "char_string_lit";

        // keywords
        name[28] = "all";
        name[29] = "as";
        name[30] = "by";
        name[31] = "corresponding";
        name[32] = "distinct";
        name[33] = "except";
        name[34] = "from";
        name[35] = "intersect";
        name[36] = "order";
        name[37] = "asc";
        name[38] = "desc";
        name[39] = "select";
        name[40] = "where";
        name[41] = "union";
        name[42] = "group";
        name[43] = "having";
        name[44] = "on";
        name[45] = "full";
        name[46] = "left";
        name[47] = "right";
        name[48] = "inner";
        name[49] = "outer";
        name[50] = "cross";
        name[51] = "join";
        name[52] = "natural";
        name[53] = "using";
        name[54] = "is";
        name[55] = "or";
        name[56] = "and";
        name[57] = "not";
        name[58] = "default";
        name[59] = "between";
        name[60] = "in";
        name[61] = "values";
        name[62] = "like";
        name[63] = "some";
        name[64] = "any";
        name[65] = "exists";
        name[66] = "unique";
        name[67] = "match";
        name[68] = "partial";
        name[69] = "overlaps";
        name[70] = "collate";
        name[71] = "create";
        name[72] = "table";
        name[73] = "temporary";
        name[74] = "global";
        name[75] = "local";
        name[76] = "value";
        name[77] = "primary";
        name[78] = "foreign";
        name[79] = "key";
        name[80] = "references";
        name[81] = "pendant";
        name[82] = "commit";
        name[83] = "rows";
        name[84] = "delete";
        name[85] = "preserve";
        name[86] = "check";
        name[87] = "deferrable";
        name[88] = "constraint";
        name[89] = "update";
        name[90] = "cascade";
        name[91] = "set";
        name[92] = "no";
        name[93] = "action";
        name[94] = "insert";
        name[95] = "into";
        name[96] = "overriding";
        name[97] = "system";
        name[98] = "character";
        name[99] = "count";
        name[100] = "with";
        name[101] = "to";
        name[102] = "if";
        name[103] = "end";
        name[104] = "then";
        name[105] = "elseif";
        name[106] = "else";
        name[107] = "begin";
        name[108] = "atomic";
        name[109] = "sqlstate";
        name[110] = "declare";
        name[111] = "handler";
        name[112] = "continue";
        name[113] = "exit";
        name[114] = "undo";
        name[115] = "sqlexception";
        name[116] = "sqlwarning";
        name[117] = "found";
        name[118] = "condition";
        name[119] = "cursor";
        name[120] = "sensitive";
        name[121] = "insensitive";
        name[122] = "asensitive";
        name[123] = "scroll";
        name[124] = "hold";
        name[125] = "without";
        name[126] = "return";
        name[127] = "read";
        name[128] = "only";
        name[129] = "of";
        name[130] = "nulls";
        name[131] = "first";
        name[132] = "last";
        name[133] = "initially";
        name[134] = "immediate";
        name[135] = "user";
        name[136] = "current_date";
        name[137] = "current_time";
        name[138] = "current_timestamp";
        name[139] = "view";
        name[140] = "option";
        name[141] = "cascaded";
        name[142] = "recursive";
        name[143] = "schema";
        name[144] = "authorization";
        name[145] = "add";
        name[146] = "column";
        name[147] = "alter";
        name[148] = "domain";
        name[149] = "drop";
        name[150] = "restrict";
        name[151] = "index";
        name[152] = "grant";
        name[153] = "revoke";
        name[154] = "privileges";
        name[155] = "usage";
        name[156] = "public";
        name[157] = "for";
        name[158] = "collation";
        name[159] = "translation";
        name[160] = "synonym";
        // null, true and false are stored as keywords in the last three keyword slots, 161 to 163.
        name[161] = "null";
        name[162] = "true";
        name[163] = "false";

        // special sys tokens
        name[164] = "EXT_DATATYPE";
        // The last four slots come after all keywords; EOF is at 166 here, although tk_EOF in
        // Tokens is 35, which is another place where the two numberings differ.
        name[165] = "EXT_FUNCTION";
        name[166] = "EOF";
        name[167] = "ERROR";
    }




}
