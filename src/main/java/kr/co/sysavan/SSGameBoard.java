/*
 * Opens a web board dialog and reports its closing back to native code. showBoardPage builds
 * BoardParams from the caller's values and the API's private key, then posts the dialog start to
 * mHandler; setActivity must already have supplied the activity. When the dialog closes,
 * mBoardListener passes the event through the queue message to the native onSSGameBoardViewClose.
 * That makes setQueueMessage a precondition as well.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import kr.co.sysavan.ssboard.BoardParams;
import kr.co.sysavan.ssboard.CloseListener;
import kr.co.sysavan.ssboard.SSBoardLauncher;
import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SysaVanApi;

public class SSGameBoard {
	private static Activity mAct = null;
	private static CommonGLQueueMessage mQueueMessage = null;

	public static interface SSGameBoardQueueMessage extends CommonGLQueueMessage {}
	/**
	 * Only post is used here, and handleMessage simply defers to the base class. A Handler built
	 * with no arguments binds to the looper of the thread that first loads this class.
	 */
	static Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
        }
    };

	/**
	 * Reading mQueueMessage at close time means the queue set most recently is the one used, even
	 * for a dialog opened before it was replaced.
	 */
	private static CloseListener mBoardListener = new CloseListener() {
		@Override
		public void onClose() {
			mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					onSSGameBoardViewClose();
				}
			});
		}
	};

    public static void showBoardPage(String boardSetID, String postID, String boardTitle, String boardImageURL, boolean writePage, String userName, String userTitle, String userProfileImageURL) {
		String key = SysaVanApi.inst().getPrivateKey();

		final BoardParams params = new BoardParams();
		params.setUrl("https://board.apps.example");
		params.setPlayerKey(key);
		params.setBoardTitle(boardTitle);
		params.setBoardsetUid(boardSetID);
		params.setBoardUid(postID);

		// for writing mode
		if (writePage) {
			params.setForWriting();
		}
		// Each optional user or image value is passed on only when it is non-null and non-empty;
		// otherwise its setter is never called.
		if (!(userName == null || userName.length() <= 0)) {
			params.setUserName(userName);
		}
		if (!(userTitle == null || userTitle.length() <= 0)) {
			params.setUserTitle(userTitle);
		}
		if (!(userProfileImageURL == null || userProfileImageURL.length() <= 0)) {
			params.setUserProfileImageUrl(userProfileImageURL);
		}
		if (!(boardImageURL == null || boardImageURL.length() <= 0)) {
			params.setBoardImageUrl(boardImageURL);
		}
		
		params.put("overview", "true");
		params.put("overwriteuseragent", "false");
		
		// The same static listener instance is shared by every board dialog opened here.
		params.setCloseListener(mBoardListener);

		// 보더창은 Handler를 통해 Main UI 쓰레드에서 실행한다.
		mHandler.post(new Runnable() {		
			public void run() {
				SSBoardLauncher.startSSBoardDialog(mAct, params);
			}
		});
    }
    
	public static void setActivity(Activity act) {
		mAct = act;
    }

	public static void setQueueMessage(CommonGLQueueMessage mq) {
		mQueueMessage = mq;
	}

	// cpp callback functions
	public static native void onSSGameBoardViewClose();
}
