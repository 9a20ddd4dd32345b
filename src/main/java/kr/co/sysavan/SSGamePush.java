/*
 * Forwards badge counts from the game to PushConfig, which stores each count and broadcasts it.
 * setApplication must come first. While badges are disabled, a call neither stores nor broadcasts
 * anything.
 */
package kr.co.sysavan;

import android.app.Application;

import kr.co.sysavan.sspush.PushConfig;

/**
 * Remote push calls for the game: the app icon badge.
 */
public class SSGamePush
{
    static Application mApp;

    public static void setApplication(Application app) { mApp = app; }

    /**
     * Shows cnt on the app icon, only while badges are enabled in the push config.
     */
    public static void setBadgeCnt(int cnt)
    {
        if (PushConfig.isBadgeEnabled(mApp)) {
            PushConfig.setBadgeCount(mApp, cnt);
        }
    }
}
