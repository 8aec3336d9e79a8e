/*
 * Stand-in for the face paint SDK's native renderer (libFacePaintSDK, not served): an image held
 * by the renderer (raw pixel bytes with a format, a size and an origin).
 */
package com.ellerix.facepaintsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class IImage {

	public enum Format {
		/** YUV 4:2:0, a full-size Y plane followed by interleaved V/U at half size (the camera's default). */
		NV21,
		/** 4 bytes a pixel: R, G, B, unused. */
		RGBX8888,
		/** 4 bytes a pixel: B, G, R, unused. */
		BGRX8888
	}

	public enum Modifiability {
		ReadOnly,
		ReadWrite
	}

	public enum Origin {
		TopLeft,
		BottomLeft
	}

	private byte[] data = new byte[0];
	private Format format = Format.RGBX8888;
	private int width;
	private int height;
	private Modifiability modifiability = Modifiability.ReadWrite;

	IImage() {
	}

	static int lengthOf(Format format, int width, int height) {
		switch(format) {
		case NV21:
			return width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
		default:
			return width * height * 4;
		}
	}

	public void SetFromRawBuffer(byte[] buffer, Format format, int width, int height, Origin origin) {
		int length = lengthOf(format, width, height);
		if(width <= 0 || height <= 0 || buffer.length < length) {
			throw new IllegalArgumentException("Buffer of " + buffer.length + " bytes does not hold a " + width + "x" + height + " " + format + " image");
		}
		if(data.length != length) {
			data = new byte[length];
		}
		System.arraycopy(buffer, 0, data, 0, length);
		this.format = format;
		this.width = width;
		this.height = height;
		if(origin == Origin.BottomLeft) {
			flipRows();
		}
	}

	public void SetFromImageFile(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if(bitmap == null) {
			throw new IllegalArgumentException("Cannot read image file " + path);
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] bytes = new byte[w * h * 4];
		for(int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			bytes[i * 4] = (byte) (p >> 16);
			bytes[i * 4 + 1] = (byte) (p >> 8);
			bytes[i * 4 + 2] = (byte) p;
			bytes[i * 4 + 3] = (byte) 0xff;
		}
		bitmap.recycle();
		data = bytes;
		format = Format.RGBX8888;
		width = w;
		height = h;
	}

	public void Clear() {
		data = new byte[0];
		width = 0;
		height = 0;
	}

	public void SetModifiability(Modifiability modifiability) {
		this.modifiability = modifiability;
	}

	public Modifiability GetModifiability() {
		return modifiability;
	}

	public Format GetFormat() {
		return format;
	}

	public int GetWidth() {
		return width;
	}

	public int GetHeight() {
		return height;
	}

	/** The number of bytes of pixel data; 0 for an empty image. */
	public int GetLength() {
		return data.length;
	}

	/** Copies the pixel bytes into buffer, which must hold GetLength() bytes. */
	public void CopyToRawBuffer(byte[] buffer) {
		System.arraycopy(data, 0, buffer, 0, data.length);
	}

	/** Converts the pixels in place to the given format. */
	public void ConvertColor(Format target) {
		if(target == format || data.length == 0) {
			format = target;
			return;
		}
		if(modifiability == Modifiability.ReadOnly) {
			throw new IllegalStateException("The image is read-only");
		}
		if(target == Format.NV21) {
			throw new IllegalArgumentException("Conversion to NV21 is not supported");
		}
		byte[] out = new byte[width * height * 4];
		int r = target == Format.RGBX8888 ? 0 : 2;
		int b = 2 - r;
		if(format == Format.NV21) {
			int frame = width * height;
			int chromaStride = 2 * ((width + 1) / 2);
			for(int y = 0; y < height; y++) {
				int uvRow = frame + (y >> 1) * chromaStride;
				for(int x = 0; x < width; x++) {
					int c = 1192 * Math.max(0, (data[y * width + x] & 0xff) - 16);
					int uv = uvRow + (x & ~1);
					int v = (data[uv] & 0xff) - 128;
					int u = (data[uv + 1] & 0xff) - 128;
					int o = (y * width + x) * 4;
					out[o + r] = clamp((c + 1634 * v) >> 10);
					out[o + 1] = clamp((c - 833 * v - 400 * u) >> 10);
					out[o + b] = clamp((c + 2066 * u) >> 10);
					out[o + 3] = (byte) 0xff;
				}
			}
		} else {
			// RGBX <-> BGRX: swap the first and third byte of every pixel
			for(int o = 0; o < out.length; o += 4) {
				out[o] = data[o + 2];
				out[o + 1] = data[o + 1];
				out[o + 2] = data[o];
				out[o + 3] = data[o + 3];
			}
		}
		data = out;
		format = target;
	}

	void set(IImage other) {
		if(data.length != other.data.length) {
			data = new byte[other.data.length];
		}
		System.arraycopy(other.data, 0, data, 0, data.length);
		format = other.format;
		width = other.width;
		height = other.height;
	}

	/** The luma (0..255) of a pixel, for the renderer's own analysis. */
	int luma(int x, int y) {
		if(format == Format.NV21) {
			return data[y * width + x] & 0xff;
		}
		int o = (y * width + x) * 4;
		int r = data[o + (format == Format.RGBX8888 ? 0 : 2)] & 0xff;
		int g = data[o + 1] & 0xff;
		int b = data[o + (format == Format.RGBX8888 ? 2 : 0)] & 0xff;
		return (77 * r + 150 * g + 29 * b) >> 8;
	}

	private static byte clamp(int v) {
		return (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
	}

	private void flipRows() {
		if(format == Format.NV21) {
			flipPlane(0, width, height);
			flipPlane(width * height, 2 * ((width + 1) / 2), (height + 1) / 2);
		} else {
			flipPlane(0, width * 4, height);
		}
	}

	private void flipPlane(int offset, int stride, int rows) {
		byte[] row = new byte[stride];
		for(int top = 0, bottom = rows - 1; top < bottom; top++, bottom--) {
			System.arraycopy(data, offset + top * stride, row, 0, stride);
			System.arraycopy(data, offset + bottom * stride, data, offset + top * stride, stride);
			System.arraycopy(row, 0, data, offset + bottom * stride, stride);
		}
	}
}
