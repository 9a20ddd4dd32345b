/*
 * Lets the user pick and crop an image, then passes the copied file's path to native code.
 * pickImageToFile(String,int) posts a Bundle to mHandler, which calls pickImageToFile(Bundle) on
 * the handler's thread. That method empties a temp file under mTempPath, starts a picker that
 * writes its crop there, and records the destination path. onSSGameImagePickerActivityResult then
 * moves the temp file to the destination and sends the path to onSSGameImagePickerResult through
 * mQueueMessage. setActivity, setTemporaryPath and setQueueMessage must run before a pick starts.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.sspatcher.SsFileHelper;

public class SSGameImagePicker
{
	static public interface SSGameImagePickerQueueMessage extends CommonGLQueueMessage {}

    /**
     * Request code that marks the picker's result so the activity-result method can tell it apart
     * from others.
     */
    public static int REQCODE_IMAGEPICKER = 0x19AA67;
    static Handler mHandler;
    private static Activity mAct = null;
    private static CommonGLQueueMessage mQueueMessage = null;
    private static int mTag = -1;
    private static ArrayList<String> mArrBtns = new ArrayList<String>(); 
    private static String mPrevData = "";
    private static String mTempPath = "";
    /**
     * Absolute path of the file the picker writes its crop into, set on each pick and read when
     * the result arrives.
     */
    private static String mTempFilePath = "";
    /**
     * Destination path taken from the Bundle; it is cleared to empty when the copy fails, so
     * native code then gets an empty path.
     */
    private static String mDstFilePath = "";
    static {
    	// Handler() binds to the Looper of the thread that first loads this class, so that thread
    	// must have one. The message's what value is ignored, and every message starts a pick.
    	mHandler = new Handler() {
    	    public final void handleMessage(Message msg) {
    	        super.handleMessage(msg);
    	        
        		Bundle bundle = msg.getData();
        		SSGameImagePicker.pickImageToFile(bundle);
    	    }    
    	};
    }
    
    static final class MessageType
    {	//메시지 정의
        public static final int ShowMsgBox = 1;
        public static final int MsgBoxMessage = 2;
        private static final int[] valuesArray = new int[] { ShowMsgBox, MsgBoxMessage };
        public static int[] valuesArray () { return valuesArray.clone(); }
    }
    
    /**
     * Writes src into dst in 1024-byte chunks until read returns -1. Both streams are closed even
     * when an IOException escapes to the caller.
     */
    private static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }
    
    /**
     * Returns true only for REQCODE_IMAGEPICKER so the caller can pass other request codes to
     * other handlers. The copy runs only for RESULT_OK; when it fails, the path sent is empty.
     */
    public static boolean onSSGameImagePickerActivityResult(int reqCode, final int resultCode, Intent data) {
		if ( reqCode == REQCODE_IMAGEPICKER ) {
	        if ( resultCode == Activity.RESULT_OK ) try {
		        File srcFile = new File(mTempFilePath);
		        File dstFile = new File(mDstFilePath);
		        // The old destination is deleted first so a stale image cannot remain if the copy
		        // stops part way.
		        if ( dstFile.exists() )
		        	dstFile.delete();
		        copy(srcFile, dstFile);
		        // The temp file is deleted only after a successful copy; on IOException it is left
		        // in place.
		        srcFile.delete();	        
	        } catch (IOException e) {
		        mDstFilePath = "";
	        }
	        
			// The native callback goes through mQueueMessage, so setQueueMessage must have been
			// called. The path is empty unless the result is RESULT_OK and the copy worked.
			mQueueMessage.run(new Runnable() {
				@Override
				public void run() {
					String path = "";
		            if ( resultCode == Activity.RESULT_OK ) {
		            	path = mDstFilePath;
		            } 
		            
		            onSSGameImagePickerResult(path);
				}
			});            
			return true;
		}
		return false;
    }
    
    public static native void onSSGameImagePickerResult(String filePath);
    
    public static void pickImageToFile(Bundle bundle) {
    	// The temp name is fixed, so each pick reuses the same file in the temporary folder.
    	mTempFilePath = SsFileHelper.getPrivateLocalFile(SsFileHelper.safeMergePath(mTempPath, "__temp__image__.jpg")).getAbsolutePath();
    	int cropSize = bundle.getInt("cropSize"); 
    	File tempFile = new File(mTempFilePath);
		// Delete and then create, so the picker writes into an empty file. A failure in
		// createNewFile is ignored and the pick still starts.
		if ( tempFile.exists() )
			tempFile.delete();
	    try {
			tempFile.createNewFile();
		} catch (IOException e) {
		}
	    Intent mediaPickIntent = new Intent();
	    mediaPickIntent.setAction(Intent.ACTION_PICK);
	    mediaPickIntent.setType("image/*");
	    // The crop extras request a square JPEG of cropSize on each side: cropSize 256 asks for
	    // 256x256 with a 1:1 aspect and scaling allowed.
	    mediaPickIntent.putExtra("crop", "true");
	    mediaPickIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
	    mediaPickIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    mediaPickIntent.putExtra("outputX", cropSize);
	    mediaPickIntent.putExtra("outputY", cropSize);
	    mediaPickIntent.putExtra("aspectX", 1);
	    mediaPickIntent.putExtra("aspectY", 1);
	    mediaPickIntent.putExtra("scale", true);
	    mediaPickIntent.putExtra("scaleUpIfNeeded", true);
	    mAct.startActivityForResult(mediaPickIntent, REQCODE_IMAGEPICKER);
	    // The destination is recorded only after the picker is launched, so the result callback
	    // depends on this assignment.
	    mDstFilePath = bundle.getString("dstFilename");
    }

	/**
	 * Launching goes through mHandler so the activity starts on the handler's thread, whichever
	 * thread calls this.
	 */
	public static void pickImageToFile(String dstFilename, int cropSize) {
		Message msg = new Message();
		msg.what = 0;
		Bundle b = new Bundle();
		b.putString("dstFilename", dstFilename);
		b.putInt("cropSize", cropSize);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
	
    public static void setActivity(Activity act) { mAct = act; }
    public static void setQueueMessage(CommonGLQueueMessage queueMsg) { mQueueMessage = queueMsg; }

	/**
	 * Creates the folder that later holds the temp file; the result of mkdirs is not checked.
	 */
	public static void setTemporaryPath(String temporaryPath) {
		mTempPath = temporaryPath;
    	File tempFolder = SsFileHelper.getPrivateLocalFile(temporaryPath);
    	tempFolder.mkdirs();
	}
}
