/*
 * A daemon worker fetches the remote file through Remote in ranged requests and stores it in a
 * temp file as 256 KiB pages, one page per slot. read() blocks on the monitor until its page is
 * present. In full mode each page has its own slot; otherwise 128 slots form a ring indexed by
 * page modulo slot count. read() sets cursor and demand, and next() serves the demanded page
 * first, then the first gap in the window ahead. Download errors are saved in failure and rethrown
 * to blocked callers.
 */
package es.talnotra.familynas;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

// Descarga el vídeo por páginas, por delante de la lectura, en un fichero temporal y atiende antes la página pedida.
final class VideoBuffer implements Closeable {
    /**
     * AHEAD is the read-ahead window in pages when neither full nor mobile; mobile uses 16.
     */
    static final int PAGE = 256 * 1024, SLOTS = 128, AHEAD = 96;
    interface Remote { InputStream open(long from, long to) throws IOException; }

    private final boolean full, mobile;
    private final long size;
    private final RandomAccessFile file;
    private final File tmp;
    private final Remote remote;
    private final Thread worker;
    private final int pages, saved[];
    private int demand = -1, cursor;
    private volatile boolean closed;
    private volatile InputStream stream;
    private IOException failure;

    VideoBuffer(File cache, long size, boolean full, Remote remote) throws IOException { this(cache, size, full, false, remote); }

    VideoBuffer(File cache, long size, boolean full, boolean mobile, Remote remote) throws IOException {
        this.mobile = mobile;
        if (size <= 0 || size > 512L * 1024 * 1024 * 1024) throw new IOException("Tamaño no válido");
        this.size = size;
        this.remote = remote;
        this.full = full;
        long needed = full ? size : Math.min(size, 32L * 1024 * 1024);
        if (cache.getUsableSpace() < needed + 64L * 1024 * 1024) throw new IOException("Espacio insuficiente para la precarga");
        // Ceiling division: a size of 600 KiB gives 3 pages, and the last page holds 88 KiB.
        pages = (int) ((size + PAGE - 1) / PAGE);
        saved = new int[full ? pages : Math.min(SLOTS, pages)];
        Arrays.fill(saved, -1);
        tmp = File.createTempFile("fn-video-", ".tmp", cache);
        file = new RandomAccessFile(tmp, "rw");
        tmp.delete();
        worker = new Thread(this::produce, "FamilyNAS-buffer");
        worker.setDaemon(true);
        worker.start();
    }

    private int slot(int page) { return page % saved.length; }
    /**
     * A page is present only while its slot records that exact number, so when page p+128 reuses
     * the slot, page p becomes a miss again.
     */
    private boolean hit(int page) { return page >= 0 && page < pages && saved[slot(page)] == page; }
    private void check() throws IOException {
        if (closed) throw new IOException("Cerrado");
        if (failure != null) throw failure;
    }

    private void await() throws IOException {
        try { wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new InterruptedIOException(); }
    }

    /**
     * Returns the first missing page at or after page, or pages when everything from there to the
     * end is stored.
     */
    private int firstGap(int page) {
        while (hit(page)) page++;
        return page;
    }

    synchronized void prime() throws IOException {
        // Waits until the first 16 pages (2 on mobile), or every page in full mode, are stored
        // without gaps.
        int target = full ? pages : Math.min(pages, mobile ? 2 : 16);
        while (firstGap(0) < target) { check(); await(); }
    }
    synchronized int percent() { return (int) (firstGap(0) * 100L / pages); }
    synchronized int buffered() { return (int) (firstGap(cursor) * 100L / pages); }

    synchronized int read(long position, byte[] out, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (closed || position >= size) return -1;
        if (position < 0) throw new IOException("Posición incorrecta");
        int page = (int) (position / PAGE);
        // Moving the cursor wakes the worker so that its read-ahead window follows the reader.
        if (cursor != page) { cursor = page; notifyAll(); }
        while (!hit(page)) { check(); demand = page; notifyAll(); await(); }
        // A read never crosses a page boundary: position 300 KiB with length 1 MiB returns 212
        // KiB, the rest of page 1.
        int pageOffset = (int) (position % PAGE), count = (int) Math.min(size - position, Math.min(length, PAGE - pageOffset));
        file.seek((long) slot(page) * PAGE + pageOffset);
        file.readFully(out, offset, count);
        return count;
    }

    private synchronized int next() throws IOException {
        while (true) {
            check();
            if (demand >= 0 && !hit(demand)) return demand;
            demand = -1;
            // Outside full mode, the search starts at the cursor and is capped 16 or 96 pages
            // ahead of it.
            int gap = firstGap(full ? 0 : cursor), maximum = full ? pages : cursor + (mobile ? 16 : AHEAD);
            if (gap < pages && gap < maximum) return gap;
            await();
        }
    }

    private void drop() { InputStream current = stream; stream = null; if (current != null) try { current.close(); } catch (IOException ignored) {} }

    private void produce() {
        byte[] buffer = new byte[PAGE];
        long last = -1, current = -1;
        int retries = 0;
        try {
            while (!closed) {
                int page = next();
                long begin = (long) page * PAGE;
                int length = (int) Math.min(size - begin, PAGE);
                try {
                    // A new request is opened unless the open stream continues exactly at begin
                    // and its range is not yet exhausted.
                    if (stream == null || last != begin || last > current) {
                        drop();
                        // Each request spans 8 MiB (2 MiB on mobile outside full mode), clipped to
                        // the last byte of the file.
                        current = Math.min(size - 1, begin + (mobile && !full ? 2 : 8) * 1024L * 1024 - 1);
                        stream = remote.open(begin, current);
                    }
                    for (int done = 0; done < length && !closed;) {
                        int count = stream.read(buffer, done, length - done);
                        if (count < 0) throw new EOFException();
                        done += count;
                    }
                    if (closed) return;
                    retries = 0;
                    last = begin + length;
                    if (last > current) drop();
                } catch (IOException e) {
                    drop();
                    if (closed) return;
                    // The third consecutive failure ends the worker; the first two back off for
                    // 250 ms and then 500 ms.
                    if (++retries > 2) throw e;
                    Thread.sleep(250L * retries);
                    continue;
                }
                // Writing the bytes and marking the slot under the lock keeps read() from seeing a
                // slot that is only half written.
                synchronized (this) {
                    if (closed) return;
                    file.seek((long) slot(page) * PAGE);
                    file.write(buffer, 0, length);
                    saved[slot(page)] = page;
                    notifyAll();
                }
            }
        } catch (Exception e) {
            // check() rethrows this failure to any reader or prime() call that is waiting.
            synchronized (this) { failure = new IOException("Descarga interrumpida", e); notifyAll(); }
        } finally { drop(); }
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        notifyAll();
        // The interrupt wakes the worker if it is blocked in wait() or sleep(); closing the stream
        // ends a network read that it is blocked in.
        worker.interrupt();
        drop();
        try { file.close(); } catch (IOException ignored) {}
        if (tmp.exists()) tmp.delete();
    }
}
