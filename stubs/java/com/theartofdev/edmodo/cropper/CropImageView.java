package com.theartofdev.edmodo.cropper;

/**
 * Stand-in for the image cropper library's view (no registry serves it); only its guideline
 * setting is used.
 */
public class CropImageView {

    public enum Guidelines {OFF, ON_TOUCH, ON}
}
