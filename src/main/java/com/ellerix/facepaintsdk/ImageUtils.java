package com.ellerix.facepaintsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;

/**
 * Image helpers between the camera, Android bitmaps and the face paint renderer's images.
 */
public class ImageUtils {

	private ImageUtils() {
	}

	/** The renderer's format for a camera preview format (android.graphics.ImageFormat). */
	public static IImage.Format previewFormatToIImageFormat(int previewFormat) {
		if(previewFormat == ImageFormat.NV21) {
			return IImage.Format.NV21;
		}
		throw new IllegalArgumentException("Unsupported preview format " + previewFormat);
	}

	/**
	 * Rotates an NV21 buffer of width x height clockwise by rotation degrees (a multiple of 90), in
	 * place. At 90 and 270 the result is height x width.
	 */
	public static void rotateYUVBuffer(byte[] data, int width, int height, int rotation) {
		transformNV21(data, width, height, rotation, false);
	}

	/** As rotateYUVBuffer, then mirrors the result left to right (the front camera's mirror view). */
	public static void rotateFlipYUVBuffer(byte[] data, int width, int height, int rotation) {
		transformNV21(data, width, height, rotation, true);
	}

	private static void transformNV21(byte[] data, int width, int height, int rotation, boolean flip) {
		int rot = ((rotation % 360) + 360) % 360;
		if(rot % 90 != 0) {
			throw new IllegalArgumentException("Rotation must be a multiple of 90: " + rotation);
		}
		if(rot == 0 && !flip) {
			return;
		}
		int frame = width * height;
		byte[] out = new byte[frame + 2 * (width / 2) * (height / 2)];
		transformPlane(data, 0, width, height, 1, out, rot, flip);
		transformPlane(data, frame, width / 2, height / 2, 2, out, rot, flip);
		System.arraycopy(out, 0, data, 0, out.length);
	}

	/** Maps every output pixel of a plane (pixelSize bytes a pixel) back to its source pixel. */
	private static void transformPlane(byte[] src, int offset, int w, int h, int pixelSize, byte[] out, int rot, boolean flip) {
		int ow = (rot % 180 == 0) ? w : h;
		int oh = (rot % 180 == 0) ? h : w;
		for(int oy = 0; oy < oh; oy++) {
			for(int ox = 0; ox < ow; ox++) {
				int fx = flip ? ow - 1 - ox : ox;
				int sx;
				int sy;
				switch(rot) {
				case 90:
					sx = oy;
					sy = h - 1 - fx;
					break;
				case 180:
					sx = w - 1 - fx;
					sy = h - 1 - oy;
					break;
				case 270:
					sx = w - 1 - oy;
					sy = fx;
					break;
				default:
					sx = fx;
					sy = oy;
					break;
				}
				int s = offset + (sy * w + sx) * pixelSize;
				int o = offset + (oy * ow + ox) * pixelSize;
				for(int i = 0; i < pixelSize; i++) {
					out[o + i] = src[s + i];
				}
			}
		}
	}

	/**
	 * Loads an image file, scales it to cover width x height and crops the centre. The result is
	 * drawn into target (width x height, mutable) and returned as RGBX8888 bytes.
	 */
	public static byte[] loadImageFromDiskAndCrop(String path, int width, int height, Bitmap target) {
		Bitmap loaded = BitmapFactory.decodeFile(path);
		if(loaded == null) {
			throw new IllegalArgumentException("Cannot read image file " + path);
		}
		float scale = Math.max((float) width / loaded.getWidth(), (float) height / loaded.getHeight());
		int scaledWidth = Math.max(width, Math.round(loaded.getWidth() * scale));
		int scaledHeight = Math.max(height, Math.round(loaded.getHeight() * scale));
		Bitmap scaled = Bitmap.createScaledBitmap(loaded, scaledWidth, scaledHeight, true);
		int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
		if(scaled != loaded) {
			scaled.recycle();
		}
		loaded.recycle();
		target.setPixels(pixels, 0, width, 0, 0, width, height);

		byte[] rgbx = new byte[width * height * 4];
		for(int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			rgbx[i * 4] = (byte) (p >> 16);
			rgbx[i * 4 + 1] = (byte) (p >> 8);
			rgbx[i * 4 + 2] = (byte) p;
			rgbx[i * 4 + 3] = (byte) 0xff;
		}
		return rgbx;
	}

	/** Copies the pixels of source into target, scaling when their sizes differ. */
	public static void copyBitmapContent(Bitmap source, Bitmap target) {
		int width = target.getWidth();
		int height = target.getHeight();
		Bitmap sized = source;
		if(source.getWidth() != width || source.getHeight() != height) {
			sized = Bitmap.createScaledBitmap(source, width, height, true);
		}
		int[] pixels = new int[width * height];
		sized.getPixels(pixels, 0, width, 0, 0, width, height);
		target.setPixels(pixels, 0, width, 0, 0, width, height);
		if(sized != source) {
			sized.recycle();
		}
	}

	/** Copies a renderer image (RGBX8888 or BGRX8888) of the bitmap's size into the bitmap, opaque. */
	public static void facePaintImage2Bitmap(IImage image, Bitmap bitmap) {
		int width = image.GetWidth();
		int height = image.GetHeight();
		if(bitmap.getWidth() != width || bitmap.getHeight() != height) {
			throw new IllegalArgumentException("Bitmap is " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", image is " + width + "x" + height);
		}
		int r;
		if(image.GetFormat() == IImage.Format.RGBX8888) {
			r = 0;
		} else if(image.GetFormat() == IImage.Format.BGRX8888) {
			r = 2;
		} else {
			throw new IllegalArgumentException("Unsupported image format " + image.GetFormat());
		}
		int b = 2 - r;
		byte[] bytes = new byte[image.GetLength()];
		image.CopyToRawBuffer(bytes);
		int[] pixels = new int[width * height];
		for(int i = 0, o = 0; i < pixels.length; i++, o += 4) {
			pixels[i] = 0xff000000 | ((bytes[o + r] & 0xff) << 16) | ((bytes[o + 1] & 0xff) << 8) | (bytes[o + b] & 0xff);
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	/**
	 * Blends the watermark over the bottom-right corner of image (mutable), a small margin in from
	 * the edges, clipped to the image.
	 */
	public static void addWatermark(Bitmap image, Bitmap watermark) {
		int margin = Math.min(image.getWidth(), image.getHeight()) / 40;
		int width = Math.min(watermark.getWidth(), image.getWidth() - margin);
		int height = Math.min(watermark.getHeight(), image.getHeight() - margin);
		if(width <= 0 || height <= 0) {
			return;
		}
		int left = image.getWidth() - margin - width;
		int top = image.getHeight() - margin - height;
		int[] mark = new int[width * height];
		int[] base = new int[width * height];
		watermark.getPixels(mark, 0, width, watermark.getWidth() - width, watermark.getHeight() - height, width, height);
		image.getPixels(base, 0, width, left, top, width, height);
		for(int i = 0; i < base.length; i++) {
			int a = mark[i] >>> 24;
			if(a == 0) {
				continue;
			}
			int m = mark[i];
			int p = base[i];
			int red = (((m >> 16) & 0xff) * a + ((p >> 16) & 0xff) * (255 - a)) / 255;
			int green = (((m >> 8) & 0xff) * a + ((p >> 8) & 0xff) * (255 - a)) / 255;
			int blue = ((m & 0xff) * a + (p & 0xff) * (255 - a)) / 255;
			base[i] = (p & 0xff000000) | (red << 16) | (green << 8) | blue;
		}
		image.setPixels(base, 0, width, left, top, width, height);
	}
}
