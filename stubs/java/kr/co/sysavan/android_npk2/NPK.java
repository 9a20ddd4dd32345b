// Stand-in for the NPK package library: reads entries from a plain package file (per entry: writeUTF name, writeInt size, bytes).
package kr.co.sysavan.android_npk2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public final class NPK {
    private static final class Entity {
        final RandomAccessFile file;
        final long offset;
        final int size;
        int position;

        Entity(RandomAccessFile file, long offset, int size) {
            this.file = file;
            this.offset = offset;
            this.size = size;
        }
    }

    private static final Map<Long, RandomAccessFile> packages = new HashMap<>();
    private static final Map<Long, Entity> entities = new HashMap<>();
    private static long lastHandle;

    private NPK() {
    }

    // The keys are not used: this package format stores its entries plain.
    public static synchronized long openNPKPackage(String path, int xorkey1, int xorkey2, int xorkey3, int xorkey4) {
        try {
            packages.put(++lastHandle, new RandomAccessFile(path, "r"));
            return lastHandle;
        } catch (IOException e) {
            return 0;
        }
    }

    public static synchronized void closeNPKPackage(long pkg) {
        RandomAccessFile file = packages.remove(pkg);
        if (file == null) {
            return;
        }
        entities.values().removeIf(entity -> entity.file == file);
        try {
            file.close();
        } catch (IOException e) {
        }
    }

    /** Returns a handle for the entry named path, or 0 when the package holds none. */
    public static synchronized long getEntity(long pkg, String path) {
        RandomAccessFile file = packages.get(pkg);
        try {
            long pos = 0;
            while (file != null && pos < file.length()) {
                file.seek(pos);
                String name = file.readUTF();
                int size = file.readInt();
                pos = file.getFilePointer() + size;
                if (name.equals(path)) {
                    entities.put(++lastHandle, new Entity(file, pos - size, size));
                    return lastHandle;
                }
            }
        } catch (IOException e) {
        }
        return 0;
    }

    public static synchronized int getEntityOffsetInPackage(long entity) {
        return (int) entities.get(entity).offset;
    }

    /** The bytes of the entry that are in the file now (less than the size while the package is still being written). */
    public static synchronized int getEntityReadySize(long entity) {
        Entity e = entities.get(entity);
        try {
            return (int) Math.max(0, Math.min(e.size, e.file.length() - e.offset));
        } catch (IOException ex) {
            return 0;
        }
    }

    public static synchronized int getEntitySize(long entity) {
        return entities.get(entity).size;
    }

    /** Reads the entry on from where the last read of this handle stopped, like InputStream.read; -1 at its end. */
    public static synchronized int readEntity(long entity, byte[] buffer, int offset, int length) {
        Entity e = entities.get(entity);
        int count = Math.min(length, e.size - e.position);
        if (count <= 0) {
            return length == 0 ? 0 : -1;
        }
        try {
            e.file.seek(e.offset + e.position);
            count = e.file.read(buffer, offset, count);
        } catch (IOException ex) {
            return -1;
        }
        if (count > 0) {
            e.position += count;
        }
        return count;
    }
}
