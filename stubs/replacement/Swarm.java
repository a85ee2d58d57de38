/*
 * Builds BitTorrent metainfo and info-hashes from folders on disk, so that code expecting a swarm
 * can be given local files; all() scans swarm.dir once for each value of that property and caches
 * the result, and byHash looks torrents up in that list.
 */
package replacement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the BitTorrent swarm the app's search sites and download engine reach: each
 * sub-folder of the folder in System property "swarm.dir" is the content of one torrent, whose
 * metainfo and info-hash are computed from its files. Also holds the bencode writer and reader.
 */
public class Swarm {

    static final Charset UTF8 = Charset.forName("UTF-8");
    static final int PIECE = 16384;

    public static class Torrent {
        public final String name;
        public final String infoHash;
        public final List<File> files;
        public final long totalSize;
        private final byte[] meta;

        Torrent(File dir) throws IOException {
            name = dir.getName();
            File[] list = dir.listFiles();
            Arrays.sort(list);
            files = new ArrayList<>(Arrays.asList(list));
            List<Object> entries = new ArrayList<>();
            ByteArrayOutputStream pieces = new ByteArrayOutputStream();
            byte[] piece = new byte[PIECE];
            int filled = 0;
            long total = 0;
            for (File f : files) {
                Map<String, Object> entry = new TreeMap<>();
                entry.put("length", f.length());
                // Each path list holds only the bare file name, so every torrent is flat and
                // always uses the multi-file layout, even for a folder with one file.
                entry.put("path", Arrays.<Object>asList(f.getName()));
                entries.add(entry);
                total += f.length();
                InputStream in = new FileInputStream(f);
                int n;
                while ((n = in.read(piece, filled, PIECE - filled)) > 0) {
                    filled += n;
                    if (filled == PIECE) {
                        pieces.write(sha1(piece, PIECE));
                        filled = 0;
                    }
                }
                in.close();
            }
            if (filled > 0) pieces.write(sha1(piece, filled));
            totalSize = total;
            Map<String, Object> info = new TreeMap<>();
            info.put("files", entries);
            info.put("name", name);
            info.put("piece length", (long) PIECE);
            info.put("pieces", pieces.toByteArray());
            infoHash = hex(sha1(encode(info)));
            // The root dictionary holds only "info", with none of the other top-level keys, such
            // as an announce URL, that a .torrent file usually carries.
            Map<String, Object> root = new TreeMap<>();
            root.put("info", info);
            meta = encode(root);
        }

        /** The bencoded .torrent file of this folder. */
        public byte[] metainfo() {
            return meta.clone();
        }
    }

    private static final Map<String, List<Torrent>> cache = new HashMap<>();

    /** Every sub-folder of swarm.dir as a torrent, sorted by folder name. */
    public static synchronized List<Torrent> all() {
        String dir = System.getProperty("swarm.dir", "");
        List<Torrent> torrents = cache.get(dir);
        if (torrents == null) {
            torrents = new ArrayList<>();
            File[] dirs = new File(dir).listFiles();
            if (dirs != null) {
                Arrays.sort(dirs);
                for (File d : dirs) {
                    if (!d.isDirectory()) continue;
                    try {
                        torrents.add(new Torrent(d));
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            cache.put(dir, torrents);
        }
        return torrents;
    }

    /** The torrent with this info-hash (40 hex characters in any case, or 32 base32), or null. */
    public static Torrent byHash(String hash) {
        String h = hash.length() == 32 ? base32ToHex(hash) : hash.toLowerCase();
        for (Torrent t : all()) {
            if (t.infoHash.equals(h)) return t;
        }
        return null;
    }

    static String base32ToHex(String s) {
        byte[] out = new byte[20];
        int bits = 0, value = 0, o = 0;
        for (char c : s.toUpperCase().toCharArray()) {
            int v = c >= 'A' && c <= 'Z' ? c - 'A' : c >= '2' && c <= '7' ? c - '2' + 26 : -1;
            if (v < 0) return "";
            value = (value << 5) | v;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out[o++] = (byte) (value >> bits);
            }
        }
        return hex(out);
    }

    public static byte[] sha1(byte[] b) {
        return sha1(b, b.length);
    }

    static byte[] sha1(byte[] b, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(b, 0, len);
            return md.digest();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** Bencodes a String, byte[], Long, List or Map with String keys (given in sorted order). */
    public static byte[] encode(Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encode(o, out);
        return out.toByteArray();
    }

    private static void encode(Object o, ByteArrayOutputStream out) {
        if (o instanceof String) o = ((String) o).getBytes(UTF8);
        if (o instanceof byte[]) {
            byte[] b = (byte[]) o;
            ascii(b.length + ":", out);
            out.write(b, 0, b.length);
        } else if (o instanceof Long) {
            ascii("i" + o + "e", out);
        } else if (o instanceof List) {
            out.write('l');
            for (Object x : (List<?>) o) encode(x, out);
            out.write('e');
        } else {
            // Keys are written in the map's own order, with no sorting or check, so callers must
            // pass maps that are already sorted, as bencode requires.
            out.write('d');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                encode(e.getKey(), out);
                encode(e.getValue(), out);
            }
            out.write('e');
        }
    }

    private static void ascii(String s, ByteArrayOutputStream out) {
        byte[] b = s.getBytes(UTF8);
        out.write(b, 0, b.length);
    }

    /**
     * Bencode reader: strings come back as byte[], integers as Long, lists as List and
     * dictionaries as Map (keys as String, in file order). infoStart and infoEnd mark the raw
     * bytes of the value under the top-level key "info". Malformed input throws a RuntimeException.
     */
    public static class Decoder {
        private final byte[] b;
        private int p, depth;
        public int infoStart = -1, infoEnd = -1;

        public Decoder(byte[] b) {
            this.b = b;
        }

        public Object next() {
            byte c = b[p];
            if (c == 'i') {
                int e = find('e');
                long v = Long.parseLong(new String(b, p + 1, e - p - 1, UTF8));
                p = e + 1;
                return v;
            }
            if (c == 'l') {
                p++;
                List<Object> list = new ArrayList<>();
                while (b[p] != 'e') list.add(next());
                p++;
                return list;
            }
            if (c == 'd') {
                p++;
                depth++;
                Map<String, Object> map = new LinkedHashMap<>();
                while (b[p] != 'e') {
                    String key = new String((byte[]) next(), UTF8);
                    int start = p;
                    map.put(key, next());
                    if (depth == 1 && key.equals("info")) {
                        infoStart = start;
                        infoEnd = p;
                    }
                }
                depth--;
                p++;
                return map;
            }
            int colon = find(':');
            int len = Integer.parseInt(new String(b, p, colon - p, UTF8));
            p = colon + 1 + len;
            if (p > b.length) throw new IllegalArgumentException("truncated");
            return Arrays.copyOfRange(b, colon + 1, p);
        }

        private int find(char c) {
            int i = p;
            while (b[i] != c) i++;
            return i;
        }
    }
}
