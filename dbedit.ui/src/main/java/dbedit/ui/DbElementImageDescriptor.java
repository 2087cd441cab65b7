package dbedit.ui;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * An image of a database element with overlays for its flags:
 * 1 primary key, 2 foreign key (top right), 4 unique, 8 not null (bottom right),
 * 16 available offline, 32 error (bottom left).
 */
public class DbElementImageDescriptor extends CompositeImageDescriptor {

	/** overlay files of the flags 1, 2, 4, 8, 16 and 32 */
	private static final String[] OVERLAYS= {
		"pk_ovr.gif", "fk_ovr.gif", "unique_ovr.gif", "notnull_ovr.gif", "offline_ovr.gif", "error_ovr.gif" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	};

	private static final Point DEFAULT_SIZE= new Point(16, 16);

	private ImageDescriptor fBase;
	private int fFlags;

	public DbElementImageDescriptor(ImageDescriptor base, int flags) {
		fBase= base;
		fFlags= flags;
	}

	/**
	 * The flags take effect with the next image created from this descriptor.
	 */
	public void setFlags(int flags) {
		fFlags= flags;
	}

	/**
	 * Returns the overlay image of a single flag, or null for an unknown flag.
	 */
	public static ImageDescriptor getOverlay(int flag) {
		for (int i= 0; i < OVERLAYS.length; i++) {
			if (flag == 1 << i)
				return Images.getImageDescriptor("icons/full/ovr16/" + OVERLAYS[i]); //$NON-NLS-1$
		}
		return null;
	}

	protected Point getSize() {
		ImageData data= fBase.getImageData(100);
		return data != null ? new Point(data.width, data.height) : DEFAULT_SIZE;
	}

	protected void drawCompositeImage(int width, int height) {
		ImageData base= fBase.getImageData(100);
		if (base != null)
			drawImage(base, 0, 0);
		// Overlays of a corner are placed side by side, from the corner inwards.
		int x= drawLeftOf(1, width, 0);
		drawLeftOf(2, x, 0);
		x= drawLeftOf(4, width, height);
		drawLeftOf(8, x, height);
		x= drawRightOf(16, 0, height);
		drawRightOf(32, x, height);
	}

	/**
	 * Draws the overlay of the flag, if set, ending at x; at the top for bottom 0, else resting on
	 * bottom. Returns where the next overlay ends.
	 */
	private int drawLeftOf(int flag, int x, int bottom) {
		ImageData data= getOverlayData(flag);
		if (data == null)
			return x;
		x-= data.width;
		drawImage(data, x, bottom == 0 ? 0 : bottom - data.height);
		return x;
	}

	/**
	 * Draws the overlay of the flag, if set, from x on, resting on bottom. Returns where the next
	 * overlay starts.
	 */
	private int drawRightOf(int flag, int x, int bottom) {
		ImageData data= getOverlayData(flag);
		if (data == null)
			return x;
		drawImage(data, x, bottom - data.height);
		return x + data.width;
	}

	private ImageData getOverlayData(int flag) {
		if ((fFlags & flag) == 0)
			return null;
		ImageDescriptor overlay= getOverlay(flag);
		return overlay != null ? overlay.getImageData(100) : null;
	}

	public boolean equals(Object object) {
		if (!(object instanceof DbElementImageDescriptor))
			return false;
		DbElementImageDescriptor other= (DbElementImageDescriptor) object;
		return fBase.equals(other.fBase) && fFlags == other.fFlags;
	}

	/**
	 * Differs for every flag combination: a shared descriptor whose flags change between lookups
	 * then never meets the image cached under its earlier flags.
	 */
	public int hashCode() {
		return fBase.hashCode() * 31 + fFlags;
	}
}
