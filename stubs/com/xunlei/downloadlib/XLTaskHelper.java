package com.xunlei.downloadlib;

import com.xunlei.downloadlib.parameter.TorrentFileInfo;
import com.xunlei.downloadlib.parameter.TorrentInfo;
import com.xunlei.downloadlib.parameter.XLTaskInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import replacement.Swarm;

/**
 * Stands in for the Xunlei download engine (a native SDK not served by any registry). In-process:
 * magnet tasks write the .torrent of the swarm folder (System property "swarm.dir") whose
 * info-hash matches; torrent tasks copy one file of that folder in 4 KB chunks every 250 ms.
 */
public class XLTaskHelper {

    /** Error code of a task whose info-hash is not in the swarm. */
    public static final int ERROR_NOT_FOUND = 404;
    /** Error code of a task that could not write its file. */
    public static final int ERROR_IO = 500;

    private static final int CHUNK = 4096;
    private static final int INTERVAL = 250;
    private static final XLTaskHelper INSTANCE = new XLTaskHelper();

    // Ids go on from the clock so they differ from those of earlier runs; kept within an int
    // because Main4Activity casts the magnet task id to int.
    private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());
    private final Map<Long, Task> tasks = new ConcurrentHashMap<>();

    private static class Task {
        final XLTaskInfo info = new XLTaskInfo();
        boolean stopped;
    }

    public static XLTaskHelper instance() {
        return INSTANCE;
    }

    private long newTask(Task t) {
        long id = nextId.getAndIncrement() & Integer.MAX_VALUE;
        t.info.mTaskStatus = 1;
        tasks.put(id, t);
        return id;
    }

    private static void end(Task t, int status, int error) {
        t.info.mDownloadSpeed = 0;
        t.info.mErrorCode = error;
        t.info.mTaskStatus = status;
    }

    public long addMagentTask(final String magnetUrl, final String saveDir, final String fileName) throws Exception {
        final Task t = new Task();
        long id = newTask(t);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
                Matcher m = Pattern.compile("btih:([0-9a-zA-Z]{40}|[0-9a-zA-Z]{32})").matcher(magnetUrl);
                Swarm.Torrent torrent = m.find() ? Swarm.byHash(m.group(1)) : null;
                synchronized (t) {
                    if (t.stopped) return;
                    if (torrent == null) {
                        end(t, 3, ERROR_NOT_FOUND);
                        return;
                    }
                    try {
                        File out = new File(saveDir, fileName);
                        out.getParentFile().mkdirs();
                        byte[] meta = torrent.metainfo();
                        FileOutputStream os = new FileOutputStream(out);
                        os.write(meta);
                        os.close();
                        t.info.mFileSize = meta.length;
                        t.info.mDownloadSize = meta.length;
                        end(t, 2, 0);
                    } catch (Exception e) {
                        end(t, 3, ERROR_IO);
                    }
                }
            }
        }).start();
        return id;
    }

    /** Reads a .torrent file; an unreadable one gives a TorrentInfo without files. */
    @SuppressWarnings("unchecked")
    public TorrentInfo getTorrentInfo(String torrentPath) {
        TorrentInfo ti = new TorrentInfo();
        try {
            RandomAccessFile file = new RandomAccessFile(torrentPath, "r");
            byte[] raw = new byte[(int) file.length()];
            file.readFully(raw);
            file.close();
            Swarm.Decoder d = new Swarm.Decoder(raw);
            Map<String, Object> info = (Map<String, Object>) ((Map<String, Object>) d.next()).get("info");
            String name = text(info.get("name"));
            List<Object> files = (List<Object>) info.get("files");
            TorrentFileInfo[] out;
            if (files == null) {
                out = new TorrentFileInfo[]{fileInfo(name, (Long) info.get("length"), 0)};
                ti.mMultiFileBaseFolder = "";
            } else {
                out = new TorrentFileInfo[files.size()];
                for (int i = 0; i < out.length; i++) {
                    Map<String, Object> f = (Map<String, Object>) files.get(i);
                    StringBuilder path = new StringBuilder();
                    for (Object part : (List<Object>) f.get("path")) {
                        path.append(path.length() > 0 ? "/" : "").append(text(part));
                    }
                    out[i] = fileInfo(path.toString(), (Long) f.get("length"), i);
                }
                ti.mMultiFileBaseFolder = name;
            }
            ti.mInfoHash = Swarm.hex(Swarm.sha1(Arrays.copyOfRange(raw, d.infoStart, d.infoEnd)));
            ti.mSubFileInfo = out;
        } catch (Exception e) {
            return new TorrentInfo();
        }
        return ti;
    }

    private static String text(Object bytes) {
        return new String((byte[]) bytes, Charset.forName("UTF-8"));
    }

    private static TorrentFileInfo fileInfo(String name, long size, int index) {
        TorrentFileInfo f = new TorrentFileInfo();
        f.mFileName = name;
        f.mFileSize = size;
        f.mFileIndex = index;
        return f;
    }

    /**
     * Copies file fileIndex of the torrent from the swarm to saveDir/<its name>, resuming from
     * the bytes already there. Returns the task id, or -1 if the torrent can't be read or has no
     * such file.
     */
    public long addTorrentTask(String torrentPath, final String saveDir, final int fileIndex) {
        final TorrentInfo ti = getTorrentInfo(torrentPath);
        if (fileIndex < 0 || fileIndex >= ti.mSubFileInfo.length) return -1;
        final Task t = new Task();
        t.info.mFileSize = ti.mSubFileInfo[fileIndex].mFileSize;
        long id = newTask(t);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Swarm.Torrent torrent = Swarm.byHash(ti.mInfoHash);
                if (torrent == null) {
                    synchronized (t) {
                        if (!t.stopped) end(t, 3, ERROR_NOT_FOUND);
                    }
                    return;
                }
                File target = new File(saveDir, ti.mSubFileInfo[fileIndex].mFileName);
                try {
                    target.getParentFile().mkdirs();
                    RandomAccessFile in = new RandomAccessFile(torrent.files.get(fileIndex), "r");
                    FileOutputStream out = new FileOutputStream(target, true);
                    long size = in.length();
                    long done = Math.min(target.length(), size);
                    in.seek(done);
                    t.info.mDownloadSize = done;
                    byte[] buf = new byte[CHUNK];
                    while (true) {
                        synchronized (t) {
                            if (t.stopped) break;
                            if (done >= size) {
                                end(t, 2, 0);
                                break;
                            }
                            int n = in.read(buf);
                            out.write(buf, 0, n);
                            done += n;
                            t.info.mDownloadSize = done;
                            t.info.mDownloadSpeed = n * 1000L / INTERVAL;
                        }
                        Thread.sleep(INTERVAL);
                    }
                    in.close();
                    out.close();
                } catch (Exception e) {
                    synchronized (t) {
                        if (!t.stopped) end(t, 3, ERROR_IO);
                    }
                }
            }
        }).start();
        return id;
    }

    /** The live state of a task; a fresh waiting state (status 0) for an unknown id. */
    public XLTaskInfo getTaskInfo(long taskId) {
        Task t = tasks.get(taskId);
        return t == null ? new XLTaskInfo() : t.info;
    }

    /** Stops a task: no more bytes are written once this returns; an unfinished task gets status 4. */
    public void stopTask(long taskId) {
        Task t = tasks.get(taskId);
        if (t == null) return;
        synchronized (t) {
            t.stopped = true;
            if (t.info.mTaskStatus < 2) end(t, 4, 0);
        }
    }
}
