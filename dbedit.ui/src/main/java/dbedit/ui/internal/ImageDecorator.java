/*
 * Produces decorated images by placing the given image under a DbElementImageDescriptor overlay
 * built with the constructor's flags. A single mutable wrapper serves as the overlay's base, so
 * decorateImage first points that wrapper at the image and then resolves the overlay through
 * Images.
 */
package dbedit.ui.internal;

import dbedit.ui.DbElementImageDescriptor;
import dbedit.ui.Images;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;

/**
 * Label decorator that dynamically decorates db elements.
 */
public class ImageDecorator extends LabelProvider implements ILabelDecorator {
	
	protected DbElementImageDescriptor fOverlay;
	protected ImageDescriptorWrapper fBase= new ImageDescriptorWrapper(this);
	
	/**
	 * Exposes whichever image was set last. fImage stays null until decorateImage runs, so
	 * getImageData, hashCode and equals all need that call first.
	 */
	protected static class ImageDescriptorWrapper extends ImageDescriptor {
		
		private Image fImage;
		final ImageDecorator decorator;
		
		protected ImageDescriptorWrapper(ImageDecorator decorator) {
			super();
			this.decorator = decorator;
		}
		public ImageData getImageData() {
			// A disposed image gives null data.
			return !fImage.isDisposed() ? fImage.getImageData() : null;
		}
		/**
		 * Equality and hash follow the wrapped image, so two wrappers over the same image compare
		 * equal.
		 */
		public int hashCode() {
			return fImage.hashCode();
		}
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof ImageDescriptorWrapper))
				return false;
			ImageDescriptorWrapper other = (ImageDescriptorWrapper)obj;
			return other.fImage.equals(fImage);
		}
	};
	
	public ImageDecorator(int flags) {
		super();
		fOverlay= new DbElementImageDescriptor(fBase, flags);
	}

	//--- ILabelDecorator ---------------------------------------------------------------------
	
	public Image decorateImage(Image image, Object element) {
		Assert.isNotNull(image);
		fBase.fImage= image;
		return Images.getImage(fOverlay);
	}
	public String decorateText(String text, Object element) {
		return text;
	}
}
