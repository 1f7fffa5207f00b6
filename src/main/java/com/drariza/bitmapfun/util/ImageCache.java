package com.drariza.bitmapfun.util;

/**
 * The cache an ImageResizer decodes through. Nothing in the app sets one, so it has no members.
 */
public class ImageCache {
}
