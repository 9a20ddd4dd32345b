/*
 * Wraps native package and entry handles, reached through static NPK calls, in Java objects.
 * openNPKPackage turns a path into an absolute key and returns the cached NPKPackage for that key,
 * or opens a new native handle and caches it. getEntity on a package gives an NPKEntry that holds
 * the entry handle and its owning package. Every entry accessor and close() lock the same package
 * object, and close() zeroes the package handle, so an entry used after close gets -1 instead of a
 * native call.
 */
package kr.co.sysavan.android_npk2;

import android.util.Log;

import java.io.File;
import java.util.WeakHashMap;

public class NPKHelper {
	private static final String logTag = "NPKHelper";

	/**
	 * An entry handle is used only while its package handle is nonzero; every accessor checks that
	 * under the package lock that close() also takes.
	 */
	public static final class NPKEntry {
		private final NPKPackage npkPackage;
		private final long handle;

		NPKEntry(NPKPackage npkPackage, long handle) {
			this.npkPackage = npkPackage;
			this.handle = handle;
		}

		public final int getOffsetInPackage() {
			return getOffsetInPackage(0);
		}

		/**
		 * pkgOffset is added to the native offset, so 100 with pkgOffset 512 gives 612; a closed
		 * package yields -1 unshifted.
		 */
		public final int getOffsetInPackage(int pkgOffset) {
			synchronized(npkPackage) {
				if (npkPackage.handle != 0) {
					return NPK.getEntityOffsetInPackage(handle) + pkgOffset;
				}
	
				return -1;
			}
		}

		public final int getReadySize() {
			synchronized(npkPackage) {
				if (npkPackage.handle != 0) {
					return NPK.getEntityReadySize(handle);
				}
	
				return -1;
			}
		}

		public final int getSize() {
			synchronized(npkPackage) {
				if (npkPackage.handle != 0) {
    				return NPK.getEntitySize(handle);
    			}

    			return -1;
			}
		}

		/**
		 * Reads up to length bytes into buffer from offset and returns the native result, or -1
		 * once the package is closed.
		 */
		public final int read(byte[] buffer, int offset, int length) {
			synchronized(npkPackage) {
				if (npkPackage.handle != 0) {
					return NPK.readEntity(handle, buffer, offset, length);
				} else {
					return -1;
				}
			}
		}
	}

	/**
	 * handle is 0 once the package is closed; openNPKPackage treats a cached package with handle 0
	 * as absent and opens a new one.
	 */
	public static final class NPKPackage {
		long handle;

		protected NPKPackage(long handle) {
			this.handle = handle;
		}

		/**
		 * Repeat calls are harmless: the second sees 0 and only zeroes the handle again.
		 */
		public final synchronized void close() {
			if (handle != 0) {
				NPK.closeNPKPackage(handle);
			}
			handle = 0;
		}

		@Override
		protected final void finalize() throws Throwable {
			super.finalize();

			if (handle != 0) {
				Log.d(logTag, "NPKPackage is closed on finalize()");
				close();
			}
		}

		/**
		 * Returns null when the package is closed or the native lookup returns 0 for path.
		 */
		public final synchronized NPKEntry getEntity(String path) {
			if(handle != 0) {
				long entityHandle = NPK.getEntity(handle, path);
				if (entityHandle != 0) {
					return new NPKEntry(this, entityHandle);
				}
			}

			return null;
		}
	}
	
	/**
	 * Keys are absolute path strings held weakly, so a lookup can miss and then open a fresh
	 * handle.
	 */
	static WeakHashMap<String, NPKPackage> packageCache = new WeakHashMap<String, NPKPackage>();

	public static NPKEntry getEntity(String packagePath, String path, int xorkey1, int xorkey2, int xorkey3, int xorkey4) {
		NPKPackage npkpkg = openNPKPackage(packagePath, xorkey1, xorkey2, xorkey3, xorkey4);

		if(npkpkg != null) {
			return npkpkg.getEntity(path);
		} else {
			return null;
		}
	}

	/**
	 * Returns null unless path is an existing regular file and the native open succeeds. A cached
	 * open package is returned whatever xorkey values are passed. Locking packageCache keeps two
	 * threads from opening the same path at once.
	 */
	public static NPKPackage openNPKPackage(String path, int xorkey1, int xorkey2, int xorkey3, int xorkey4) {
	    File f = new File(path);

	    NPKPackage npkPkg = null;
	    synchronized(packageCache) {
	        if(f.isFile() && f.exists()) {
	            String key = f.getAbsolutePath();
	            npkPkg = packageCache.get(key);
	            if(npkPkg == null || npkPkg.handle == 0) {
	                long handle =  NPK.openNPKPackage(key, xorkey1, xorkey2, xorkey3, xorkey4);

	                if(handle != 0) {
	                    npkPkg = new NPKPackage(handle);

	                    packageCache.put(key, npkPkg);
	                }
	            }
	        }
	    }
	    return npkPkg;
	}
}
