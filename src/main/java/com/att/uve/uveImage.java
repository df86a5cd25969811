package com.att.uve;

import android.graphics.Rect;

import java.net.URI;

/**
 * Represents the TVE images.
 * 
 */
public final class uveImage extends uveGadget {

	public uveImage() {
		super("Image");
	}

	public uveImage(String gadgetId) {
		super("Image", gadgetId);
	}
	public uveImage(String gadgetId, URI imageUri) {
		super("Image", gadgetId);
		// The URI reference is stored as given; only the four-argument constructor copies its
		// frame.
		image = imageUri; 
	}
	
	public uveImage(String _id, URI _image, Rect _frame) {
		super("Image", _id);
		this.image = _image; 
		// The frame is copied, so later changes to the caller's Rect do not reach the image.
		this.frame = new Rect(_frame);
		// These are assigned directly, not through the setters, so the *Set flags stay false and
		// neither value is emitted.
		useCache = true;
		keepAspectRatio = true;
	}

	/**
	 * the http-based or local (fileUri) image path.
	 */
	private URI image;

	/**
	 * the http-based or local (fileUri) image path.
	 */
	public final URI getImage() {
		return image;
	}

	/**
	 * the http-based or local (fileUri) image path.
	 */
	public final void setImage(URI value) {
		image = value;
	}

	/**
	 * cropping of the image occurs with this rect before images are stretched
	 * to their max bounds
	 */
	private Rect cropArea;

	/**
	 * cropping of the image occurs with this rect before images are stretched
	 * to their max bounds
	 */
	public final Rect getCropArea() {
		return cropArea;
	}

	/**
	 * cropping of the image occurs with this rect before images are stretched
	 * to their max bounds
	 */
	public final void setCropArea(Rect value) {
		// The Rect is stored as passed, so later changes by the caller show through at
		// prepareNode.
		cropArea = value;
	}

	/**
	 * if the use_cache attribute is specified, the image is considered in
	 * memory cache. Default is used if the attribute is not set.
	 */
	private boolean useCache = true;

	/**
	 * if the use_cache attribute is specified, the image is considered in
	 * memory cache. Default is used if the attribute is not set.
	 */
	public final boolean getUseCache() {
		return useCache;
	}

	/**
	 * if the use_cache attribute is specified, the image is considered in
	 * memory cache. Default is used if the attribute is not set.
	 */
	private boolean useCacheSet = false;

	/**
	 * if the use_cache attribute is specified, the image is considered in
	 * memory cache. Default is used if the attribute is not set.
	 */
	public final void setUseCache(boolean value) {
		useCacheSet = true;
		useCache = value;
	}

	/**
	 * whether the aspect ratio of the image should be kept it takes the value
	 * of the keep_aspect_ratio attribute or the default if the attribute is not
	 * set
	 */
	private boolean keepAspectRatio = true;

	/**
	 * whether the aspect ratio of the image should be kept it takes the value
	 * of the keep_aspect_ratio attribute or the default if the attribute is not
	 * set
	 */
	public final boolean getKeepAspectRatio() {
		return keepAspectRatio;
	}

	/**
	 * whether the aspect ratio of the image should be kept it takes the value
	 * of the keep_aspect_ratio attribute or the default if the attribute is not
	 * set
	 */
	private boolean keepAspectRatioSet = false;

	/**
	 * whether the aspect ratio of the image should be kept it takes the value
	 * of the keep_aspect_ratio attribute or the default if the attribute is not
	 * set
	 */
	public final void setKeepAspectRatio(boolean value) {
		keepAspectRatioSet = true;
		keepAspectRatio = value;
	}

	/**
	 * Set the number of cells contained within the image.
	 * Defaults to 0
	 * @param size the number of cells to be contained in the image
	 * @return the image
	 */
	public final uveImage setCellCount(int size) {
		// Setting any cell count, even 0, marks this as an animation image. That changes how
		// prepareNode sends cropArea. Returns this so calls can be chained.
		cellCount = size;
		setIsAnimationImage(true);
		return this;
	}
	
	
	/**
	 * Obtain the currently set number of cells within the image
	 * @return the currently set number of cells within the image
	 */
	public final int getCellCount() {
		return cellCount;
	}
	private int cellCount =0;
	
	/** Set the displaying speed of the animation image.  Represented in
	 * frames per second
	 * Defaults to 0
	 * @param speed the framerate at which images should be displayed
	 * @return the image
	 */
	public final uveImage setCellSpeed(float speed) {
		// Like setCellCount, this marks the image as an animation image whatever the speed, and
		// returns this for chaining.
		cellSpeed = speed;
		setIsAnimationImage(true);
		return this;
	}
	
	/** Return the number of frames per second the animation will be displayed at
	 */
	public final float getCellSpeed() {
		return cellSpeed;
	}
	
	private float cellSpeed = 0;
	
	/**
	 * Prepare the node so that when the image is requested for uve to build it has everything ready 
	 */
	@Override
	void prepareNode(){
		translateImage(this.image);

		// Animation images send cropArea through translateFrame instead of as a crop area. Which
		// path is taken depends on whether setCellCount or setCellSpeed was called.
		if (!getIsAnimationImage()) {
			translateCropArea(this.cropArea);
		} else {
			translateFrame(this.cropArea);
		}

		if (useCacheSet) {
			translateUseCache(useCache);
		}
		if (keepAspectRatioSet) {
			translateKeepAspectRatio(keepAspectRatio);
		}
		// Cell count and speed are always translated, including their default of 0 on images that
		// are not animated.
		translateCellCount(cellCount);
		translateCellSpeed(cellSpeed);
		super.prepareNode();
	}
}
