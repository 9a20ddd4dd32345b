// Stand-in for the two-key opener of the NPK package library; the package is then used through NPK.
package kr.co.sysavan.android_npk2;

public final class SSNPK {
    private SSNPK() {
    }

    public static long openNPKPackage(String path, int xorkey1, int xorkey2) {
        return NPK.openNPKPackage(path, xorkey1, xorkey2, 0, 0);
    }
}
