package com.ellerix.ffmpegmanager;

import android.graphics.Bitmap;
import android.util.Log;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Writes an MP4 from bitmaps and microphone PCM, encoded in Java by jcodec: H.264 video and
 * 16-bit little-endian PCM audio (jcodec has no AAC encoder, so the audio bit rate is not used).
 *
 * Video time stamps are microseconds; each frame lasts until the next one's time stamp, so a frame
 * is written when its successor arrives (the last one when the recording finishes). The audio
 * track starts after the audio capture delay (microseconds), filled with silence.
 *
 * The writers run on different threads, so every method is synchronized.
 */
public class FFmpegManager {
    private static final String TAG = FFmpegManager.class.getName();

    private static final int TIMESCALE = 1000000;
    // The encoder consumes audio in frames of this many samples.
    private static final int AUDIO_SAMPLES_IN_FRAME = 1024;
    // Frame length used when a recording holds a single frame.
    private static final long DEFAULT_FRAME_DURATION = TIMESCALE / 30;

    private boolean rgbaInput = true;
    private int audioCaptureDelay = 0;

    private SeekableByteChannel channel;
    private MP4Muxer muxer;
    private H264Encoder encoder;
    private Transform transform;
    private MuxerTrack videoTrack;
    private PCMMP4MuxerTrack audioTrack;
    private int width;
    private int height;
    private int audioSampleRate;
    private int audioChannels;
    private int[] pixels;
    private ByteBuffer encodeBuffer;

    private ByteBuffer pendingFrame;
    private boolean pendingKeyFrame;
    private long pendingPts;
    private long firstTimeStamp;
    private long frameNumber;
    private long lastDuration;

    /**
     * true: the bitmaps hold RGBA as Android draws it; false: red and blue are swapped (BGRA data)
     * and are swapped back before encoding.
     */
    public synchronized void setInputPixelFormat(boolean rgba) {
        this.rgbaInput = rgba;
    }

    public synchronized int getNumAudioSamplesInFrame() {
        return AUDIO_SAMPLES_IN_FRAME;
    }

    /** Microseconds between the start of the video and the first captured audio sample. */
    public synchronized void setAudioCaptureDelay(int delay) {
        this.audioCaptureDelay = delay;
    }

    /**
     * Opens path for a new recording. keyFrameInterval is the distance between key frames; the
     * video bit rate is left to jcodec's constant-quality rate control.
     */
    public synchronized int setupRecording(String path, int width, int height, int videoBitRate, int keyFrameInterval,
                                           int audioSampleRate, int audioChannels, int audioBitRate) {
        closeQuietly();
        try {
            File file = new File(path);
            file.delete();
            channel = NIOUtils.writableChannel(file);
            muxer = MP4Muxer.createMP4Muxer(channel, Brand.MP4);
            encoder = H264Encoder.createH264Encoder();
            if (keyFrameInterval > 0) {
                encoder.setKeyInterval(keyFrameInterval);
            }
            // 4:2:0 chroma needs even sizes.
            this.width = width & ~1;
            this.height = height & ~1;
            this.audioSampleRate = audioSampleRate;
            this.audioChannels = Math.max(1, audioChannels);
            transform = ColorUtil.getTransform(ColorSpace.RGB, ColorSpace.YUV420J);
            pixels = new int[this.width * this.height];
            encodeBuffer = null;
            videoTrack = null;
            audioTrack = null;
            pendingFrame = null;
            frameNumber = 0;
            lastDuration = DEFAULT_FRAME_DURATION;
            return 0;
        } catch (IOException ex) {
            Log.e(TAG, "setupRecording failed for " + path, ex);
            closeQuietly();
            return -1;
        }
    }

    public synchronized void writeVideoSampleBuffer(Bitmap bitmap, long timeStamp) {
        if (muxer == null || bitmap == null || width == 0 || height == 0) {
            return;
        }
        try {
            if (videoTrack == null) {
                videoTrack = muxer.addVideoTrack(Codec.H264,
                        VideoCodecMeta.createSimpleVideoCodecMeta(new Size(width, height), ColorSpace.YUV420J));
                firstTimeStamp = timeStamp;
            }
            long pts = Math.max(0, timeStamp - firstTimeStamp);
            if (pendingFrame != null) {
                if (pts <= pendingPts) {
                    // Out of order or repeated time stamp: keep the timeline moving forward.
                    pts = pendingPts + lastDuration;
                }
                flushPendingFrame(pts - pendingPts);
            }

            Picture rgb = toPicture(bitmap);
            Picture yuv = Picture.create(width, height, ColorSpace.YUV420J);
            transform.transform(rgb, yuv);
            if (encodeBuffer == null) {
                encodeBuffer = ByteBuffer.allocate(encoder.estimateBufferSize(yuv));
            }
            encodeBuffer.clear();
            VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(yuv, encodeBuffer);
            pendingFrame = NIOUtils.clone(encoded.getData());
            pendingKeyFrame = encoded.isKeyFrame();
            pendingPts = pts;
        } catch (IOException ex) {
            Log.e(TAG, "writeVideoSampleBuffer failed", ex);
        }
    }

    /** samples: 16-bit samples per channel in buffer, little-endian as AudioRecord gives them. */
    public synchronized void writeAudioSampleBuffer(byte[] buffer, int samples) {
        if (muxer == null || buffer == null || samples <= 0) {
            return;
        }
        try {
            if (audioTrack == null) {
                AudioFormat format = new AudioFormat(audioSampleRate, 16, audioChannels, true, false);
                audioTrack = muxer.addPCMAudioTrack(format);
                long silentFrames = (long) audioCaptureDelay * audioSampleRate / TIMESCALE;
                if (silentFrames > 0) {
                    audioTrack.addSamples(ByteBuffer.wrap(new byte[(int) silentFrames * 2 * audioChannels]));
                }
            }
            int bytes = Math.min(buffer.length, samples * 2 * audioChannels);
            // The track keeps the buffers it is given and the caller reuses its array: copy.
            audioTrack.addSamples(ByteBuffer.wrap(Arrays.copyOf(buffer, bytes)));
        } catch (IOException ex) {
            Log.e(TAG, "writeAudioSampleBuffer failed", ex);
        }
    }

    /** Writes the last frame and the MP4 header and closes the file. */
    public synchronized void finishRecording() {
        if (muxer == null) {
            return;
        }
        try {
            if (pendingFrame != null) {
                flushPendingFrame(lastDuration);
            }
            muxer.finish();
        } catch (IOException ex) {
            Log.e(TAG, "finishRecording failed", ex);
        } finally {
            closeQuietly();
        }
    }

    private void flushPendingFrame(long duration) throws IOException {
        videoTrack.addFrame(Packet.createPacket(pendingFrame, pendingPts, TIMESCALE, duration, frameNumber,
                pendingKeyFrame ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        frameNumber++;
        lastDuration = duration;
        pendingFrame = null;
    }

    /** jcodec's 8-bit RGB pictures hold each channel minus 128. */
    private Picture toPicture(Bitmap bitmap) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Picture picture = Picture.create(width, height, ColorSpace.RGB);
        byte[] data = picture.getPlaneData(0);
        int out = 0;
        for (int color : pixels) {
            int red = (color >> 16) & 0xff;
            int green = (color >> 8) & 0xff;
            int blue = color & 0xff;
            if (!rgbaInput) {
                int swap = red;
                red = blue;
                blue = swap;
            }
            data[out++] = (byte) (red - 128);
            data[out++] = (byte) (green - 128);
            data[out++] = (byte) (blue - 128);
        }
        return picture;
    }

    private void closeQuietly() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ex) {
                Log.e(TAG, "close failed", ex);
            }
        }
        channel = null;
        muxer = null;
    }
}
