/*
 * Checks how PushMessage.create reads a push. A message starting with #colortxt# becomes HTML,
 * with each [rrggbb]text[-] tag turned into a font tag. The JSON supplies the badge count and
 * picture URL. The app name is used when the title is missing.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import kr.co.sysavan.babysharkjump.googlemarket.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void colourTagsBadgeAndPictureComeFromTheJson() {
        Application app = RuntimeEnvironment.getApplication();
        PushMessage m = PushMessage.create(app, "id", null, "#colortxt#[ff0000]a[-] [12]b[-] [00ff00]c[-]!",
                "{\"badge_cnt\":4,\"img_url\":\"file:///android_asset/x.png\"}");
        assertTrue(m.is_html);
        // [12]b[-] is kept as written, unlike the six-hex-digit colour tags around it.
        assertEquals("<font color=#ff0000>a</font> [12]b[-] <font color=#00ff00>c</font>!", m.msg);
        assertEquals(4, m.badge_cnt);
        assertEquals("file:///android_asset/x.png", m.img_url);
        assertEquals(app.getString(R.string.app_name), m.title);

        // Without the prefix the tags stay literal. The title is trimmed, and an empty JSON gives
        // badge 0 and no picture.
        PushMessage plain = PushMessage.create(app, "id", " Title ", "plain [ff0000]x[-]", "{}");
        assertFalse(plain.is_html);
        assertEquals("plain [ff0000]x[-]", plain.msg);
        assertEquals("Title", plain.title);
        assertEquals(0, plain.badge_cnt);
        assertNull(plain.img_url);
    }
}
