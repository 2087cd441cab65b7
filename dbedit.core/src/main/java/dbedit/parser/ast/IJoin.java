/*
 * Join node with one bit per join flag, so flags can be combined: LEFT_JOIN | OUTER_JOIN gives 20.
 */
package dbedit.parser.ast;

/** Represents join clause of a sql statement.*/
public interface IJoin extends IExpression {
    int CROSS_JOIN = 1;
    int INNER_JOIN = 2;
    int OUTER_JOIN = 4;
    int UNION = 8;
    int LEFT_JOIN = 16;
    int RIGHT_JOIN = 32;
    int FULL_JOIN = 64;
    int NATURAL = 128;
    
    IAst getTableRef();
    int getJoinType();
    IAst[] getColumnList();
    IAst getJoinCondition();
}
