package dbedit.ui.views.internal;

import dbedit.core.IDbElement;
import dbedit.core.ITable;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts elements in lists 
 */

public class DbElementSorter extends ViewerSorter {
   /**
    * Sort by name
    */
   public static final int	BY_NAME = 1;
   /**
    * Sort by type
    */
   public static final int	BY_TYPE = 2;
   
   /**
    * One of BY_NAME or BY_TYPE; any other value makes compare return 0 for every pair.
    */
   private int	fType;
   /**
    * Bit mask of element types that are never ordered by name.
    */
   private int	fIgnoreMask;

   /**
    * Create a new sorter that sorts by name
    */
   public DbElementSorter() {
		this(BY_NAME);   
   }
   /**
    * Create a new sorter with the given type
    */
   public DbElementSorter(int type) {
	  this(type, 0);
   }
	/**
	 * Create a new sorter of the given type that ignores the element types in the mask
	 */
	public DbElementSorter(int type, int ignoreMask) {
		fType = type;
		fIgnoreMask = ignoreMask; 
	}

   public int compare(Viewer viewer, Object o1, Object o2) {
	  // Anything that is not a db element compares equal.
	  if( !(o1 instanceof IDbElement) || !(o2 instanceof IDbElement)) return 0;

	  IDbElement e1 = (IDbElement)o1;
	  IDbElement e2 = (IDbElement)o2;

	  switch( fType ) {
		 case BY_NAME: 
			return compareByName(e1, e2);
		 case BY_TYPE: 
			return compareByType(e1, e2);
	  }
	  return 0;
   }

	private boolean ignored(int type) {
		if ((fIgnoreMask & type) != 0)
			return true;
		else
			return false;
	}
   /**
    * Only elements of the same type are ordered, ignoring case. Checking e1 against the mask is
    * enough because both types must be equal.
    */
   private int compareByName(IDbElement e1, IDbElement e2) {
		return (!ignored(e1.getType())
				&& e1.getType() == e2.getType()) ? e1.getName().compareToIgnoreCase(e2.getName())
				: 0;
   }
   private int compareByType(IDbElement e1, IDbElement e2) {
	  int		result = 0;

	  // Tables are ordered by the difference of their table types, e.g. 1 before 3, and by name
	  // only when those are equal.
	  if( e1.getType() == 256 && e1.getType() == e2.getType() )
		 result = ((ITable)e1).getTableType() - ((ITable)e2).getTableType();

	  if( result != 0 )
		 return result;

	  else
		 return compareByName(e1, e2);
   }

   public int getType() {
	  return fType;
   }

   /**
    * Sets the new type. Does not fire a change event
    */
   public void setType(int type) {
	  // Callers must refresh the viewer themselves.
	  fType = type;
   }
}
