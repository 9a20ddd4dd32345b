/*
 * Drives PatchManager's patch run for a native or Unity game and routes its events back through
 * mQueueMessage. The setters store the activity, application, queue and Unity handler. initPatcher
 * then stores the ids and posts InitPatcher, so initPatcherInternal configures PatchManager,
 * registers listeners and starts the patch on mHandler's thread. For download status, popup close,
 * completion and first install, a queued runnable uses mUnityMode to choose between a native
 * method and the matching mUnityHandler call. For the file-list check, the returned JSON array
 * fills the download list, and a posted ResumePatcher lets PatchManager continue.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SsFileHelper;
import kr.co.sysavan.sspatcher.PatchManager;
import kr.co.sysavan.sspatcher.WebLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SSGamePatcher {
	public static void setActivity(Activity act) {
		mAct = act;
	}

	/**
	 * Passes the application to PatchManager at once. initPatcherInternal passes mApp again, so it
	 * must be set before initPatcher is handled.
	 */
	public static void setApplication(Application app) {
		mApp = app;
		PatchManager.inst().setApplication(mApp);
	}
	
	public static void setQueueMessage(CommonGLQueueMessage quemsg) {
		mQueueMessage = quemsg;
	}

	public static void setUnityHandler(SSGamePatcherUnityHandler handler) {
		mUnityHandler = handler;
	}
	
	/**
	 * Read inside the queued runnables when each event is delivered, so changing it later
	 * redirects events still to come.
	 */
	public static void setUnityMode(boolean enabled) {
		mUnityMode = enabled;
		PatchManager.inst().setUnityMode(enabled);
	}
	
	static public interface SSGamePatcherQueueMessage extends CommonGLQueueMessage {}

	/**
	 * Receives the Unity-mode events. Each onUnity forwarder below does nothing while no handler
	 * is set.
	 */
	static public interface SSGamePatcherUnityHandler {
		public void onUnityCheckToBeUpdatedFileUnity(String apilist);
		public void onUnityFirstTimeAppInstall();
		public void onUnityNotiDownloadStatus(int current, int total);
		public void onUnityEventPopupClosed(boolean closeByGoto);
		public void onUnityPatchComplete();		
	}
	
	static Activity mAct;
	static Application mApp;
	static CommonGLQueueMessage mQueueMessage;
	static SSGamePatcherUnityHandler mUnityHandler;
	static String mCmsId = "";
	static String mAppId = "";
	static boolean mUnityMode;

	static final String WebLogUrl = "http://patchlog.example/q.php";
	
	enum PatcherMessage {
		InitPatcher,
		ResumePatcher,
		ShowEvents,
	}
	/**
	 * Bound to the looper of the thread that first initializes the class. msg.what is a
	 * PatcherMessage ordinal.
	 */
	static Handler mHandler = new Handler() {
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (PatcherMessage.values()[msg.what]) {
				case InitPatcher:
					initPatcherInternal();
					break;

				case ShowEvents:
					showEventsInternal();
					break;
					
				case ResumePatcher:
					PatchManager.inst().resumeOnCheckToBeUpdatedFileByGLThread();
					break;
			}
		}
	};

    static public void setStartWithoutVersionInfo(boolean enabled) {
        PatchManager.inst().setStartableWithoutVersionInfo(enabled);
    }

	/**
	 * The ids are stored before the post, so initPatcherInternal reads them on the handler thread.
	 * Calling this again re-runs the whole setup, including startPatch.
	 */
	static public void initPatcher(String cmsid, String appid) {
		mCmsId = cmsid;
		mAppId = appid;
		mHandler.sendEmptyMessage(PatcherMessage.InitPatcher.ordinal());
	}
	
	static public void initPatcherInternal() {
		WebLog.inst().setServerUrl(WebLogUrl);
		PatchManager pm = PatchManager.inst();
		pm.setParentActivity(mAct);
		pm.setApplication(mApp);
		pm.setConfig(mCmsId, mAppId);
		pm.setShowSplashWindow(false);
		
		pm.setOnCheckToBeUpdatedFileUnityListener(new PatchManager.UnityCheckListener() {
			@Override
			public boolean onCheck(final String conf, String nouse) {
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						onUnityCheckToBeUpdatedFileUnity(conf);
					}
				});
				return true;
			}
		});
		pm.setOnCheckToBeUpdatedFileByGLThreadListener(new PatchManager.GLThreadCheckListener() {
			@Override
			public boolean onCheck(final String conf, String nouse, final PatchManager.DownloadList downloadList) {
				mQueueMessage.run(new Runnable() {
					public void run() {
						String addListJson = onCheckToBeUpdatedFile(conf);
						if (addListJson != null && addListJson.length() > 0) {
							try {
								JSONArray jlist = new JSONArray(addListJson);
								for (int i=0;i<jlist.length();i++) {
									JSONObject el = jlist.getJSONObject(i);
									if (el!=null) {
										String url = el.optString("url");
										String checksum = el.optString("checksum");
										String localPath = convertUrlToLocalPath(url);
										
										downloadList.addDownloadElement(url, checksum, localPath, true);
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Posting to mHandler moves the resume call from the queue thread to the
						// thread that owns the handler.
						mHandler.sendEmptyMessage(PatcherMessage.ResumePatcher.ordinal());
					}
				});
				return true;
			}
		});
		
		pm.setOnDownloadStatusListener(new PatchManager.DownloadStatusListener() {
			@Override
			public void onDownloadStatus(final int fileCount, final int totalCount) {
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						if (mUnityMode) {
							onUnityNotiDownloadStatus(fileCount, totalCount);
						} else {
							onNotiDownloadStatus(fileCount, totalCount);
						}
					}
				});
			}
		});

		pm.setOnEventPopupClosedListener(new PatchManager.EventPopupClosedListener() {
			@Override
			public void onClosed(final boolean closeByGoto) {
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						if (mUnityMode) {
							onUnityEventPopupClosed(closeByGoto);
						} else {
							onEventPopupClosed(closeByGoto);
						}
					}
				});
			}
		});

		pm.setOnPatchCompleteListener(new PatchManager.PatchCompleteListener() {
			@Override
			public void onComplete() {
				// The web log is sent on the listener's own thread before the completion callback
				// is queued.
				WebLog.inst().sendLogToServer();
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						if (mUnityMode) {
							onUnityPatchComplete();
						} else {
							onPatchComplete();
						}
					}
				});
			}
		});

		pm.setOnFirstTimeAppInstallListener(new PatchManager.FirstTimeListener() {
			@Override
			public void onFirstTime() {
				mQueueMessage.run(new Runnable() {
					@Override
					public void run() {
						if (mUnityMode) {
							onUnityFirstTimeAppInstall();
						} else {
							onFirstTimeAppInstall();
						}
					}
				});				
			}
		});
		
		pm.startPatch();
	}
	
	static public native void onNotiDownloadStatus(int fileCount, int totalCount);
	static public native String onCheckToBeUpdatedFile(String conf);
	static public native void onFirstTimeAppInstall();
	static public native void onEventPopupClosed(boolean closeByGoto);
	static public native void onPatchComplete();
	/**
	 * The onUnity forwarders are called from the queued runnables, like the native callbacks, and
	 * are skipped while mUnityHandler is null.
	 */
	static public void onUnityCheckToBeUpdatedFileUnity(String conf) {
		if (mUnityHandler != null) {
			mUnityHandler.onUnityCheckToBeUpdatedFileUnity(conf);
		}
	}
	
	static public void onUnityNotiDownloadStatus(int fileCount, int totalCount) {
		if (mUnityHandler != null) {
			mUnityHandler.onUnityNotiDownloadStatus(fileCount, totalCount);
		}
	}
	
	static public void onUnityFirstTimeAppInstall() {
		if (mUnityHandler != null) {
			mUnityHandler.onUnityFirstTimeAppInstall();
		}
	}
	
	static public void onUnityEventPopupClosed(boolean closeByGoto) {
		if (mUnityHandler != null) {
			mUnityHandler.onUnityEventPopupClosed(closeByGoto);
		}
	}
	
	static public void onUnityPatchComplete() {
		if (mUnityHandler != null) {
			mUnityHandler.onUnityPatchComplete();
		}
	}
	
	/**
	 * Reads the stored copy of url from private storage. A null result from readTextFromFile is
	 * returned as "".
	 */
	public static String getTextDataFromUrl(String url) {
    	File fileProbe = SsFileHelper.getPrivateLocalFile(convertUrlToLocalPath(url));
    	String data = SsFileHelper.readTextFromFile(fileProbe);
    	if (data == null)
    	    data = "";
    	return data;
	}
	
    public static String getPatchFilePath(String url) {
    	File fileProbe = SsFileHelper.getPrivateLocalFile(convertUrlToLocalPath(url));
    	return fileProbe.getAbsolutePath();
	}

    /**
     * Keeps only the URL path, drops its leading slash and turns the remaining slashes into
     * underscores, so host and query are ignored. For example, a URL whose path is
     * /data/ui/main.json maps to data_ui_main.json.
     */
    public static String convertUrlToLocalPath(String url) {
    	if (url.length() > 0) {
        	Uri uri = Uri.parse(url);
        	return uri.getPath().substring(1).replace("/", "_");
    	} else {
    		return "";
    	}
	}
    
	public static boolean isPatchFileExist(String url) {
    	File fileProbe = SsFileHelper.getPrivateLocalFile(convertUrlToLocalPath(url));
		return fileProbe.exists();
	}
	
	/**
	 * "" while no list is held, e.g. after an offline first start that completed without version
	 * info.
	 */
	public static String getListConfig() {
		PatchManager.ListConfig listConfig = PatchManager.inst().getListConfig();
		return listConfig == null ? "" : listConfig.data;
	}

	public static void showEvents() {
		mHandler.sendEmptyMessage(PatcherMessage.ShowEvents.ordinal());
	}
    
	/**
	 * Adds a full-screen layer over the activity content for event popups.
	 * The layer is removed at once when checkEvents returns false, otherwise when the popup
	 * closes.
	 */
	public static void showEventsInternal() {
		// The layer is attached to the window content before checkEvents receives it.
		final FrameLayout content = (FrameLayout) mAct.getWindow().getDecorView().findViewById(android.R.id.content);
		
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		final RelativeLayout popupLayout = new RelativeLayout(mAct);
		popupLayout.setLayoutParams(lp);
		content.addView(popupLayout);
		
		if (PatchManager.inst().checkEvents(popupLayout)) {
			// On close, the layer is removed on the calling thread and the result goes to the
			// queue, to native or Unity depending on mUnityMode.
			PatchManager.inst().setOnEventPopupClosedListener(new PatchManager.EventPopupClosedListener() {
				@Override
				public void onClosed(final boolean okClicked) {
					// 끝났을 때
					content.removeView(popupLayout);
					mQueueMessage.run(new Runnable() {
						@Override
						public void run() {
							if (mUnityMode) {
								onUnityEventPopupClosed(okClicked);
							} else {
								onEventPopupClosed(okClicked);
							}
						}
					});
				}
			});
		} else {
			content.removeView(popupLayout);
		}
	}

	/**
	 * Same fill-and-resume steps as the GL-thread check listener, but for a JSON list from the
	 * caller. Elements go to PatchManager's current download list, and ResumePatcher is posted
	 * even for null or empty json.
	 */
	public static void resumeCheckToBeUpdatedFile(final String json) {
		mQueueMessage.run(new Runnable() {
			public void run() {
				if (json != null && json.length() > 0) {
					try {
						PatchManager.DownloadList downloadList = PatchManager.inst().getDownloadList();
						JSONArray jlist = new JSONArray(json);
						for (int i=0;i<jlist.length();i++) {
							JSONObject el = jlist.getJSONObject(i);
							if (el!=null) {
								String url = el.optString("url");
								String checksum = el.optString("checksum");
								String localPath = convertUrlToLocalPath(url);
								
								downloadList.addDownloadElement(url, checksum, localPath, true);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mHandler.sendEmptyMessage(PatcherMessage.ResumePatcher.ordinal());
			}
		});
	}
	
	/**
	 * Returns "" both for a path that is not an existing readable file and for any exception while
	 * reading, so callers cannot tell these cases apart.
	 */
	static public String calcMD5(String path) {
		File file = new File(path);
		
		// 파일이 존재하는 때만 진행하자.
		if ( !file.exists() || !file.canRead() || !file.isFile() ) {
			return "";
		}
		
		FileInputStream fis = null;
		
		String ret = "";
		try {
			fis = new FileInputStream(path);
			
			MessageDigest digest = MessageDigest.getInstance("MD5");
			DigestInputStream dis = new DigestInputStream(fis, digest);
			
			int n = 0;
			byte[] bytes = new byte[8192];
			// The loop body is empty because each read through the DigestInputStream already
			// updates the digest.
			while ((n = dis.read(bytes) ) != -1) {
				;
			}
			byte[] md5Bytes = digest.digest();
			// BigInteger with signum 1 treats the 16 bytes as unsigned, and %032x pads with zeros.
			// So a digest whose first byte is 0x00 still yields 32 lowercase hex digits.
			ret = String.format("%032x", new BigInteger(1, md5Bytes) );
		} catch (Exception e) {
		} finally {
			if (fis != null)
				try { fis.close(); } catch (Exception e) {}
		}
		
		return ret;
	}
}
