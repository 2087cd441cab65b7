package dbedit.internal.core;

import dbedit.core.DataException;
import dbedit.core.IColumn;
import dbedit.core.IColumnPair;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IExpression;
import dbedit.core.IForeignKeyRef;
import dbedit.core.IIndex;
import dbedit.core.IKeyRef;
import dbedit.core.IOperator;
import dbedit.core.IQueryBuilder;
import dbedit.core.ITable;
import dbedit.core.ITerm;
import dbedit.core.IType;
import dbedit.core.queries.ColumnDescriptor;
import dbedit.core.queries.Constraint;
import dbedit.core.queries.CreateTableQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.Assert;

/**
 * Builds SQL text only and executes nothing. setInitialDatabase must run first, because most
 * builders read the database or its JDBC manager.
 */
public class DefaultQueryBuilder implements IQueryBuilder{

    private JdbcManager jdbcManager;
    private Database fDatabase;
    
    /** 
     * @see IQueryBuilder#setInitialDatabase(IDatabase)
     */
    public void setInitialDatabase(IDatabase database) {
        // This may be called only once, with a Database. The JDBC manager is taken from that same
        // database, so both fields always come from one source.
        Assert.isLegal(database instanceof Database);
        Assert.isLegal(fDatabase == null, "Cannot reassign database");
        fDatabase = (Database) database;
        jdbcManager = fDatabase.space.getJdbcManager();
    }
	
	/** 
	 * @see dbedit.core.IQueryBuilder#createExpression(java.lang.Object, java.lang.Object, int, boolean)
	 */
	public IExpression createExpression (Object leftOperand, Object rightOperand, int operatorType, boolean quotedIdentifiers) { 
	    // This short form always builds a case-sensitive, exact-match expression and guesses the
	    // type mask from the right operand.
	    return createExpression(leftOperand, rightOperand, operatorType, determineTypeMask(rightOperand),
	            true, true, quotedIdentifiers);
	}
	
	
	/**
	 * Returns a guessed type mask from the given right operant. If it is unclear
	 * what the type shall be, default will be used
	 * @return the type mask
	 * @param rightOperand
	 */
	private int determineTypeMask (Object rightOperand) { 
	    // Double and Float are tested before Number because they are Numbers too; reversing the
	    // order would give them mask IType.INT instead of IType.REAL.
	    if ((rightOperand instanceof Double) || 
	        (rightOperand instanceof Float)) 
	        return IType.REAL;
	    if (rightOperand instanceof Number)
	        return IType.INT;
	    if (rightOperand instanceof Date)
	        return IType.DATETIME;
	    if (rightOperand instanceof String)
	        return IType.CHARACTER;
	    // fall back to standard
	    return 0;
	}
	
	/** 
	 * @see IQueryBuilder#createExpression(Object, Object, int, int, boolean, boolean, boolean)
	 */
	public IExpression createExpression (
	        Object leftOperand, Object rightOperand, 
	        int operatorType, int typeMask, 
	        boolean caseSensitive, boolean exactMatch, boolean quotedIdentifiers) {
	        
	    // create an operator first
	    IOperator operator = new Operator(rightOperand != null ? 
					operatorType == IOperator.EQ && typeMask == IType.BINARY ?
						IOperator.LIKE : operatorType :
					IOperator.IS);
		
		// prepare right operand
		if (!(rightOperand instanceof ITerm) && !(leftOperand instanceof ITerm))
			if (rightOperand == null)
				rightOperand = Term.NULL;
				
		// A null right operand becomes Term.NULL only when neither operand is already a term. If
		// the left operand is a term, a null right operand stays null.
		return new Expression(internalCreateTerm(leftOperand, typeMask, caseSensitive, exactMatch, quotedIdentifiers), 
						internalCreateTerm(rightOperand, typeMask, caseSensitive, exactMatch, quotedIdentifiers),
						operator); 
	}
	
	private ITerm internalCreateTerm (
	        Object value, int typeMask, 
	        boolean caseSensitive, boolean exactMatch, boolean quotedIdentifiers) { 
		
	    // do we have null as the value or already a term?
	    if (value == null)
	        return null;
	    // An existing term is returned as is; the case, match and quoting flags do not apply to
	    // it.
	    if (value instanceof ITerm)
	        return (ITerm) value;
	    
	    // is it an element from the model?
	    if (value instanceof IDbElement) {
	        // A model element becomes its name rather than a literal. When not case-sensitive, it
	        // is wrapped as lower(name) to pair with the lowercased literal.
	        IDbElement element = (IDbElement) value;
	        String name = element.getCompleteName(quotedIdentifiers);
	        if (!caseSensitive)
	            name = new StringBuffer("lower(").append(name).append(")").toString();
	        return new Term(name);
	   	}
		
		// value to string; numeric values are used as they are
		boolean numeric = typeMask == IType.INT || typeMask == IType.REAL;
		
		// Values with type mask IType.INT or IType.REAL go into the term as the object itself, with
		// no quoting, escaping, lowercasing or wildcards.
		if (!numeric) {
			// Single quotes are doubled before the value is wrapped in quotes, so the wrapping
			// quotes are not doubled too. For example, O'Neil, not case-sensitive and not exact,
			// becomes '%o''neil%'.
			String stringValue = String.valueOf(value);
			
			// replace important chars
			stringValue = CoreUtilities.replace(stringValue, "'", "''", 0);
				
			if (!caseSensitive)
				stringValue = stringValue.toLowerCase();
			
			if (!exactMatch)
				stringValue = new StringBuffer("%").append(stringValue).append("%").toString();
				
			value = new StringBuffer("'").append(stringValue).append("'").toString();
		}
			
		return new Term(value);	
	}
	
	
	/**
	 * Returns an insert-statement for the given table.
	 * @return a String holding the statement
	 * @param completename flag if the table-name has to be fully qualified
	 * @param values the values to insert, must match table-columns in order and count
	 * @throws DataException if the number of values and table's column count does not match
	 */
	public String buildInsertStatement (ITable table, Object[] values, boolean completename, boolean quotedNames) throws DataException {
		StringBuffer sql = new StringBuffer("insert into ");
		
		if (completename)
		    sql.append(table.getCompleteName(quotedNames));
		else
		    appendIdentifier(sql, table.getName(), quotedNames);
    
		sql.append(" (");
		IColumn[] columns = table.getColumns();
		
		for (int i = 0; i < columns.length; ++i) { 
		    IColumn column = columns[i];
		    
			if (i > 0)
				sql.append(", ");
				
			sql.append(column.getCompleteName(quotedNames));
		}
		
		sql.append(") values (");
		
		// This check runs after the column list is built. Values are matched to columns by
		// position, so value i is formatted with the data type of column i.
		if (values.length != columns.length)
			throw new DataException(new StringBuffer("Invalid number of values ").append(values.length).toString());
		
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			
			if (i > 0)
				sql.append(", ");
			
			// is it binary data? 
			if (value instanceof byte[])
				sql.append("x'").append(toBinary((byte[]) value)).append('\'');
			
			else
				sql.append(jdbcManager.getValueString(columns[i].getDataType(), value));
		}
		sql.append(")");
		
		return sql.toString();
	}
	
	/**
	 * @see IQueryBuilder#buildCreateIndexStatement(IIndex, boolean, boolean)
	 */
	public String buildCreateIndexStatement(IIndex index, boolean fullname, boolean quotedNames) {
		// Unique indexes, including primary keys, go through alter table add constraint. Only
		// non-unique ones become create index statements.
		if (!index.isUnique())
		    return internalBuildIndexStatement(index, fullname, quotedNames);
		
		else
		    return buildAlterTableStatement(index, fullname, quotedNames);
	};
	
	private String internalBuildIndexStatement (IIndex index, boolean fullname, boolean quotedNames) { 
	    
		StringBuffer sql = new StringBuffer("create ");
		
		if (index.isUnique())
			sql.append("unique ");
			
		sql.append("index ");
		
		if (fullname)
		    sql.append(index.getCompleteName(quotedNames));
		else 
		    appendIdentifier(sql, index.getName(), quotedNames);
		
		sql.append(" on ");
		
		if (fullname)
		    sql.append(index.getTable().getCompleteName(quotedNames));
        else
            appendIdentifier(sql, index.getTable().getName(), quotedNames);
		
        sql.append(" (");
        
		IIndex.IIndexColumn[] columns = index.getColumns();
		
		for (int i = 0; i < columns.length; i++) { 
		    IIndex.IIndexColumn column = columns[i];
		    
		    if (i > 0)
				sql.append(", ");
			
			sql.append(column.getCompleteName(quotedNames));
			
			// Sort sequences other than 'A' and 'D' add no direction, which leaves the database
			// default.
			if (column.getSortSequence() == 'A')
				sql.append(" asc");
			
			else if (column.getSortSequence() == 'D')
				sql.append(" desc");
		}
		sql.append(")");
		
		return sql.toString();
	}
	
	/**
	 * Index type 9 produces a primary key constraint; any other type produces a unique constraint.
	 */
	public String buildAlterTableStatement (IIndex index, boolean fullname, boolean quotedNames) { 

	    // create a basic alter table statement
	    StringBuffer sql = new StringBuffer("alter table ");
	    if (fullname)
	        sql.append(index.getTable().getCompleteName(quotedNames));
	    else 
	        appendIdentifier(sql, index.getTable().getName(), quotedNames);
	    
	    sql.append(" add constraint ");
	    if (fullname)
	        sql.append(index.getCompleteName(quotedNames));
	    else
	        appendIdentifier(sql, index.getName(), quotedNames);
	    
	    // append conditions
	    // we have primary...
        if (index.getIndexType() == IIndex.INDEX_PRIMARY_KEY)
            sql.append(" primary key (");
        else
            sql.append(" unique (");
            
        IIndex.IIndexColumn[] columns = index.getColumns();
			
		for (int i = 0; i < columns.length; i++) {
			 
			if (i > 0)
				sql.append(", ");
			
			sql.append(columns[i].getCompleteName(quotedNames));
		}
		sql.append(")");
		
		return sql.toString();
	}
	
	
	
	
	/**
	 * @see IQueryBuilder#buildAlterTableStatement
	 */
	public String buildAlterTableStatement (IForeignKeyRef keyRef, boolean fullname, boolean quotedNames) { 
	    
		StringBuffer sql = new StringBuffer("alter table ");
		
		if (fullname)
		    sql.append(keyRef.getTable().getCompleteName(quotedNames));
		else
		    appendIdentifier(sql, keyRef.getTable().getName(), quotedNames);
			
		sql.append(" add constraint ");
		if (fullname)
		    sql.append(keyRef.getCompleteName(quotedNames));
		else
		    appendIdentifier(sql, keyRef.getName(), quotedNames);
		    
		sql.append(" foreign key (");
		
		IColumnPair[] pairs = keyRef.getPairs();
		StringBuffer refSql = new StringBuffer(" (");
		
		for (int i = 0; i < pairs.length; i++) { 
		    IColumnPair pair = pairs[i];
		    
			// Both column lists are built in the same loop, so origin and referrer columns stay
			// paired by position and equal in number.
			if (i > 0) {
				sql.append(", ");
				refSql.append(", ");
			}  
				
			sql.append(pair.getOrigin().getCompleteName(quotedNames));
			refSql.append(pair.getReferrer().getCompleteName(quotedNames));
		}
		
		sql.append(") references ");
		refSql.append(")");
		
		ITable origin = keyRef.getReference().getOrigin();
		
		// The referenced table is unqualified only when it shares the container of the referencing
		// table and fullname is false. Otherwise its complete name is used, even when fullname is
		// false.
		if (origin.getContainer() == keyRef.getTable().getContainer() && !fullname)
		    appendIdentifier(sql, origin.getName(), quotedNames);
		else
		    sql.append(keyRef.getReference().getOrigin().getCompleteName(quotedNames));
		    
		sql.append(refSql.toString());
			
		sql.append(" on delete ");
		
		switch (keyRef.getDeleteRule()) { 
		
			case IKeyRef.RULE_RESTRICT: 
				sql.append("restrict");
			    
			    break;
			
			case IKeyRef.RULE_CASCADE:
				sql.append("cascade");
			    break;
			
			case IKeyRef.RULE_SET_NULL:
				sql.append("set null");
				
			    break; 
				
			case IKeyRef.RULE_NO_ACTION:
				sql.append("no action");
			    
			    break;

		} 
		
		sql.append(" on update ");
		
		switch (keyRef.getUpdateRule()) { 
		
			case IKeyRef.RULE_RESTRICT: 
				sql.append("restrict");
			    break;
				
			case IKeyRef.RULE_CASCADE:
				sql.append("cascade");
			    break;
				
			case IKeyRef.RULE_SET_NULL:
				sql.append("set null");
			    break;
				
			case IKeyRef.RULE_NO_ACTION:
				sql.append("no action");
			    break;
		}
		return sql.toString();
	}
	
	/**
	 * @see IQueryBuilder#buildCreateTableStatement(ITable, boolean, boolean, boolean)
	 */
	public String buildCreateTableStatement (ITable table, boolean fullname, boolean complete, boolean quotedNames) throws DataException { 
		// create the basic create table statement
		StringBuffer sql = new StringBuffer("create table ");
		
		if (fullname)
		    sql.append(table.getCompleteName(quotedNames));
		else
		    appendIdentifier(sql, table.getName(), quotedNames);
		
        // append the column-definitions
		sql.append(" (");
		IColumn[] columns = table.getColumns();
		
		for (int i = 0; i < columns.length; i++) { 
		    IColumn column = columns[i];
		    int type = column.getDataType();
		    int length = column.getLength();
		    
		    if (i > 0)
				sql.append(", ");
			
			sql.append(column.getCompleteName(quotedNames));
			sql.append(" ");
			sql.append(column.getTypeName());
		
			// append type length if needed. the JDBC API does not know if a type
			// is signed; if given length is > max postitive range, we believe the type is signed
		    if (!matchesSignedPrecision(type, length)) { 
		    // todo add signed to sql
		    }
		    // for some types it is important to express they have limited length
			if (isParameterType(type) && length > 0) {
			    sql.append("(");
			    sql.append(length);
			    sql.append(")");
			}
			
			if (!column.isNullable())
				sql.append(" not null");
		}
		
		if (complete) {
		    IIndex[] indices = table.getIndexes();
		    IIndex primary = table.getPrimaryKey();
		    IForeignKeyRef[] refs = table.getForeignKeyRefs();
		    List pNames = new ArrayList();
		    
		    // Each constraint carries a leading ", " so it follows the last column definition in
		    // the same parenthesis.
		    if (primary != null) {
		        // do not write primary keys again
		        pNames.add(primary.getName());
		        
		        // write primary constraint
		        sql.append(", ");
	            sql.append(buildPrimaryConstraint(primary, quotedNames));
		    }
		    
		    // add some more unique constraints
		    for (int k = 0; k < indices.length; k++) {
		        // The primary key is skipped by name match. Every other unique index is then written
		        // as a unique constraint.
		        if (pNames.contains(indices[k].getName()) || !indices[k].isUnique())
		            continue;
		            
		        sql.append(", ");
		        sql.append(buildUniqueConstraint(indices[k], quotedNames));
		    }
		    // add foreign key references
		    for (int k = 0; k < refs.length; k++) {
		        sql.append(", ");
		        sql.append(buildReferenceConstraint(refs[k], quotedNames));
		    }
		    
		}
		// end statement
		sql.append(")");
		
		
		
		return sql.toString();
	}
	
	/**
	 * Builds the primary key constraint for a create table statement
	 * @param element the index which shall define the primary key fields
	 * @param quotedNames TRUE to add quotes (necessary?) 
	 * @return a String for inclusion in create table stattement
	 */
	private String buildPrimaryConstraint (IIndex element, boolean quotedNames) {
	    
	    StringBuffer sb = new StringBuffer();
	    
	    sb.append("constraint ");
	    sb.append(element.getCompleteName(quotedNames));
	    sb.append(" primary key (");

	    IIndex.IIndexColumn[] columns = element.getColumns();
	    for (int i = 0; i < columns.length; i++) {
	        if (i > 0)
	            sb.append(", ");
	        sb.append(columns[i].getCompleteName(quotedNames));
	    }
	    sb.append(")");	    
	    return sb.toString();
	}
	
	private String buildUniqueConstraint (IIndex element, boolean quotedNames) {
	    
	    StringBuffer sb = new StringBuffer();
	    
	    sb.append("constraint ");
	    sb.append(element.getCompleteName(quotedNames));
	    sb.append(" unique (");
	    
	    IIndex.IIndexColumn[] columns = element.getColumns();
	    for (int i = 0; i < columns.length; i++) {
	        if (i > 0)
	            sb.append(", ");
	        sb.append(columns[i].getCompleteName(quotedNames));
	    }
	    sb.append(")");	    
	    return sb.toString();
	}
	
	private String buildReferenceConstraint (IForeignKeyRef element, boolean quotedNames) {
	    
	    StringBuffer sb = new StringBuffer();
	    
	    sb.append("constraint ");
	    sb.append(element.getCompleteName(quotedNames));
	    sb.append(" foreign key");
	    
	    sb.append(" (");
	    
	    // print column names
	    IColumnPair[] pairs = element.getPairs();
	    for (int i = 0; i < pairs.length; i++) {
	        if (i > 0)
	            sb.append(", ");
	        sb.append(pairs[i].getOrigin().getCompleteName(quotedNames));
	    }
	    
	    sb.append(") references ");
	    sb.append(element.getReference().getOrigin().getCompleteName(quotedNames));
	    sb.append(" (");
	    
	    for (int i = 0; i < pairs.length; i++) {
	        if (i > 0) 
	            sb.append(", ");
            sb.append(pairs[i].getReferrer().getCompleteName(quotedNames));
	    }
	    
	    sb.append(")");
	    return sb.toString();
	}

	/* (non-Javadoc)
	 * @see dbedit.core.IQueryBuilder#buildCreateSchemaStatement(java.lang.String, java.lang.String, boolean)
	 */
	public String buildCreateSchemaStatement(
			String catalogName, String schemaName, boolean quotedNames) {

		StringBuffer sql = new StringBuffer("create schema ");
		String name = fDatabase.getCompleteTableName(catalogName, schemaName, null);
		sql.append(quotedNames ? name : fDatabase.removeQuotes(name));
		
		return sql.toString();
	}
	
	/**
	 * Builds the SQL string necessary to create a table using JDBC's createStatement().execute(). 
	 * The column descriptors and constraints must be set in the given query.
	 * @param query the query holding table name, columns and constraints
	 * @return the create table statement
	 * @see java.sql.Statement#execute(String)
	 */
	public String buildCreateTableStatement(CreateTableQuery query) {
	
		StringBuffer sql = new StringBuffer();
		sql.append("create table ");
		boolean quoteIdentifiers = query.useQuotedIdentifiers();
		
		String name = fDatabase.getCompleteTableName(query.getCatalogName(), query.getSchemaName(), query.getTableName());
		// Without quoted identifiers, removeQuotes is applied to the complete name, so the emitted
		// table name is unquoted.
		if (!quoteIdentifiers) {
		    name = fDatabase.removeQuotes(name);
		}
		sql.append(name);
		// get columns
		ColumnDescriptor[] descriptors = query.getColumnDescriptors();
		sql.append(" (");
		
		// append column definitions
		for (int i = 0; i < descriptors.length; i++) {
			ColumnDescriptor descriptor = descriptors[i];
			
			if (i > 0)
				sql.append(',');
			
			appendIdentifier(sql, descriptor.getName(), quoteIdentifiers);
			sql.append(' ');
			sql.append(descriptor.getTypeString());
			
			// append type length if needed.
		    if (isParameterType(descriptor.getType()) && descriptor.getTypeLength() > 0) {
		    	 sql.append(" (");
				 sql.append(descriptor.getTypeLength());
				 sql.append(')');
		    }
		    sql.append(descriptor.isNullable() ? "" : " not null");
		
		}
		
		// append constraints
		Constraint[] constraints = query.getConstraints();
		for (int i = 0; i < constraints.length; i++) {
			Constraint constraint = constraints[i];
			// The clause builders start with ", constraint" themselves, so no separator is added
			// here. Constraint types other than 1, 2 and 3 are skipped without error.
			switch (constraint.getType()) {
				case Constraint.FOREIGN_KEY:
					sql.append(getForeignContraintClause(constraint, quoteIdentifiers));
					break;
				case Constraint.PRIMARY_KEY:
					sql.append(getPrimaryConstraintClause(constraint, quoteIdentifiers));
					break;
				case Constraint.UNIQUE:
					sql.append(getUniqueConstraintClause(constraint, quoteIdentifiers));
			}
		}
		sql.append(')');
		return sql.toString();
	}
	
	
	/**
	 * Appends the identifier to the buffer, surrounded by the database's
	 * identifier quote if requested.
	 */
	private void appendIdentifier(StringBuffer sb, String identifier, boolean quoteIdentifiers) {
		// The database's identifier quote is placed on both sides of the name; without quoting,
		// the name is appended as given.
		if (quoteIdentifiers)
		    sb.append(fDatabase.identifierQuote);
		sb.append(identifier);
		if (quoteIdentifiers)
		    sb.append(fDatabase.identifierQuote);		
	}
	
	private String getPrimaryConstraintClause(Constraint constraint, boolean quoteIdentifiers) {
		StringBuffer clause = new StringBuffer();
		
		ColumnDescriptor[] pkDesc = constraint.getColumnDescriptors();
		clause.append(", constraint ");
		appendIdentifier(clause, constraint.getName(), quoteIdentifiers);		
		clause.append(" primary key (");	

		for (int i = 0; i < pkDesc.length; i++) {
			if (i > 0)
				clause.append(", ");
			appendIdentifier(clause, pkDesc[i].getName(), quoteIdentifiers);			
		}
		clause.append(")");
		return clause.toString();
	}
	
	private String getUniqueConstraintClause(Constraint constraint, boolean quoteIdentifiers) {
		StringBuffer clause = new StringBuffer();
		
		ColumnDescriptor[] desc = constraint.getColumnDescriptors();
		clause.append(", constraint ");
		appendIdentifier(clause, constraint.getName(), quoteIdentifiers);
		clause.append(" unique (");
		
		for (int i = 0; i < desc.length; i++) {
			if (i > 0)
				clause.append(", ");
			appendIdentifier(clause, desc[i].getName(), quoteIdentifiers);
		}
		clause.append(")");
		return clause.toString();		
	}
	
	private String getForeignContraintClause(Constraint constraint, boolean quoteIdentifiers) {
		StringBuffer clause = new StringBuffer();
		ColumnDescriptor cDesc[] = constraint.getColumnDescriptors();
		ColumnDescriptor fDesc[] = constraint.getReferenceDescriptors();
		clause.append(", constraint ");
		appendIdentifier(clause, constraint.getName(), quoteIdentifiers);
		
		clause.append(" foreign key (");
		for (int i = 0; i < cDesc.length; i++) { 
				if (i > 0)
					clause.append(", ");  					
				appendIdentifier(clause, cDesc[i].getName(), quoteIdentifiers);	
		}
		clause.append(")");
		// With no reference descriptors, the clause ends after the column list and has no
		// references part.
		if (fDesc.length == 0)
			return clause.toString();
		clause.append(" references ");
		// the referenced table is taken from the first reference descriptor
		String ref = fDatabase.getCompleteTableName(fDesc[0].getCatalogName(), fDesc[0].getSchemaName(), fDesc[0].getTableName());		
		if (!quoteIdentifiers)
		    ref = fDatabase.removeQuotes(ref);
		clause.append(ref);
		clause.append(" (");
		for (int i = 0; i < fDesc.length; i++) {
			if (i > 0)
				clause.append(", ");
			appendIdentifier(clause, fDesc[i].getName(), quoteIdentifiers);
		}
		clause.append(")");
		return clause.toString();		
	}
	
	/**
	 * The JDBC driver is not required to indicate if a type can be turned from unsigned
	 * to signed. For most types we think this is not possible; therefor we check the given
	 * precision to figure out if the user wants to create a signed type. This works fine
	 * as long as no one creates very long signed types.
	 * @param type the java.sql.Types-type
	 * @param precision maximum length of the type
	 * @return true if the type can be signed and has a legal length for signed types
	 */
	protected boolean matchesSignedPrecision (int type, int precision) { 
	    
	    // The result is true only for the exact precision listed for each integer type, and true
	    // for all other types. For example, TINYINT gives true for 3 and false for 4.
	    switch (type) { 
	    
	        case java.sql.Types.TINYINT:
	            if (precision == 3) 
	                return true;
	            return false;
	        
	        case java.sql.Types.BIGINT: 
	            if (precision == 12)
	                return true;
	            return false;
	            
	        case java.sql.Types.INTEGER:
	            if (precision == 9) 
	                return true;
	            return false;
	            
	        case java.sql.Types.SMALLINT:
	            if (precision == 2)
	                return true;
	            return false;
	            
	        default: 
	            return true;
	    }
	}
	
	/**
	 * Returns true if the specified type shall get the length of the corresponding column
	 * appended to its type name (e. g. "char (10)").
	 * @param type the java.sql.Types-int id
	 */
	public boolean isParameterType (int type) {
	    // Types not listed here never get a length suffix, whatever length the column reports.
	    switch (type) { 
	    
	        case java.sql.Types.BINARY:
	        case java.sql.Types.BLOB:
	        case java.sql.Types.CHAR :
	        case java.sql.Types.CLOB: 
	        case java.sql.Types.DECIMAL:
	        case java.sql.Types.FLOAT: 
	        case java.sql.Types.LONGVARBINARY: 
	        case java.sql.Types.LONGVARCHAR: 
	        case java.sql.Types.NUMERIC: 
	        case java.sql.Types.REF: 
	        case java.sql.Types.VARBINARY: 
	        case java.sql.Types.VARCHAR: 
	            return true;
	    }
	    return false;
	}
	
	/**
	 * Converts the given byte-array to a textual repesentation. In practice,
	 * this is a helper method which is used in order to add binary data
	 * in an SQL insert statement. If the given array is null, then null is returned.
	 * @return a String representing the binary data in the given byte-array
	 * @param buf a byte-array
	 */
	public static String toBinary (byte[] buf) { 
	    // A null array gives null and an empty array gives an empty string. No quotes or prefix
	    // are added, so the caller must build the literal.
	    if (buf == null)
	        return null;
	    
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < buf.length; i++) {
			// Masking with 0xFF turns negative bytes into 00..ff instead of a sign-extended
			// eight-digit value. For example, -1 gives "ff" and 10 gives "a", which is padded to
			// "0a".
			String hx = Integer.toHexString(buf[i] & 0xFF);
		    
			for (int j = hx.length(); j < 2; j++)
				sb.append('0');
			
			sb.append(hx);
		}
		return sb.toString();
	}	
	
	/**
	 * @see IQueryBuilder#replaceQuote(String, String)
	 */
	public String replaceQuote (String string, String placeHolder) { 
	    // Every occurrence of the placeholder becomes the database's identifier quote.
	    return CoreUtilities.replace(string, placeHolder, fDatabase.identifierQuote, 0);
	}
	
    /**
     * @see IQueryBuilder#replace(String, String, String)
     */
    public String replace (String value, String oldSub, String newSub) { 
    	StringBuffer sb = new StringBuffer();
    
    	boolean inQuote = false;
    	int i = 0;
    	int matchIndex = 0;
    	// oldSub must be non-empty; oldChars[0] is read on the first unquoted character.
    	char[] oldChars = oldSub.toCharArray();
    	// With an empty identifier quote, Character.MAX_VALUE stands in, so only single quotes
    	// start or end a quoted section.
    	char quote = fDatabase.identifierQuote.length() > 0 ? fDatabase.identifierQuote.charAt(0) : Character.MAX_VALUE;
    	int match = 0;
    	int valueLength = value.length();
    	int oldLength = oldSub.length();
    	
    	for (int j = 0; j < valueLength; j++) {
    	    char c = value.charAt(j);
    		
    		// quoted?
        	if (c == quote || c == '\'') { 
    			inQuote = !inQuote;
            } 
    	    
    	    else if (c == oldChars[matchIndex] && !inQuote) {
    	        // remember position if fist match
    	        if (matchIndex == 0) 
    	            match = j;
    	        
    			// on match htere is nothing happen at least for this loop
    	        matchIndex++;
    			// On a full match, the text since the last match is copied, then newSub, and
    			// scanning resumes right after the matched text. For example, replace("a.b '.'",
    			// ".", "_") gives "a_b '.'".
    			if (matchIndex == oldChars.length) { 
    			    // we have a match; append some parts
    			    if (match > 0)
    			    	sb.append(value.substring(i, match));
    				
    				sb.append(newSub);
    				i = match + oldLength;
    				j = i - 1; // the loop increment continues at i
    				matchIndex = 0; // reset for next run
    			}
    		}
    		else { // no match, reset counter
    			if (matchIndex > 0) { 
    				matchIndex = 0;
    				// On a partial match that then fails, scanning restarts one character after
    				// where that match began, because the loop increments j past match. For
    				// example, "aab" with oldSub "ab" still finds the match at index 1.
    				j = match; // reset counter so that matching can continue
    			}
    		}
    	}
		// append rest
		sb.append(value.substring(i));
		
		return sb.toString();
    }
    
	/**
	 * Returns the java.sql.Types.XXX string for the given data type id
	 * @param dataType
	 * @return String
	 */
	public String getTypeString(int dataType) {
		return CoreUtilities.getTypeString(dataType);
	}

	/**
	 * Returns the java.sql.Types.XXX integer code for the given data type name
	 * @param typeString the data type as string
	 * @return the type code
	 */
	public int getDataType(String typeString) {
		return CoreUtilities.getType(typeString);
	}

}
