/*
 * Schedules and cancels local push notifications by string key through SSLocalPush, using the
 * Application passed to setApplication. Each key becomes a request code through hashCode. Adding a
 * key therefore replaces its earlier push, and removing it cancels that push. Registration runs on
 * a single-thread executor, and removal runs on the caller's thread.
 */
package kr.co.sysavan;

import android.app.Application;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.OneThreadExecutor;
import kr.co.sysavan.sspush.LocalPushItem;
import kr.co.sysavan.sspush.SSLocalPush;

public class SSGameLocalPush
{
    private static final OneThreadExecutor gExecutor = new OneThreadExecutor("SSGameLocalPush");
    static Application mApp;
    
    /**
     * Distinct keys with the same hash code share one request code, so each replaces the other's
     * push.
     */
    private static int convertKeyToReqCode(String key) {
    	return key.hashCode();
    }
    
    public static void addLocalPush(final String key, String dateTime, final String message, int showMode, final String valuesAsJsonString) {
        Calendar calResult = Calendar.getInstance();
        Calendar calNow = calResult;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        
		// Parse failures are ignored, so the time comes from whatever state the formatter's
		// calendar holds.
		try {
			sdf.parse(dateTime);
		} catch (ParseException e) {
		}
		// The time is read from the formatter's own calendar, which parse fills, rather than from
		// the returned Date.
		calResult = sdf.getCalendar();
		
		// Times before now are dropped without registering. A time equal to now is still
		// scheduled.
		if ( calResult.before(calNow) == false ) 
		{
			removeLocalPush(key);
			final Calendar calendar = calResult;
			
			new BackgroundTask() {
		        @Override
		        public Long doInBackground(Object[] params)  {
		        	int reqcode = convertKeyToReqCode(key);
		        	LocalPushItem pushItem = new LocalPushItem(reqcode, calendar, message, valuesAsJsonString, "", false);
		        	SSLocalPush.registerLocalPush(mApp, pushItem);
		        	return null; // ignore to result
		        }
		    }.execute(gExecutor, new Long[0]);
		}
    }
    
    public static void removeAllLocalPushes() {
		for (LocalPushItem localPushItem : SSLocalPush.getRegisteredLocalPushes(mApp)) {
			SSLocalPush.unregisterLocalPush(mApp, localPushItem.reqcode);
		}
    }

    public static void removeLocalPush(String key) {
    	int reqcode = convertKeyToReqCode(key);
    	SSLocalPush.unregisterLocalPush(mApp, reqcode);
    }
    
    public static void setApplication(Application app) { mApp = app; }
}
