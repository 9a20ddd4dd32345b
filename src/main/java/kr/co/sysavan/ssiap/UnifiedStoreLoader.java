/*
 * Returns the UnifiedStore class only when exactly one activity in this app's manifest resolves to
 * that component. Otherwise it returns null, and it also returns null when loading the class
 * throws.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

final class UnifiedStoreLoader {
    static Class<?> findUnifiedStoreClass (Context context) {
        // UnifiedStore 클래스 검색. 액티비티가 정확히 하나 등록되어 있을 때만 사용
        Intent intent = new Intent();
        intent.setClassName( context, "kr.co.sysavan.ssiap.UnifiedStore" );
        int activityCount = 0;
        PackageManager pm = context.getPackageManager();
        // The list size counts the activities that resolve the explicit component. Zero or several
        // skip the reflective load below.
        List<ResolveInfo> list = pm.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
        activityCount = list.size();

        if(activityCount == 1) {
            try {
                return Class.forName("kr.co.sysavan.ssiap.UnifiedStore");
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
