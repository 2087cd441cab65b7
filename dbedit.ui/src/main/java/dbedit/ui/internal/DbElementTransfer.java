/*
 * Serializes arrays of database elements into a byte format for SWT drag-and-drop and clipboard
 * transfer, and rebuilds them from it. javaToNative writes a count and then each element through
 * writeElement. nativeToJava reads the count back and rebuilds each entry through readElement,
 * which looks tables up again in the dataspace captured when the single shared instance was built.
 * Only tables (type 256) carry data, so any other element comes back as a null slot in the result
 * array.
 */
package dbedit.ui.internal;

import dbedit.core.DataException;
import dbedit.core.DbEditCore;
import dbedit.core.IDataspace;
import dbedit.core.IDbElement;
import dbedit.core.ITable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class DbElementTransfer extends ByteArrayTransfer {

	/**
	 * Declared before TYPE_NAME because that initializer calls instance.hashCode(). Static fields
	 * initialize in textual order, so moving this line below it would leave instance null there.
	 */
	private final static DbElementTransfer instance = new DbElementTransfer();
	/**
	 * The name mixes the current time and the instance hash, so it differs from run to run and
	 * only matches data placed during the same session.
	 */
	private final static String TYPE_NAME = "dbelement-transfer-format:"
		+ System.currentTimeMillis() + ":" + instance.hashCode();	//$NON-NLS-1$
	private final static int TYPEID = Transfer.registerType(TYPE_NAME);

	private IDataspace space;

	private DbElementTransfer() {
		space = DbEditCore.getDataspace();
	}
	
	public static DbElementTransfer getInstance() {
		return instance;
	}

	protected int[] getTypeIds() {
		return new int[] {TYPEID};
	}
	protected String[] getTypeNames() {
		return new String[] {TYPE_NAME};
	}
	protected void javaToNative(Object data, TransferData transferData) {
		// Anything other than an element array is ignored, and no native data is set.
		if (!(data instanceof IDbElement[])) return;
		IDbElement[] elements = (IDbElement[])data;
		int count = elements.length;
		try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(out);
			// Layout: an int count, then for each element an int type and, for tables, four UTF
			// strings: database, catalog, schema and table name.
			dataOut.writeInt(count);
			for (int i = 0; i < elements.length; i++) {
				writeElement(dataOut, elements[i]);
			}
			dataOut.close();
            out.close();
            byte[] bytes = out.toByteArray();
            // An IOException below leaves the transfer data unset without any report.
            super.javaToNative(bytes, transferData);
		} catch (IOException e) {
		}
	}
	protected Object nativeToJava(TransferData transferData) {
        byte[] bytes = (byte[])super.nativeToJava(transferData);
        if (bytes == null) return null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		try {
			int count = in.readInt();
			IDbElement results[] = new IDbElement[count];
			for (int i = 0; i < count; i++) {
				results[i] = readElement(in);
			}
			return results;
		} catch (IOException ex) {
			// A truncated or malformed buffer yields null for the whole drop rather than a partial
			// array.
			return null;
		}
	}
	
	private IDbElement readElement(DataInputStream in) throws IOException {
		int type = in.readInt();
		switch (type) {
		case 256:	// table
			String dbName = in.readUTF();
			String catalog = in.readUTF();
			String schema  = in.readUTF();
			String tblName = in.readUTF();
			try {
				// A DataException during the database or table lookup leaves a null slot for this
				// element, and the remaining elements are still read.
				return this.space.getRoot().getDatabase(dbName).getTable(catalog, schema, tblName);
			} catch (DataException e) {
				return null;
			}
		default:
			return null;
		}
	}
	private void writeElement(DataOutputStream out, IDbElement element) throws IOException {
		out.writeInt(element.getType());
		switch (element.getType()) {
		case 256:	// table
			ITable tbl = (ITable) element;
			String catalog = tbl.getCatalogName();
			String schema = tbl.getSchemaName();
			out.writeUTF(tbl.getDatabase().getName());
			// writeUTF rejects null, so a missing catalog or schema is sent as an empty string and
			// comes back as one on read.
			out.writeUTF(catalog != null ? catalog : "");	//$NON-NLS-1$
			out.writeUTF(schema != null ? schema : "");	//$NON-NLS-1$
			out.writeUTF(tbl.getName());
		}
	}
}
