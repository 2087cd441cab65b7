package dbedit.ui.internal;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IContainer;
import dbedit.core.IDbElement;
import dbedit.parser.IScanner;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class Utilities
{

	// Helper class
	private Utilities()
	{
	}

	/**
   * Joins all elements from one array with the elements of another.
   * 
   * @param src
   * @param dest
   * @return the resulting array
   */
  public static Object[] addAll(Object[] src, Object[] dest)
  {
    // A null src returns dest itself, not a copy, so the caller may get back the array it passed
    // in.
    if (src == null)
      return dest;
    
    // The result lists dest's elements first and then src's. For example, src {c} and dest {a, b}
    // give {a, b, c}.
    Object[] tmp = new Object[src.length + (dest != null ? dest.length : 0)];
  
    if (dest != null)
      System.arraycopy(dest, 0, tmp, 0, dest.length);
    
    System.arraycopy(src, 0, tmp, dest != null ? dest.length : 0, src.length);
    return tmp;
  }
  /**
   * Fills the given combo control with items from the array and make
   * de combo display a particular text.
   * @param combo
   * @param array
   * @param def
   */
  public static void fillCombo(final Combo combo, String[] array, String def)
  {
    combo.removeAll();
    // With no items, the combo only shows def. Otherwise a null def falls back to the first item.
    if (array == null || array.length == 0)
    {
      combo.setText(def);
      return;
    }

    for (int i=0; i < array.length; i++)
      combo.add(array[i]);
    combo.setText(def != null ? def : array[0]);
  }
  /**
   * Adds the string in the array. If the string already exists, it is "moved"
   * somewhere upwhere in the array. If the array exceeds the given maximum size,
   * it is possibly scaled down.
   * @param array
   * @param entry
   * @param max
   * @return
   */
  public static String[] addEntry(String[] array, String entry, int max)
  {
    if (array == null || array.length == 0)
      return new String[] {entry};

    // A max of zero or less, or one not below the array length, means the whole array is kept.
    max = (max > 0 && max < array.length) ? max : array.length;
    
    for (int i=0; i < max; i++)
    {
      // entry must not be null here, since equals is called on it. Only the first max slots are
      // searched.
      if (entry.equals(array[i]))
      {
        if (i > 0)
        {
          String tmp = array[i];
          // The caller's array is changed in place: slots 0..i-1 shift up by one and the match
          // moves to slot 0. For example, {a, b, c} with entry c becomes {c, a, b}.
          System.arraycopy(array, 0, array, 1, i);
          array[0] = tmp;
        }
        
        // A found entry returns exactly max elements, with the moved entry first.
        String[] newArray = new String[max];
        System.arraycopy(array, 0, newArray, 0, max);
        return newArray;
      }
    }
    
    // Entry not found, put it in front of the first max entries
    String[] newArray = new String[max + 1];
    // A new entry returns max + 1 elements. For example, {a, b, c} with entry d and max 2 gives
    // {d, a, b}.
    System.arraycopy(array, 0, newArray, 1, max);
    newArray[0] = entry;
    return newArray;
  }
  /**
   * Tries to find the start of the statement occurring on the given position by
   * scanning the text with the supported dialect looking for statement separators.
   * @param text
   * @param offset
   * @return statement start or zero
   */
  public static int findStatementStart(String text, int offset)
  {
  	// Token codes below are the scanner's own. They are compared as plain numbers and not
  	// interpreted here.
  	IScanner scanner = DbEditCore.getParserFactory().newScanner();
		scanner.init(text);
		int pos = scanner.getScanPosition();
		int lastEndPos = pos;
		int tok = scanner.getNext();
		boolean invalid = false;
		boolean inCompoundStatement = false;
		
    while (pos <= offset)
    {
    	// After a 47 token outside a 217/293 block, the next token other than 9000 becomes the
    	// candidate statement start.
    	if (invalid && tok != 9000)
    	{
    		lastEndPos = pos;
    		invalid = false;
    	}
    	
    	if (tok == 217)
    		inCompoundStatement = true;
    	if (tok == 293)
    		inCompoundStatement = false;
    	
    	if (tok == 47 && !inCompoundStatement)
    		invalid = true;
    	
    	// The next token is read before pos is updated, so the loop also stops on 35 or 556 before
    	// passing offset.
    	tok = scanner.getNext();
    	
    	if (tok == 35 || tok == 556)
    		break;
    	// This is the start offset of the token just read: the scan position minus the token's
    	// length.
    	pos = scanner.getScanPosition() - scanner.getCurrentTokenSource().length();
    }

    // A negative candidate is clamped to zero.
    return lastEndPos < 0 ? 0 : lastEndPos;
  }

  /**
   * Tries to find the end of the statement occurring on the given position by
   * scanning the text with the supported dialect looking for statement separators.
   * @param text
   * @param offset
   * @return statement end
   */
  public static int findStatementEnd(String text, int offset)
  {
  	IScanner scanner = DbEditCore.getParserFactory().newScanner();
		// Scanning starts at offset, so positions are relative to it. offset must lie within the
		// text or substring throws.
		scanner.init(text.substring(offset));
		boolean inCompoundStatement = false;
		int tok = scanner.getNext();
    
    while (tok != 35)
    {
    	if (tok == 217)
    		inCompoundStatement = true;
    	if (tok == 293)
    		inCompoundStatement = false;
    	
    	// The end is found at the first 47 token outside a 217/293 block, or where scanning stops
    	// at token 35.
    	if (tok == 47 && !inCompoundStatement)
    		break;
    	
    	tok = scanner.getNext();
    }

    // The relative scan position is shifted back to an absolute offset in text.
    return offset + scanner.getScanPosition();
  }
	
	/**
   * Splits a compound id in a list of elements. That is if the compound id corresponds
   * to a path all the path elements must exist in the model. The method returns an array
   * with containers leading to the tail element. The tail element may or may not
   * be part of the resulting array.
   * <p>
   * An id which is compound can be of the format
   * <li>/model1/database1/schema1/table
   * <li>model1.database1.schema1.table
   * <li>database1.schema1.table
   * <li>schema1.table
   * 
   * @param compoundName
   * @param ignoreCase
   * @return an array with resolved elements
   */
  public static IDbElement[] splitToElements(String compoundName, boolean ignoreCase)
  throws DataException, ParseException
  {
  	List list = new ArrayList();
  	IContainer root = 
  		(IContainer)DbEditCore.getDataspace().getRoot();
  	// At most four names are resolved, one per delimiter. indexOf with the empty last delimiter
  	// returns index itself, so that step takes the rest of the string.
  	String[] del = {"/", ".", ".", ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  	int index = 0, index1 = 0;
  	int n = compoundName.length();
  	
  	for (int i=0; i < del.length && index1 < n; i++)
  	{
  		index1 = compoundName.indexOf(del[i], index);
  		if (index1 == -1)
  			index1 = n;
  		
  		// When the delimiter is found right at index, the name runs to the end of the string.
  		String name = compoundName.substring(index, (index1 == index ? n : index1));
			if (name.length() == 0)
  			continue;
  		
  		boolean found = false;
  		IDbElement[] elements = root.getChildren(null);
  		for (int j=0; j < elements.length; j++)
  		{
  			IDbElement dbElement = elements[j];
  			// Because && binds tighter than ||, an exact match is always accepted and ignoreCase
  			// only adds case-insensitive matches.
  			if (ignoreCase && name.equalsIgnoreCase(dbElement.getName()) ||
  				name.equals(dbElement.getName()))
  			{
  				list.add(dbElement);
  				// Only containers become the new root. A non-container match stays in the list,
  				// and later names are still looked up under the previous root.
  				if (dbElement instanceof IContainer)
  					root = (IContainer)dbElement;
  				found = true;
  				break;
  			}
  		}
  		
  		if (!found)
  			throw new ParseException(
  				name + " is not a child of " + root.getName(), index);
  		
  		index = index1 + del[i].length();
  		if (index >= n)
  			break;
  	}
  	
  	return (IDbElement[])list.toArray(new IDbElement[list.size()]);
  }
  /**
   * Get names out of a compound name.
   * @param compoundName
   * @param databaseOptional
   * @return extracted list of names
   */
  public static String[] splitToNames(String compoundName, boolean databaseOptional)
  {
  	List list = new ArrayList();
  	// Up to five names are extracted. The empty last delimiter takes whatever remains.
  	String[] del = {"/", ".", ".", ".", ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  	int n, index = 0, index1 = 0;
  	
  	if (compoundName == null)
  		return (String[])list.toArray(new String[list.size()]);
  	
  	n = compoundName.length();

  	for (int i=0; i < del.length && index1 < n; i++)
  	{
  		index1 = compoundName.indexOf(del[i], index);
  		if (index1 == -1)
  		{
  			// With databaseOptional, a missing leading "/" skips that step. For example, "a.b"
  			// gives {"a", "b"}. Without it, the first step takes the whole string and gives
  			// {"a.b"}.
  			if (!databaseOptional || i > 0)
  				index1 = n;
  			else
  				continue;
  		}
  			
  		
  		String name = compoundName.substring(index, (index1 == index ? n : index1));
			if (name.length() == 0)
  			continue;

  		list.add(name);
  		
  		index = index1 + del[i].length();
  		if (index >= n)
  			break;
  	}
  	
  	return (String[])list.toArray(new String[list.size()]);
  }
  /**
   * Removes character anywhere in the string.
   * @param string
   * @param quote
   * @return the resulting string
   */
  public static String removeQuotes(String string, char quote)
  {
    StringBuffer sb = new StringBuffer();

    // Every occurrence of quote is dropped, wherever it is. A null string throws.
    for (int i = 0; i < string.length(); i++)
    {
      char c = string.charAt(i);
      if (c != quote)
      	sb.append(c);
    }

    return sb.toString();
  }
  /* Replace all occurrences of the old substring, with the new substring */
  public static String replace(
    String value, String oldSub, String newSub, int fromIndex)
  {
    StringBuffer sb = new StringBuffer();
    int i = 0, j = fromIndex;
    int n = value.length(), m = oldSub.length();

    while (j < n)
    {
      int index = value.indexOf(oldSub, j);
      if (index == -1)
        break;
      if (index > 0)
        sb.append(value.substring(i, index));
      sb.append(newSub);
      j = index + m;
      // i marks the start of the unreplaced tail that is appended after the loop.
      i = j;
    }

    sb.append(value.substring(i));

    return sb.toString();
  }
  /**
   * Convert a binary byte array into a string that starts with
   * the specified prefix to indicate hexadecimal code.
   * @param buf
   * @param prefix
   * @return string (or null if buffer is null)
   */
  public static String toBinary(byte[] buf, String prefix)
  {
  	if (buf == null)
  		return null;
  	
  	StringBuffer sb = new StringBuffer();
  	if (prefix != null)
  		sb.append(prefix);
  	
  	for (int i=0; i < buf.length; i++)
  	{
  		// Masking with 0xFF stops negative bytes from sign-extending. For example, -1 gives "ff",
  		// and 10 gives "a" padded to "0a".
  		String hx = Integer.toHexString(buf[i] & 0xFF);
  		// prefix has already been appended, so the variable is reused for zero padding.
  		prefix = ""; //$NON-NLS-1$
  		
  		for (int j=hx.length(); j < 2; j++)
  			prefix += '0';
  		
  		sb.append(prefix);
  		sb.append(hx);
  	}
  	
  	return sb.toString();
  }
  /**
   * Converts from a binary hex string into real binary array.
   * @param s
   * @param prefix
   * @return binary bytes
   */
  public static byte[] fromBinary(String s, String prefix)
  {
  	if (s == null)
  		return null;

  	int n = s.length();
  	int m = prefix != null ? prefix.length() : 0;

  	// When prefix is given and s does not start with it, ignoring case, the raw characters are
  	// returned in the platform default charset.
  	if (prefix != null && 
  			(n < m || !s.substring(0,m).equalsIgnoreCase(prefix)))
  		return s.getBytes();

  	// An odd digit count gives the last byte from a single digit. For example, "0xabc" with prefix
  	// "0x" yields {0xab, 0x0c}.
  	byte[] bytes = new byte[(n-m)/2 + (n-m) % 2];

  	try
  	{
    	for (int i=0,j=m; i < bytes.length; i++,j+=2)
    	{
    		String dig = ((n > (j+1)) ? s.substring(j,j+2) : s.substring(j, j+1));
    		bytes[i] = (byte)Integer.parseInt(dig, 16);
    	}
  	}
  	catch (NumberFormatException e)
  	{
  		throw e;
  	}

  	return bytes;
  }
  /**
   * Checks whether the current thread is the UI thread of the shell's display.
   */
  public static boolean isUIThread(Shell shell)
  {
    Assert.isNotNull(shell);
    return isUIThread(shell.getDisplay());
  }
  /**
   * Checks whether the current thread is the UI thread.
   */
  public static boolean isUIThread(Display display)
  {
    Assert.isNotNull(display);
    if (display.getThread() == Thread.currentThread())
      return true;
    return false;
  }
}
