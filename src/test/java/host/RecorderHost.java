/*
 * Supplies two Robolectric shadows that let the app's MediaRecorder mode run on the host.
 * HostRecorder keeps the descriptor from setOutputFile. On start with H.263 it spawns a daemon
 * writer thread that emits a 3GP header and then one H263.intraPicture per Yuv test-pattern frame.
 * HostPipe turns createPipe into a FIFO whose write end can serve as that output, while a reader
 * on the other end sees the bytes. H263 packs its header and blocks through Bits, most significant
 * bit first. stop clears the flag the writer polls, then interrupts and joins the thread.
 */
package host;

import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * The host's part of a device's MediaRecorder mode: {@link HostRecorder} is a stand-in for the
 * device's recorder (H.263 from the camera) and {@link HostPipe} gives ParcelFileDescriptor.createPipe
 * a real OS pipe, where Robolectric's is a plain file. Add both to {@code @Config(shadows = ...)}.
 */
public final class RecorderHost {
    private RecorderHost() {}

    static final String TAG = "HostRecorder";

    /**
     * A stand-in for a device's MediaRecorder. With video encoder H263 and an output file
     * descriptor, start() writes what a device's recorder writes into a pipe: an ftyp box, an mdat
     * box header, then, at the set frame rate, one intra-coded H.263 picture for each frame of the
     * host camera's test pattern at the set video size, until stop(). A failed write (the pipe's
     * reader gone) ends the recording, as it does on a device.
     */
    @Implements(MediaRecorder.class)
    public static class HostRecorder extends ShadowMediaRecorder {
        /** The pictures written so far, in order. */
        public final List<byte[]> pictures = Collections.synchronizedList(new ArrayList<>());
        /**
         * Kept so the writer thread can open a stream on it. While it is null, start writes
         * nothing.
         */
        private FileDescriptor output;
        private Thread writer;
        /**
         * Volatile because the writer thread polls it while stop clears it from the caller's
         * thread.
         */
        private volatile boolean recording;

        @Implementation
        @Override
        protected void setOutputFile(FileDescriptor fd) {
            super.setOutputFile(fd);
            output = fd;
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            // Any other encoder, or no descriptor, leaves only the shadow's own start: no thread
            // is created and no bytes are written.
            if (getVideoEncoder() != MediaRecorder.VideoEncoder.H263 || output == null) return;
            recording = true;
            writer = new Thread(this::record, "host-recorder");
            // A daemon thread, so a recording no test stopped does not keep the JVM alive.
            writer.setDaemon(true);
            writer.start();
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            recording = false;
            // The thread is taken and the field nulled first, so a second stop, or a stop without
            // a writer, returns right after super.stop.
            Thread t = writer;
            writer = null;
            if (t == null) return;
            // The interrupt wakes the writer from its sleep. join waits at most 2 s, so stop
            // returns even if the thread lingers.
            t.interrupt();
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                // The caller's interrupt status is restored instead of swallowed.
                Thread.currentThread().interrupt();
            }
        }

        private void record() {
            // A frame rate of 0 or less becomes 1 so the period division never divides by zero. At
            // 30 fps the period is 1_000_000_000 / 30 = 33_333_333 ns.
            int width = getVideoWidth(), height = getVideoHeight(), fps = Math.max(1, getVideoFrameRate());
            long period = 1_000_000_000L / fps;
            // An NV21 frame is a full-size Y plane plus interleaved V/U at quarter size. For
            // example, 320x240 gives 76800 + 38400 = 115200 bytes.
            byte[] frame = new byte[width * height * 3 / 2];
            // The stream is not closed: the descriptor belongs to the app.
            FileOutputStream out = new FileOutputStream(output);
            try {
                // The leading four bytes give the box length, 24, which matches the array's
                // length.
                out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4', 0, 0, 0, 0,
                        'i', 's', 'o', 'm', '3', 'g', 'p', '4'});
                out.write(new byte[] {0, 0, 0, 0, 'm', 'd', 'a', 't'}); // size 0: to the end
                // Deadlines advance one period at a time from the start rather than from the last
                // wake-up, so coding time adds no drift. A frame that is already late is written
                // without sleeping.
                long next = System.nanoTime();
                for (int n = 0; recording; n++) {
                    Yuv.testPatternNv21(width, height, n, frame);
                    // The temporal reference counts in 1/30 s steps. At 15 fps, frame 3 gives 3 *
                    // 30 / 15 = 6, and intraPicture keeps its low 8 bits.
                    byte[] picture = H263.intraPicture(frame, width, height, n * 30 / fps);
                    out.write(picture);
                    // Each picture is listed only after its write returned, so tests can compare
                    // what a reader received with this list.
                    pictures.add(picture);
                    next += period;
                    long wait = next - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            } catch (IOException e) {
                // A failed write, such as the reader having closed its end, ends the thread after
                // this log line.
                Log.w(TAG, "recording ended: " + e.getMessage());
            } catch (InterruptedException e) {
                // stopped
            }
        }
    }

    /**
     * ParcelFileDescriptor.createPipe as a real OS pipe: a FIFO made with mkfifo in a temporary
     * directory (removed once both ends are open), so a read waits for data and a write to a pipe
     * whose reader has closed fails, as on a device.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class HostPipe extends ShadowParcelFileDescriptor {
        private Closeable end;

        @Implementation
        protected static ParcelFileDescriptor[] createPipe() throws IOException {
            // A fresh temporary directory gives the FIFO a name no other pipe uses.
            File dir = Files.createTempDirectory("host-pipe").toFile();
            File fifo = new File(dir, "fifo");
            try {
                // mkfifo must be on the host's PATH. A nonzero exit code becomes an IOException.
                Process mkfifo = new ProcessBuilder("mkfifo", fifo.getPath()).inheritIO().start();
                if (mkfifo.waitFor() != 0) throw new IOException("mkfifo failed: " + fifo);
                // Opening one end of a FIFO waits for the other: the read end opens on another thread.
                FutureTask<FileInputStream> reader = new FutureTask<>(() -> new FileInputStream(fifo));
                new Thread(reader, "host-pipe-open").start();
                // This open blocks until the reader thread opens the read end, and get then
                // returns that stream. The result lists the read end first and the write end
                // second.
                FileOutputStream out = new FileOutputStream(fifo);
                FileInputStream in = reader.get();
                return new ParcelFileDescriptor[] {wrap(in, in.getFD()), wrap(out, out.getFD())};
            } catch (Exception e) {
                // InterruptedException and ExecutionException from get are wrapped, because
                // createPipe declares only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                // Removing the FIFO's name after both ends are open leaves the open descriptors
                // usable. On failure it also cleans up the directory.
                fifo.delete();
                dir.delete();
            }
        }

        /**
         * Stores the stream in the new descriptor's shadow so that close() closes the stream as
         * well.
         */
        private static ParcelFileDescriptor wrap(Closeable end, FileDescriptor fd) {
            ParcelFileDescriptor pfd = new ParcelFileDescriptor(fd);
            ((HostPipe) Shadow.extract(pfd)).end = end;
            return pfd;
        }

        @Implementation
        @Override
        protected void close() throws IOException {
            // end is null for descriptors not made by createPipe, which then close through the
            // shadow alone.
            if (end != null) end.close();
            super.close();
        }
    }

    /**
     * H.263 (ITU-T H.263, 01/2005) intra pictures in their simplest coding: every 8x8 block
     * carries its mean as INTRADC and no other coefficient. A standard size (sub-QCIF to 16CIF)
     * is coded as such, any other in the custom picture format of PLUSPTYPE (width and height
     * multiples of 4).
     */
    static final class H263 {
        private H263() {}

        /**
         * Sizes in order from sub-QCIF to 16CIF, so index + 1 is the source-format code 1..5
         * written in the picture header.
         */
        static final int[][] STANDARD = {{128, 96}, {176, 144}, {352, 288}, {704, 576}, {1408, 1152}};
        static final int QUANT = 8;

        /** One picture of an NV21 frame, with temporal reference {@code tr}. */
        static byte[] intraPicture(byte[] nv21, int width, int height, int tr) {
            // format stays 0 for any non-standard size, which then codes format 6 and adds a CPFMT
            // field. For example, 176x144 matches index 1 and codes 2.
            int format = 0;
            for (int i = 0; i < STANDARD.length; i++) {
                if (STANDARD[i][0] == width && STANDARD[i][1] == height) format = i + 1;
            }
            Bits b = new Bits();
            b.put(0x20, 22);   // picture start code
            b.put(tr & 0xFF, 8);
            b.put(0b10000, 5); // PTYPE: marker, H.263, no split screen, camera or freeze release
            b.put(7, 3);       // PLUSPTYPE
            b.put(1, 3);       // UFEP: OPPTYPE follows
            b.put(format > 0 ? format : 6, 3); // source format (6: custom)
            b.put(0, 11);      // custom PCF and Annexes D, E, F, I, J, K, N, R, S, T: off
            b.put(0b1000, 4);  // 1 (no start code emulation), then reserved zeros
            b.put(0, 3);       // MPPTYPE: I-picture
            b.put(0, 3);       // no reference resampling, no reduced resolution, rounding 0
            b.put(0b001, 3);
            b.put(0, 1);       // CPM
            if (format == 0) { // CPFMT: square pixels, width / 4 - 1, 1, height / 4
                b.put(1, 4);
                // For 320x240, CPFMT codes 320 / 4 - 1 = 79 and 240 / 4 = 60.
                b.put(width / 4 - 1, 9);
                b.put(1, 1);
                b.put(height / 4, 9);
            }
            b.put(QUANT, 5);   // PQUANT
            b.put(0, 1);       // PEI
            int cw = width / 2, ch = height / 2;
            // Macroblocks are 16x16, with counts rounded up: 176x144 gives 11 x 9 = 99. Edge
            // macroblocks read repeated edge samples through intraDc.
            for (int my = 0; my < (height + 15) / 16; my++) {
                for (int mx = 0; mx < (width + 15) / 16; mx++) {
                    b.put(1, 1);      // MCBPC: INTRA, no coded chroma
                    b.put(0b0011, 4); // CBPY: no coded luma
                    for (int blk = 0; blk < 4; blk++) {
                        // The four luma blocks go in raster order: bit 0 of blk selects the right
                        // half (x + 8) and bit 1 the lower half (y + 8).
                        b.put(intraDc(nv21, 0, 1, width, width, height, mx * 16 + (blk & 1) * 8, my * 16 + (blk >> 1) * 8), 8);
                    }
                    // After width * height luma bytes, NV21 interleaves V then U. So U starts one
                    // byte later, both use step 2 with the luma width as stride, and chroma
                    // coordinates are half the luma ones.
                    b.put(intraDc(nv21, width * height + 1, 2, width, cw, ch, mx * 8, my * 8), 8); // Cb: U
                    b.put(intraDc(nv21, width * height, 2, width, cw, ch, mx * 8, my * 8), 8);     // Cr: V
                }
            }
            return b.toBytes(); // stuffed with zeros to a byte boundary
        }

        /**
         * The INTRADC code of the 8x8 block at (x, y) of a plane (samples at {@code base + row *
         * stride + column * step}, edges repeated): its mean, 1..254, with 128 coded as 255.
         */
        static int intraDc(byte[] f, int base, int step, int stride, int w, int h, int x, int y) {
            int sum = 0;
            for (int r = 0; r < 8; r++) {
                for (int c = 0; c < 8; c++) {
                    // Clamping to w - 1 and h - 1 repeats the last column and row for blocks that
                    // extend past the plane's edge.
                    sum += f[base + Math.min(y + r, h - 1) * stride + Math.min(x + c, w - 1) * step] & 0xFF;
                }
            }
            // A rounded mean: a sum of 8200 gives (8200 + 32) / 64 = 128, which is then coded as
            // 255.
            int dc = Math.max(1, Math.min(254, (sum + 32) / 64));
            return dc == 128 ? 255 : dc;
        }
    }

    /** Bits written most significant first. */
    static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * acc holds the bits of a partly filled byte and count how many there are, always 0..7
         * between calls.
         */
        private int acc, count;

        void put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                // Appends the low bits of value from the top down; for example, put(5, 3) appends
                // 1, 0, 1.
                acc = (acc << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(acc);
                    acc = count = 0;
                }
            }
        }

        byte[] toBytes() {
            // A partial last byte is filled with zero bits, for example 5 zeros after 3 pending
            // bits. A stream that already ends on a byte boundary gets none.
            if (count > 0) put(0, 8 - count);
            return out.toByteArray();
        }
    }
}
