// The Android host's part of the start: launches the app against the game-server stand-in, makes the game's first call, saves the screen.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import kr.co.sysavan.SSGamePatcher;
import kr.co.sysavan.babysharkjump.base.GameActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {

    /** Writes the version config, the list file and one patch file that the server stand-in serves. */
    public static File serverFolder(String cmsId) throws Exception {
        File root = new File("target/start-server");
        String patch = "patched by the start\n";
        write(new File(root, "patch/start.txt"), patch);
        String files = "[{\"url\":\"http://files.example/patch/start.txt\",\"checksum\":\"" + md5(patch) + "\"}]";
        String list = new JSONObject().put("data", files).toString();
        write(new File(root, "list/start.json"), list);
        write(new File(root, "app/version/" + cmsId + "_gals"), "{\"app_info\":{\"version\":-1,\"force_update\":0},"
                + "\"listdata\":{\"url\":\"http://files.example/list/start.json\",\"checksum\":\"" + md5(list)
                + "\",\"localpath\":\"start_list.json\"}}");
        return root;
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void start() throws Exception {
        GameActivity activity = Host.startGame().get();
        GameServer server = Host.startServer(serverFolder(GameActivity.getCmsId()));
        try {
            System.out.println("[start] game server stand-in at " + server.url());
            Host.onGL(activity, () -> SSGamePatcher.initPatcher(GameActivity.getCmsId(), GameActivity.getAppId()));
            Host.awaitNative("onPatchComplete");
            System.out.println("[start] patched file: " + SSGamePatcher.getTextDataFromUrl("/patch/start.txt").trim());

            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1280, 720);
            Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[start] screen saved to " + png.getAbsolutePath());
        } finally {
            Host.stopServer(server);
        }
    }
}
