/*
 * Supplies the Eclipse Properties view with read-only details of a database model element.
 * getPropertyDescriptors picks a descriptor array from the element's numeric type code. The view
 * then passes each descriptor's Integer id to getPropertyValue, which casts the element to the
 * interface that id expects. It returns a localized label, a boxed value, or a nested ListSource
 * for key references. Descriptor arrays are built on first request and kept in static fields
 * shared by every instance, and the editing methods do nothing.
 */
package dbedit.ui;

import dbedit.core.IColumn;
import dbedit.core.IColumnPair;
import dbedit.core.IDatabase;
import dbedit.core.IDbElement;
import dbedit.core.IForeignKeyRef;
import dbedit.core.IIndex;
import dbedit.core.IIndex.IIndexColumn;
import dbedit.core.IKeyRef;
import dbedit.core.IPrimaryKeyRef;
import dbedit.core.ITable;
import dbedit.internal.core.CoreUtilities;
import dbedit.ui.internal.SharedMessages;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/** classe PropertySource: gestisce le finestre delle propriet&agrave; */
public class PropertySource implements IPropertySource {
	/**
	 * These constants are the Integer ids stored in the descriptors and matched by the switch in
	 * getPropertyValue. A new property needs a unique value here, a descriptor in the right array,
	 * and a case in that switch.
	 */
	protected static final int ID_NAME = 1, ID_CATALOG = 2, ID_SCHEMA = 3, ID_TABLE = 4,
		ID_TYPE = 5, ID_LENGTH = 6, ID_NULLABLE = 7, ID_PK = 8, ID_FK = 9,
		ID_ITYPE = 10, ID_UNIQUE = 11, ID_CARDINAL = 12, ID_POS = 13,
		ID_SEQU = 14, ID_PAGES = 15, ID_FILTER = 16, ID_DRIVER = 17,
		ID_URL = 18, ID_CONFIG = 19, ID_USER = 20, ID_REFERRER = 21,
		ID_REFERENCE = 22, ID_DELRULE = 23, ID_UPDRULE = 24, ID_DEFERR = 25,
		ID_DBINFO = 26, ID_DRIVER_INFO = 27, ID_INDEX_COLUMN = 28;

	/**
	 * Nested property source for a key reference, with one row per column pair. Each row is
	 * labelled with the pair's origin column name and shows its referrer as table.column. It is
	 * returned as a property value that is itself an IPropertySource, which the Properties view
	 * can expand into child rows. Its element is the key's table.
	 */
	private class ListSource extends PropertySource {
		private IColumnPair[] columnPairs;

		public ListSource(IDbElement element, IColumnPair[] pairs) {
			super(element);
			this.columnPairs = pairs;
		}

		public Object getPropertyValue(Object id)
		{
			// Here the ids are plain array indexes, 0 to length-1, set by getPropertyDescriptors
			// below. They do not refer to the ID_ constants of the outer class.
			int i = ((Integer)id).intValue();
			// An index past the end of the pairs yields null instead of throwing.
			if (i >= columnPairs.length) return null;
			IColumnPair pair = columnPairs[i++];
			// The value is the referrer table's getCompleteName(false), a dot, then the referrer
			// column name. For example, CUSTOMER and ID give CUSTOMER.ID. A null pair shows as an
			// empty string.
			return (pair != null) ?
				new StringBuffer(String.valueOf(pair.getReferrer().getTable().getCompleteName(false)))
					.append(".").append(pair.getReferrer().getName()).toString() :
				"";
		}

		public IPropertyDescriptor[] getPropertyDescriptors() {
			// One descriptor is made per pair, with the pair's index boxed as its id. This loop
			// dereferences every pair, so no entry may be null when descriptors are requested.
			IPropertyDescriptor[] descriptors = new IPropertyDescriptor[columnPairs.length];
			for (int i = 0; i < descriptors.length; i++) {
				descriptors[i] = new PropertyDescriptor(new Integer(i), columnPairs[i].getOrigin().getName());
			}
			return descriptors;
		}
	}

	/**
	 * getPropertyDescriptors calls getType on this without a check, so it must be non-null there.
	 * Only the ID_NAME case in getPropertyValue tolerates null.
	 */
	private IDbElement element;

	/**
	 * These caches are filled lazily by the get*Descriptors methods and then reused, so the
	 * SharedMessages labels are read only once per class. An element type therefore always gets
	 * the same array instance.
	 */
	private static IPropertyDescriptor[] columnDescriptors, indexDescriptors,
		primaryKeyDescriptors, foreignKeyDescriptors, databaseDescriptors,
		tableDescriptors, indexColumnDescriptors, stdDescriptors;

	/** costruttore
	 * @param modelElement l'oggetto per cui si vogliono mostrare le propriet&agrave;
	 */
	public PropertySource(IDbElement modelElement) { this.element = modelElement; }

	/** restituisce il valore editabile secondo l'oggetto
	 * @return Object
	 */
	public Object getEditableValue()
	{
		// An empty string is returned instead of the element itself, since no property here can be
		// edited.
		return "";
	}

	/** costruisce il descrittore del modello
	 * @return IPropertyDescriptor[]
	 */
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		// codici del tipo di elemento
		switch (element.getType()) {
			// Each type code selects the descriptor set named by the method it returns. Its rows
			// decide which ids getPropertyValue will later receive for this element.
			case 256:
				return getTableDescriptors();
			case 512:
				return getColumnDescriptors();
			case 2048:
				return getPrimaryKeyDescriptors();
			case 4096:
				return getForeignKeyDescriptors();
			case 1024:
				return getIndexDescriptors();
			case 32768:
				return getIndexColumnDescriptors();
			case 32:
				return getDatabaseDescriptors();
			// Any type code not listed falls back to a single name row.
			default:
				return getStandardDescriptors();
		}
	}

	/** restituisce il valore della propriet&agrave; ID
	 * @param id l'ID della propriet&agrave;
	 * @return Object
	 */
	public Object getPropertyValue(Object id)
	{
		// Only Integer ids are understood. Any other id object yields null.
		if (!(id instanceof Integer)) return null;
		switch (((Integer)id).intValue()) {
			case ID_NAME:
				// This is the only case that guards against a null element, falling back to the
				// localized "undefined" text.
				return (element != null)
					? element.getName() : SharedMessages.getString("prop.undefined"); //$NON-NLS-1$
			case ID_TABLE:
			   	return getTableTypeValue((ITable)element);
			// ID_TYPE, ID_LENGTH and ID_NULLABLE serve both columns and index columns. An IColumn
			// answers directly, while any other element is cast to IIndexColumn and answered
			// through its referring column.
			case ID_TYPE:
				return CoreUtilities.getTypeString((element instanceof IColumn)
						? ((IColumn)element).getDataType()
						: ((IIndexColumn)element).getReferringColumn().getDataType());
			case ID_LENGTH:
				return new Integer((element instanceof IColumn)
						? ((IColumn)element).getLength()
						: ((IIndexColumn)element).getReferringColumn().getLength());
			case ID_NULLABLE:
				return new Boolean((element instanceof IColumn)
						? ((IColumn)element).isNullable()
						: ((IIndexColumn)element).getReferringColumn().isNullable());
			// From here on, each case casts the element to the interface that owns the id. The id
			// must come from that element type's descriptor list, or the cast throws
			// ClassCastException.
			case ID_PK:
				return new Boolean(((IColumn)element).isPrimaryKey());
			case ID_FK:
				return new Boolean(((IColumn)element).isForeignKey());
			case ID_ITYPE:
				return getIndexTypeValue((IIndex)element);
			case ID_UNIQUE:
				return new Boolean(((IIndex)element).isUnique());
			case ID_CARDINAL:
				return new Integer(((IIndex)element).getCardinality());
			case ID_POS:
				return new Short(((IIndexColumn)element).getPosition());
			// A sort sequence of 'A' maps to ascending, 'D' to descending, and any other character
			// to the "no sort" label.
			case ID_SEQU:
				return (((IIndexColumn)element).getSortSequence() == 'A')
						? SharedMessages.getString("prop.ascending") //$NON-NLS-1$
						: (((IIndexColumn)element).getSortSequence() == 'D')
							? SharedMessages.getString("prop.descending") //$NON-NLS-1$
							: SharedMessages.getString("prop.nosort"); //$NON-NLS-1$
			case ID_PAGES:
				return new Integer(((IIndex)element).getPages());
			case ID_FILTER:
				return ((IIndex)element).getFilterCond();
			// Every database row is read from the element's configuration, apart from the two
			// version-info rows below.
			case ID_CONFIG:
				return ((IDatabase)element).getConfiguration().getName();
			case ID_DRIVER:
				return ((IDatabase)element).getConfiguration().getDriverClassName();
			case ID_URL:
				return ((IDatabase)element).getConfiguration().getUrl();
			case ID_USER:
				return ((IDatabase)element).getConfiguration().getUser();
			case ID_DBINFO:
				return ((IDatabase)element).getDatabaseVersionInfo();
			case ID_DRIVER_INFO:
				return ((IDatabase)element).getDriverVersionInfo();
			// Both key kinds return a fresh ListSource built from the key's table and column
			// pairs. The view receives a nested source here rather than text.
			case ID_REFERRER:
				return new ListSource(((IPrimaryKeyRef)element).getTable(), ((IPrimaryKeyRef)element).getPairs());
			case ID_REFERENCE:
				return new ListSource(((IForeignKeyRef)element).getTable(), ((IForeignKeyRef)element).getPairs());
			// Delete and update rules share the single code-to-label mapping in getRule.
			case ID_DELRULE:
				return getRule(((IKeyRef)element).getDeleteRule());
			case ID_UPDRULE:
				return getRule(((IKeyRef)element).getUpdateRule());
			case ID_DEFERR:
				return getKeyRefValue((IKeyRef)element);
			// Ids that have no case here yield null.
			default:
				return null;
		}
	}

	/** restituisce una descrizione del tipo di tabella
	 * @param table la tabella
	 * @return String
	 */
	private Object getTableTypeValue(ITable table)
	{
		// The table type constant is turned into a localized label. Any unlisted value shows the
		// "unknown" label.
		switch (table.getTableType()) {
			case ITable.TABLE_TYPE_TABLE:
				return SharedMessages.getString("prop.table"); //$NON-NLS-1$
			case ITable.TABLE_TYPE_VIEW:
				return SharedMessages.getString("prop.view"); //$NON-NLS-1$
			case ITable.TABLE_TYPE_ALIAS:
				return SharedMessages.getString("prop.alias"); //$NON-NLS-1$
			case ITable.TABLE_TYPE_SYNONYM:
				return SharedMessages.getString("prop.synonym"); //$NON-NLS-1$
			case ITable.TABLE_TYPE_SYSTABLE:
				return SharedMessages.getString("prop.systable"); //$NON-NLS-1$
			case ITable.TABLE_TYPE_LOCAL_TEMPORARY:
				return SharedMessages.getString("prop.localtemp"); //$NON-NLS-1$
			case ITable.TABLE_TYPE_GLOBAL_TEMPORARY:
				return SharedMessages.getString("prop.globaltemp"); //$NON-NLS-1$
			default:
				return SharedMessages.getString("prop.unknown"); //$NON-NLS-1$
		}
	}

	/** restituisce la descrizione del tipo di indice
	 * @param index l'indice
	 * @return String
	 */
	protected Object getIndexTypeValue(IIndex index)
	{
		// Index types outside the four listed constants all show the "other" label.
		switch (index.getIndexType()) {
			case IIndex.INDEX_STATISTICS:
				return SharedMessages.getString("prop.statistics"); //$NON-NLS-1$
			case IIndex.INDEX_CLUSTERED:
				return SharedMessages.getString("prop.clustered"); //$NON-NLS-1$
			case IIndex.INDEX_HASHED:
				return SharedMessages.getString("prop.hashed"); //$NON-NLS-1$
			case IIndex.INDEX_PRIMARY_KEY:
				return SharedMessages.getString("prop.primarykey"); //$NON-NLS-1$
			default:
				return SharedMessages.getString("prop.other"); //$NON-NLS-1$
		}
	}

	/** restituisce la descrizione della deferrabilit&agrave;
	 * @param fk il riferimento di chiave
	 * @return String
	 */
	protected Object getKeyRefValue(IKeyRef fk)
	{
		// This switch has no default, so a deferrability value that matches no case falls through
		// to the empty string returned after it.
		switch (fk.getDeferrability()) {
			case IKeyRef.DEFERRABLE_DEFERRED:
				return SharedMessages.getString("prop.deferred"); //$NON-NLS-1$
			case IKeyRef.DEFERRABLE_IMMEDIATE:
				return SharedMessages.getString("prop.immediate"); //$NON-NLS-1$
			case IKeyRef.DEFERRABLE_NO:
				return SharedMessages.getString("prop.notdeferrable"); //$NON-NLS-1$
		}
		// This is reached only when no deferrability constant matched.
		return "";
	}

	/** restituisce la descrizione della regola associata 
	 * @param type il tipo di regola da visualizzare
	 * @return String
	 */
	protected String getRule(short type)
	{
		// Rule codes outside the five listed constants give an empty string, not a label.
		switch (type) {
			case IKeyRef.RULE_NO_ACTION:
				return SharedMessages.getString("prop.noaction"); //$NON-NLS-1$
			case IKeyRef.RULE_CASCADE:
				return SharedMessages.getString("prop.cascade"); //$NON-NLS-1$
			case IKeyRef.RULE_SET_NULL:
				return SharedMessages.getString("prop.setnull"); //$NON-NLS-1$
			case IKeyRef.RULE_SET_DEFAULT:
				return SharedMessages.getString("prop.setdefault"); //$NON-NLS-1$
			case IKeyRef.RULE_RESTRICT:
				return SharedMessages.getString("prop.restrict"); //$NON-NLS-1$
			default:
				return "";
		}
	}

	/** nessuna propriet&agrave; risulta impostata
	 * @param id l'ID della propriet&agrave; da impostare
	 * @return boolean
	 */
	public boolean isPropertySet(Object id)
	{
		// Always false. With resetPropertyValue and setPropertyValue empty, every property shown
		// stays read-only.
		return false;
	}

	/** valore di default (non esiste), non deve far niente
	 * @param id l'ID della propriet&agrave;
	 */
	public void resetPropertyValue(Object id)
	{
	}

	/** imposta il valore editabile della propriet&agrave;; non fa nulla
	 * */
	public void setPropertyValue(Object id, Object value)
	{
	}

	/** carica i descrittori delle propriet&agrave; dal modello
	 * @return IPropertyDescriptor[]
	 */
	private IPropertyDescriptor[] getStandardDescriptors()
	{
		// The array is built on the first call and cached in a static field. Later calls return
		// that same array, so changing it would affect all instances.
		if (stdDescriptors == null) {
			stdDescriptors = new IPropertyDescriptor[] {
				new PropertyDescriptor(new Integer(ID_NAME), SharedMessages.getString("prop.name")), //$NON-NLS-1$
			};
		}
		return stdDescriptors;
	}

	/** carica i descrittori delle propriet&agrave; dal modello
	 * @return IPropertyDescriptor[]
	 */
	private IPropertyDescriptor[] getTableDescriptors()
	{
		// The table type row reuses the generic "prop.type" label but carries ID_TABLE, which
		// getPropertyValue answers through getTableTypeValue.
		if (tableDescriptors == null) {
			tableDescriptors = new IPropertyDescriptor[] {
				new PropertyDescriptor(new Integer(ID_NAME), SharedMessages.getString("prop.name")), //$NON-NLS-1$
			   	new PropertyDescriptor(new Integer(ID_TABLE), SharedMessages.getString("prop.type")), //$NON-NLS-1$
			};
		}
		return tableDescriptors;
	}

	/** carica i descrittori delle propriet&agrave; dal modello
	 * @return IPropertyDescriptor[]
	 */
	private IPropertyDescriptor[] getDatabaseDescriptors()
	{
		// The first database row is labelled as the name, but it uses ID_CONFIG. The value shown
		// is therefore the configuration's name, not element.getName().
		if (databaseDescriptors == null) {
			databaseDescriptors = new IPropertyDescriptor[] {
				new PropertyDescriptor(new Integer(ID_CONFIG), SharedMessages.getString("prop.name")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_DRIVER), SharedMessages.getString("prop.driver")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_URL), SharedMessages.getString("prop.url")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_USER), SharedMessages.getString("prop.user")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_DBINFO), SharedMessages.getString("prop.dbinfo")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_DRIVER_INFO), SharedMessages.getString("prop.driverinfo")), //$NON-NLS-1$
			};
		}
		return databaseDescriptors;
	}

	/** carica i descrittori delle propriet&agrave; dal modello
	 * @return IPropertyDescriptor[]
	 */
	private IPropertyDescriptor[] getIndexDescriptors()
	{
		// The index rows read type, uniqueness, cardinality, pages and filter condition, all by
		// casting the element to IIndex.
		if (indexDescriptors == null) {
			indexDescriptors = new IPropertyDescriptor[] {
				new PropertyDescriptor(new Integer(ID_NAME), SharedMessages.getString("prop.name")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_ITYPE), SharedMessages.getString("prop.type")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_UNIQUE), SharedMessages.getString("prop.unique")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_CARDINAL), SharedMessages.getString("prop.cardinality")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_PAGES), SharedMessages.getString("prop.pages")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_FILTER), SharedMessages.getString("prop.filtercond")), //$NON-NLS-1$
			};
		}
		return indexDescriptors;
	}

	/** carica i descrittori delle propriet&agrave; dal modello
	 * @return IPropertyDescriptor[]
	 */
	private IPropertyDescriptor[] getColumnDescriptors()
	{
		// The column rows are answered by the IColumn branch of the shared type, length and
		// nullable cases, plus the primary and foreign key flags.
		if (columnDescriptors == null) {
			columnDescriptors = new IPropertyDescriptor[] {
				new PropertyDescriptor(new Integer(ID_NAME), SharedMessages.getString("prop.name")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_TYPE), SharedMessages.getString("prop.type")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_LENGTH), SharedMessages.getString("prop.length")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_NULLABLE), SharedMessages.getString("prop.nullable")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_PK), SharedMessages.getString("prop.primarykey")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_FK), SharedMessages.getString("prop.foreignkey")), //$NON-NLS-1$
			};
		}
		return columnDescriptors;
	}

	/** carica i descrittori delle propriet&agrave; dal modello
	 * @return IPropertyDescriptor[]
	 */
	private IPropertyDescriptor[] getPrimaryKeyDescriptors()
	{
		// The ID_REFERRER row's value is a ListSource, so this row can expand into the pairs of
		// the primary key reference.
		if (primaryKeyDescriptors == null) {
			primaryKeyDescriptors = new IPropertyDescriptor[] {
				new PropertyDescriptor(new Integer(ID_NAME), SharedMessages.getString("prop.name")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_REFERRER), SharedMessages.getString("prop.referrer")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_DELRULE), SharedMessages.getString("prop.delrule")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_UPDRULE), SharedMessages.getString("prop.updrule")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_DEFERR), SharedMessages.getString("prop.deferr")), //$NON-NLS-1$
			};
		}
		return primaryKeyDescriptors;
	}

	/** carica i descrittori delle propriet&agrave; dal modello
	 * @return IPropertyDescriptor[]
	 */
	private IPropertyDescriptor[] getForeignKeyDescriptors()
	{
		// Foreign keys differ from primary keys only in their second row: ID_REFERENCE, whose
		// value is a ListSource over the foreign key's pairs.
		if (foreignKeyDescriptors == null) {
			foreignKeyDescriptors = new IPropertyDescriptor[] {
				new PropertyDescriptor(new Integer(ID_NAME), SharedMessages.getString("prop.name")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_REFERENCE), SharedMessages.getString("prop.reference")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_DELRULE), SharedMessages.getString("prop.delrule")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_UPDRULE), SharedMessages.getString("prop.updrule")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_DEFERR), SharedMessages.getString("prop.deferr")), //$NON-NLS-1$
			};
		}
		return foreignKeyDescriptors;
	}

	/** carica i descrittori delle propriet&agrave; dal modello
	 * @return IPropertyDescriptor[]
	 */
	private IPropertyDescriptor[] getIndexColumnDescriptors()
	{
		// Index columns reuse the column ids for type, length and nullable, which are answered
		// through the referring column. They also add position and sort sequence.
		if (indexColumnDescriptors == null) {
			indexColumnDescriptors = new IPropertyDescriptor[] {
				new PropertyDescriptor(new Integer(ID_NAME), SharedMessages.getString("prop.name")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_TYPE), SharedMessages.getString("prop.type")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_LENGTH), SharedMessages.getString("prop.length")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_NULLABLE), SharedMessages.getString("prop.nullable")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_POS), SharedMessages.getString("prop.position")), //$NON-NLS-1$
				new PropertyDescriptor(new Integer(ID_SEQU), SharedMessages.getString("prop.sequence")), //$NON-NLS-1$
			};
		}
		return indexColumnDescriptors;
	}
}
