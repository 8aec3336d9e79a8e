/*
 * Records three solid red, green and blue 100x60 frames, each with a block of silent audio,
 * through FFmpegManager into a temporary MP4 file. It then checks the file starts with an ftyp box
 * and reads it back with JCodec's MP4 demuxer to check the video frame count, the total duration
 * and that there is one audio track.
 */
package com.ellerix.ffmpegmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FFmpegManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void framesAndSamplesBecomeAnMp4() throws Exception {
        File mp4 = new File(folder.getRoot(), "video.mp4");
        FFmpegManager manager = new FFmpegManager();
        manager.setInputPixelFormat(true);
        // The 100 and 60 match the size of the bitmaps written below.
        manager.setupRecording(mp4.getPath(), 100, 60, 512000, 11, 44100, 1, 64000);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < colors.length; i++) {
            Bitmap frame = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
            frame.eraseColor(colors[i]);
            // Stamps are 1000000, 1040000 and 1080000; three frames 40000 apart match the 0.12 s
            // duration asserted below, so the 1000000 offset of the first stamp adds nothing to
            // the length.
            manager.writeVideoSampleBuffer(frame, 1000000L + i * 40000L);
            // 2048 zero bytes of silence, with the sample count that the manager reports for one
            // frame.
            manager.writeAudioSampleBuffer(new byte[2048], manager.getNumAudioSamplesInFrame());
        }
        manager.finishRecording();

        byte[] head = Files.readAllBytes(mp4.toPath());
        // Bytes 4 to 7 of an MP4 file hold the type of its first box, after the 4-byte size.
        assertEquals("ftyp", new String(head, 4, 4, StandardCharsets.US_ASCII));
        SeekableByteChannel channel = NIOUtils.readableChannel(mp4);
        try {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(channel);
            DemuxerTrack video = demuxer.getVideoTrack();
            assertEquals(3, video.getMeta().getTotalFrames());
            assertEquals(0.12, video.getMeta().getTotalDuration(), 0.001);
            assertTrue(demuxer.getAudioTracks().size() == 1);
        } finally {
            // Closed in finally so the file is released even when an assertion fails.
            channel.close();
        }
    }
}
