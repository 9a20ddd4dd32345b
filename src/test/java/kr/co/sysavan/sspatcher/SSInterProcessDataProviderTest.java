/*
 * Tests UdidProvider and SSInterProcessDataProvider, which expose a device id, key-value pairs and
 * shared files through a content provider at <package>.ssipdp. newProcess clears the static
 * cachedUdid by reflection, so getSSUDID must load or create the id again, as in a fresh process.
 * rows queries a provider path and turns each row's first two columns into a map entry. The last
 * test installs a second package answering the SSIPDP action and backed by OtherAppProvider, and
 * checks that the id is taken from it only when the signatures match.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SSInterProcessDataProviderTest {
    private Application app;

    @Before
    public void start() {
        app = Host.startGame().get().getApplication();
    }

    /** What a new process starts from: no id held in memory. */
    private static void newProcess() throws Exception {
        // setAccessible lets the test write the field whatever its access; renaming the field
        // makes getDeclaredField throw NoSuchFieldException.
        Field cached = UdidProvider.class.getDeclaredField("cachedUdid");
        cached.setAccessible(true);
        // The first null is the receiver, which is allowed because the field is static.
        cached.set(null, null);
    }

    private Map<String, String> rows(String path) {
        // Columns 0 and 1 are read as key and value whatever their names. A query with no rows
        // gives an empty map, which the missing-key check relies on.
        Cursor cursor = app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".ssipdp/" + path), null, null, null, null);
        Map<String, String> rows = new HashMap<>();
        while (cursor.moveToNext()) {
            rows.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return rows;
    }

    @Test
    public void ssudidStaysTheSameAcrossRestartsAndIsShared() throws Exception {
        newProcess();
        // getSSUDID is called twice with the cache cleared in between, so the second value comes
        // from storage, not memory.
        String id = UdidProvider.getSSUDID(app);
        assertTrue(UdidProvider.isValidUdid(id));
        newProcess();
        assertEquals(id, UdidProvider.getSSUDID(app));
        // The same id can be read through the provider under the key SSUDID.ssudid, the way
        // another app would read it.
        assertEquals(id, rows("ss_keyvalue_v1/SSUDID.ssudid").get("SSUDID.ssudid"));
    }

    @Test
    public void providerAnswersAnotherAppsQuery() throws Exception {
        // other apps find this one through its FilterActivity, then query its provider
        assertEquals(SSInterProcessDataProvider.FilterActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(new Intent("kr.co.sysavan.action.SSIPDP"), 0).get(0).activityInfo.name);
        SSInterProcessDataProvider.setSharedValue(app, "greeting", "hello");
        // A path naming a key returns just that row, and the bare ss_keyvalue_v1 path returns all
        // rows. An unknown key returns no rows rather than failing.
        assertEquals(Map.of("greeting", "hello"), rows("ss_keyvalue_v1/greeting"));
        assertEquals("hello", rows("ss_keyvalue_v1").get("greeting"));
        assertTrue(rows("ss_keyvalue_v1/missing").isEmpty());

        File shared = new File(app.getFilesDir(), "shared.txt");
        Files.write(shared.toPath(), "shared text".getBytes(StandardCharsets.UTF_8));
        ContentResolver resolver = app.getContentResolver();
        // setSharedFile returns the content Uri for the file, and opening that Uri through the
        // resolver yields the file's bytes.
        try (InputStream in = resolver.openInputStream(SSInterProcessDataProvider.setSharedFile(app, shared))) {
            assertEquals("shared text", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // only files the app has shared are open to others
        File secret = new File(app.getFilesDir(), "secret.txt");
        Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // The Uri has the shared-file form, ss_sharedfile_v1 followed by the canonical path.
        // Because the file never went through setSharedFile, opening it must throw
        // FileNotFoundException.
        Uri notShared = Uri.parse("content://" + app.getPackageName() + ".ssipdp/ss_sharedfile_v1" + secret.getCanonicalPath());
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(notShared).close());
    }

    /** Another app of the maker that already holds a device id. */
    public static final class OtherAppProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "k", "v" });
            // Every query answers one row: the last path segment as the key and a fixed id as the
            // value, whatever key was asked for.
            cursor.addRow(new Object[] { uri.getLastPathSegment(), "0a1b2c3d-other-app" });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void firstStartTakesTheIdOfATrustedApp() throws Exception {
        // One SigningInfo with a single signature is set on both this app and the other package,
        // so their signatures match.
        SigningInfo signing = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signing)).setSignatures(new Signature[] { new Signature("30820001") });
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signing;
        PackageInfo other = new PackageInfo();
        other.packageName = "kr.co.sysavan.otherapp";
        other.signingInfo = signing;
        shadowOf(app.getPackageManager()).installPackage(other);
        // The ResolveInfo makes the other package answer the SSIPDP action through a
        // FilterActivity, the way this app itself is found in providerAnswersAnotherAppsQuery.
        ResolveInfo filter = new ResolveInfo();
        filter.activityInfo = new ActivityInfo();
        filter.activityInfo.packageName = other.packageName;
        filter.activityInfo.name = SSInterProcessDataProvider.FilterActivity.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("kr.co.sysavan.action.SSIPDP"), filter);
        // OtherAppProvider is registered under <other package>.ssipdp, the authority pattern this
        // app's own provider uses.
        Robolectric.setupContentProvider(OtherAppProvider.class, "kr.co.sysavan.otherapp.ssipdp");

        newProcess();
        // Clearing the cache and deleting sspatcheruid means the id cannot come from memory or
        // that file, so the test expects the other app's value.
        new File(SsFileHelper.getPrivateLocalFile("examplecorp/.common"), "sspatcheruid").delete();
        assertEquals("0a1b2c3d-other-app", UdidProvider.getSSUDID(app));

        // an app with another signature is not trusted
        other.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(other.signingInfo)).setSignatures(new Signature[] { new Signature("30820002") });
        // Reinstalling replaces the package info with a different signature; the resolve info and
        // provider stay registered, so only the signature differs.
        shadowOf(app.getPackageManager()).installPackage(other);
        newProcess();
        new File(SsFileHelper.getPrivateLocalFile("examplecorp/.common"), "sspatcheruid").delete();
        // Here the id is only checked not to be the other app's; its exact value is not fixed.
        assertNotEquals("0a1b2c3d-other-app", UdidProvider.getSSUDID(app));
    }
}
