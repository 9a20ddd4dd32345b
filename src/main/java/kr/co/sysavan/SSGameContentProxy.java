/*
 * Downloads content files into app storage for native code and reports progress through the native
 * onSSGameContentProxyDownloadState callback. download derives a key from the URL and stops early
 * when the network is down or the file is already complete. Otherwise it runs an SSDownloadTask on
 * the network executor and maps that task's status events to DownloadState ordinals queued through
 * mQueueMessage. The task map lets the cancel methods find tasks by key, and the last-size map
 * drops stale progress. setApplication and setQueueMessage must come first, since both fields are
 * read without null checks.
 */
package kr.co.sysavan;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.SSDownloadTask;
import kr.co.sysavan.ssgamelib.SSDownloadTask.DownloadResult;
import kr.co.sysavan.ssgamelib.SSDownloadTask.DownloadStatus;
import kr.co.sysavan.sspatcher.NetworkThreadExecutor;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.SsFileHelper;

public class SSGameContentProxy {
    static Application mApp;
	static CommonGLQueueMessage mQueueMessage;
	/**
	 * Keyed by the URL's local path, so starting the same URL again replaces the earlier entry.
	 */
	static Hashtable<String, SSDownloadTask> mMapDownloadTasks = new Hashtable<String, SSDownloadTask>();
	/**
	 * Handed to each new task as its progress maximum, so a change affects only downloads started
	 * afterwards.
	 */
	static int sHandlerCallbackFrequency = 100;

	public static interface SSGameContentProxyQueueMessage extends CommonGLQueueMessage {}
	
	/*************************************************************************************/
	/* C++ 로 보내는 callback */

	public static native void onSSGameContentProxyDownloadState(String url, long recv, long total, int result);
	
	
	/*************************************************************************************/
	/* C++ 을 위한 public 인터페이스 */

	public static void setQueueMessage(CommonGLQueueMessage mq) {
		mQueueMessage = mq;
	}
	
	static boolean download(String url, String localFilePath, boolean checkValidation) {
		String localPath = SSGamePatcher.convertUrlToLocalPath(url);
		String key = makeKeyFromUrl(url);
		String rootPath = makeRootPath();

		// With no network nothing is started: the error state is queued with 1 of 1 bytes, and the
		// method still returns true.
		if (!PatchManager.inst().isNetworkAvailable()) {
			mQueueMessage.run(new Runnable(){		
				public void run() {
					onSSGameContentProxyDownloadState(url, 1, 1, DownloadState.DownloadStateError.ordinal());
				}
			});
			return true;
		}
		
		SSDownloadTask task = new SSDownloadTask(mApp, key, url, localPath, localFilePath);
		task.setRootPath(rootPath);
		task.setProgressMax(sHandlerCallbackFrequency);	// 프로그레스 콜백 간격 변경
		
		boolean done = false;
		// checkValidation chooses checkValidFile instead of isFileDownloadComplete to decide
		// whether the file is already present.
		if (checkValidation) {
			done = task.checkValidFile();
		} else {
			done = task.isFileDownloadComplete();
		}
		
		if (done) {
			// 이전 다운로드 이력이 남아 있지만 완료된 상태이다
			mQueueMessage.run(new Runnable(){		
				public void run() {
					onSSGameContentProxyDownloadState(url, 1, 1, DownloadState.DownloadStateAlreadyFinished.ordinal());
				}
			});
			return true;
		}
		
		task.setDownloadTaskReceiver(new SSDownloadTask.IOnDownloadTaskReceiver() {
			@Override
			public void OnDownloadTaskStatus(SSDownloadTask task, String urlInFile, final DownloadStatus status, final long receivedSize, final long totalSize) {
				// Statuses missing from the lookup table fall back to DownloadStateNone.
				DownloadState dlState = DownloadState.DownloadStateNone;
				if (sDownloadStatus2DownloadState.containsKey(status)) {
					dlState = sDownloadStatus2DownloadState.get(status);
				}

				// Check validity of file
				if ( status == DownloadStatus.Done ) {
					if (task.getDownloadResult() != DownloadResult.Ok) {
						dlState = DownloadState.DownloadStateError;
					}
				}
				
				// validation check 여부 플래그가 true 이고 실제 파일의 무결성 검사에 실패한 경우에만 여기서 처리.
				if (dlState == DownloadState.DownloadStateFinished && 
						checkValidation && !task.validateCheckSum(checkValidation)) {
					dlState = DownloadState.DownloadStateFinishedButInvalidChecksum;
				}

				// Native code receives only the ordinal, so DownloadStateError arrives as 5 and
				// DownloadStateFinishedButInvalidChecksum as 6.
				final int result = dlState.ordinal();

				// sUrl2LastReceivedSize 에 RecvSize 를 기록한다
				synchronized (sUrl2LastReceivedSize) {
					// The size is recorded as each status arrives, before queuing. A size-query
					// completion clears the record, so a restarted transfer starts with no earlier
					// size.
					if (status == DownloadStatus.Done_GetfileSize) {
						sUrl2LastReceivedSize.remove(url);
					} else if (status == DownloadStatus.DownloadingNow) {
						sUrl2LastReceivedSize.put(url, receivedSize);
					}
				}

				// Callback 할 때 receivedSize 를 기록된 RecvSize 와 비교해본다
				// receivedSize 가 기록된 값보다 작으면 callback 을 하지 않는다. ( 해당 시그널들은 무시되는 시그널이 된다)
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {

						if (status == DownloadStatus.DownloadingNow) {
							synchronized (sUrl2LastReceivedSize) {
								Long currentRecvSize = sUrl2LastReceivedSize.get(url);
								if (null != currentRecvSize) {
									// Progress is delivered later through the queue, and by then a
									// newer event may have recorded a larger size. For example,
									// with 100 then 200 recorded, the queued 100 event finds 200
									// and is dropped.
									if (receivedSize < currentRecvSize) {
										return;
									}
								}
							}
						} else if (status == DownloadStatus.Done || status == DownloadStatus.Canceled) {
							synchronized (sUrl2LastReceivedSize) {
								sUrl2LastReceivedSize.remove(url);
							}
						}

						onSSGameContentProxyDownloadState(url, receivedSize, totalSize, result);
					}
				});
			}
		});
		// The task is stored after it starts, under the same key that cancelDownload recomputes
		// from the URL.
		task.execute(NetworkThreadExecutor.inst());
		mMapDownloadTasks.put(key, task);
		
		return true;
	}

	static void setHandlerCallbackFrequency(int frequency) {
		sHandlerCallbackFrequency = frequency;
	}
	
	static boolean deleteFile(String url) {

		String filePath = makeRootPath() + "/" + SSGamePatcher.convertUrlToLocalPath(url);
		// Collapsing double slashes covers a local path that begins with a slash after joining it
		// to the root.
		filePath = filePath.replace("//", "/");
		
		File file = new File(filePath);
		if (file.exists()) {

			// Returns false both when the file is missing and when deletion fails.
			return file.delete();
		}
		return false;
	}
	
	static int getContentSize(String url) {

		String path = getFilePathFromUrl(url);
		
		File file = new File(path);	
		// Directories and missing paths report size 0.
		if(file.isFile() && file.exists()) {
			return (int)file.length();
		}
		return 0;
	}
     
	public static long getFreeSpace() {
		return SsFileHelper.getFreeUsableSpaceSize(new File(makeRootPath()));
	}
	
	public static boolean checkFreeSpace(long length) {
		final long currentFreeSpace = getFreeSpace();
		long expectedFreeSpace = currentFreeSpace - length;

		// True only when space would remain after writing length bytes. With 100 free and a length
		// of 100 the result is 0, so false.
		return expectedFreeSpace > 0;
	}
	
	static boolean cancelDownload(String url) {
		String key = makeKeyFromUrl(url);
		// Returns false whether or not a task was found; cancel(false) is requested only for tasks
		// not already cancelled.
		if (mMapDownloadTasks.containsKey(key)) {
			SSDownloadTask task = mMapDownloadTasks.get(key);
			if (task != null && !task.isCancelled()) {
				task.cancel(false);
			}
		}
		return false;
	}
	
	static boolean cancelAllDownloads() {
		// Visits every stored task, including finished ones, and also returns false.
		Set<String> keys = mMapDownloadTasks.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			SSDownloadTask task = mMapDownloadTasks.get(iter.next());
			if (task != null && !task.isCancelled()) {
				task.cancel(false);
			}
		}
		
		return false;
	}
	
	/*************************************************************************************/
	/* 내부 processing 함수 */
	
	private static final Hashtable<DownloadStatus, DownloadState> sDownloadStatus2DownloadState = new Hashtable<DownloadStatus, DownloadState>();
	static {
		sDownloadStatus2DownloadState.put(DownloadStatus.None, DownloadState.DownloadStateNone);
		sDownloadStatus2DownloadState.put(DownloadStatus.Pending, DownloadState.DownloadStateDownloading);
		sDownloadStatus2DownloadState.put(DownloadStatus.Done_GetfileSize, DownloadState.DownloadStateDownloading);
		sDownloadStatus2DownloadState.put(DownloadStatus.DownloadingNow, DownloadState.DownloadStateDownloading);
		sDownloadStatus2DownloadState.put(DownloadStatus.Done, DownloadState.DownloadStateFinished);
		sDownloadStatus2DownloadState.put(DownloadStatus.Canceled, DownloadState.DownloadStateCanceled);
	}
	
	/**
	 * Holds the latest progress size per URL. It is shared between status callbacks and queued
	 * runnables, so every access here locks the map itself.
	 */
	private static final HashMap<String, Long> sUrl2LastReceivedSize = new HashMap<String, Long>();
	
	enum DownloadState {
		DownloadStateNone,					// 절대로 enum의 순서를 바꾸지 말 것!!
		DownloadStateDownloading,
		DownloadStateFinished,
		DownloadStateAlreadyFinished,
		DownloadStateCanceled,
		DownloadStateError,
		DownloadStateFinishedButInvalidChecksum,
	};
	
	/**
	 * The key is the same local path the task writes to, so each URL maps to one key.
	 */
	static String makeKeyFromUrl(String url) {
		return SSGamePatcher.convertUrlToLocalPath(url);
	}
	
	static String makeRootPath() {
		// Falls back to the internal files directory when getExternalFilesDir returns null because
		// external storage is unavailable.
		File root = mApp.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		
		if (root == null) {
			root = mApp.getFilesDir();
		}
		
		return root.getAbsolutePath();
	}
	
	static String getFilePathFromUrl(String url) {
		String path = makeRootPath() + "/" + SSGamePatcher.convertUrlToLocalPath(url);
		return path.replace("//", "/");
	}
	
	/**
	 * Same computation as getContentSize: 0 for a directory or a missing file.
	 */
	static int getDonwloadedSize(String url) {
		String path = getFilePathFromUrl(url);
		
		File file = new File(path);
		if(file.isFile() && file.exists()) {
			return (int)file.length();
		}
		return 0;
	}
	
	public static void setApplication(Application app) {
        mApp = app;
	}

}
