/*
 * Two-key variant of NPKHelper's open-and-cache path, opening through SSNPK.openNPKPackage. It
 * shares NPKHelper's packageCache, so a package opened first through either class is returned by
 * both for the same absolute path. Overloads without keys pass 0 and 0.
 */
package kr.co.sysavan.android_npk2;

import java.io.File;

public final class SimpleNPKHelper extends NPKHelper {
	public static NPKEntry getEntity(String packagePath, String path) {
	    return getEntity(packagePath, path, 0, 0);
    }
	
	public static NPKEntry getEntity(String packagePath, String path, int xorkey1, int xorkey2) {
		NPKPackage npkpkg = openNPKPackage(packagePath, xorkey1, xorkey2);

		if(npkpkg != null) {
			return npkpkg.getEntity(path);
		} else {
			return null;
		}
	}

	public static NPKPackage openNPKPackage(String path) {
		return openNPKPackage(path, 0, 0);
	}
	
	/**
	 * Same flow as NPKHelper.openNPKPackage: null for a missing or non-regular file or a failed
	 * native open.
	 */
	public static NPKPackage openNPKPackage(String path, int xorkey1, int xorkey2) {
	    File f = new File(path);

	    NPKPackage npkPkg = null;
	    synchronized(packageCache) {
	        if(f.isFile() && f.exists()) {
	            String key = f.getAbsolutePath();
	            npkPkg = packageCache.get(key);
	            if(npkPkg == null || npkPkg.handle == 0) {
	                long handle =  SSNPK.openNPKPackage(key, xorkey1, xorkey2);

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
