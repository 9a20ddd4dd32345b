/*
 * Shows message and input dialogs that native code requests, and reports the pressed button back
 * to native code. showMsgBox or showMsgInputBox packs a request into a Bundle and posts it to
 * mHandler. showInternal then builds an AlertDialog on mAct, using the labels gathered by addBtn.
 * Each dialog listener posts a MsgBoxMessage back to mHandler, and msgBoxMessageInternal hands the
 * result to mQueueMessage. setActivity, setQueueMessage and the addBtn calls for a dialog must
 * come before its show request is handled.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssgamelib.R;

public class SSGameMsgBox {
	public static void setActivity(Activity act) {
		mAct = act;
	}
	
	public static void setQueueMessage(CommonGLQueueMessage quemsg) {
		mQueueMessage = quemsg;
	}
	
	static public interface SSGameMsgBoxQueueMessage extends CommonGLQueueMessage {}

	enum MessageType {
		ShowMsgBox,
		MsgBoxMessage,
	}
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that first
	 * initializes this class. msg.what carries a MessageType ordinal, and a value outside the enum
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static Handler mHandler = new Handler() {
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (MessageType.values()[msg.what]) {
			case ShowMsgBox:
				showInternal(msg.getData());
				break;
				
			case MsgBoxMessage:
				msgBoxMessageInternal(msg.getData());
				break;
			}
		}
	};
	
	
	private static Activity mAct = null;
	private static CommonGLQueueMessage mQueueMessage = null;
	/**
	 * Button labels in display order. The list only grows through addBtn and is emptied only by
	 * reset, so every dialog shown before reset reads the same labels.
	 */
	private static ArrayList<String> mArrBtns = new ArrayList<String>();
	private static String mPrevData = "";
	
	
	public static void reset() {
		mArrBtns = new ArrayList<String>();
	}
	
	public static void showMsgBox(String title, String message, int seqid, int timeout) {
		// skip a request identical to the previous one until its result has been delivered
		String newData = String.format(Locale.US, "%s_%s_%d", title, message, timeout);
		String prevData = mPrevData;
		mPrevData = newData;
		// The key joins title, message and timeout with underscores. A request that differs only
		// in seqid or in letter case is therefore dropped too, and timeout plays no other part.
		// For example, two calls with "A", "Hi", 5 both give "A_Hi_5", and the second returns
		// here.
		if (prevData.equalsIgnoreCase(newData) )
			return;
			
		Message msg = new Message();
		msg.what = MessageType.ShowMsgBox.ordinal();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("msg", message);
		bundle.putString("type", "msgbox");
		bundle.putInt("seqid", seqid);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Same duplicate guard and message as showMsgBox. Only the type "inputbox" differs, which
	 * makes showInternal add a text field and send its text back.
	 */
	public static void showMsgInputBox(String title, String message, int seqid, int timeout) {
		String newData = String.format(Locale.US, "%s_%s_%d", title, message, timeout);
		String prevData = mPrevData;
		mPrevData = newData;
		if (prevData.equalsIgnoreCase(newData) )
			return;
		Message msg = new Message();
		msg.what = MessageType.ShowMsgBox.ordinal();
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("msg", message);
		bundle.putString("type", "inputbox");
		bundle.putInt("seqid", seqid);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	public static void addBtn(String btnname) {
		mArrBtns.add(btnname);
	}
	
	/**
	 * Runs on mQueueMessage, not on the handler thread. The type picks which native method gets
	 * idx, plus the typed text for input boxes. Clearing mPrevData afterwards lets the same box be
	 * requested again.
	 */
	public static void msgBoxMessageInternal(final Bundle bundle) {
		mQueueMessage.run(new Runnable() {
			@Override
			public void run() {
				if (bundle.getString("type").equals("inputbox")) {
					onSSGameMsgInputBoxResult(bundle.getInt("seqid"), bundle.getInt("idx"), bundle.getString("input"));
				} else {
					onSSGameMsgBoxResult(bundle.getInt("seqid"), bundle.getInt("idx"));
				}
				mPrevData = "";
			}
		});
	}

	/**
	 * Implemented in native code. seq is the seqid given to the show call, and idx is the button
	 * index, or 99 on cancel.
	 */
	public static native void onSSGameMsgBoxResult(int seq, int idx);
	public static native void onSSGameMsgInputBoxResult(int seq, int idx, String input);
	
	public static void showInternal(final Bundle bundle) {
		String title = bundle.getString("title");
		String message = bundle.getString("msg");
		final String type = bundle.getString("type");
		final int seqid = bundle.getInt("seqid");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mAct)
			.setTitle(title)
			.setMessage(message);

		EditText input = null;
		LayoutInflater inflater = null;
		View layout = null;
		// Only input boxes inflate the msginputbox layout. Otherwise inputField stays null, which
		// is how the listeners decide whether to put an "input" entry.
		if (type.equals("inputbox")) {
			inflater = (LayoutInflater) mAct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.msginputbox, null);
			
			builder.setView(layout);
			input = (EditText) layout.findViewById(R.id.editTextDialogUserInput);
		}
		final EditText inputField = input; 
		
		// Cancelling reports idx 99, with "" as the input for input boxes, so native code can tell
		// a cancel from any button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Message msg = new Message();
				msg.what = MessageType.MsgBoxMessage.ordinal();
				Bundle bundle = new Bundle();
				bundle.putInt("idx", 99);
				bundle.putString("type", type);
				bundle.putInt("seqid", seqid);
				if (inputField != null) {
					bundle.putString("input", "");
				}
				msg.setData(bundle);
				mHandler.sendMessage(msg);
			}
		});
		
		DialogInterface.OnClickListener buttonListener = null;
		
		// Labels map by count: one gives a positive button, two give positive and negative, three
		// give positive, neutral and negative. With zero or more than three labels no button is
		// added, and only cancelling closes the dialog.
		if (mArrBtns.size() == 1) {
			buttonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message msg = new Message();
					msg.what = MessageType.MsgBoxMessage.ordinal();
					Bundle bundle = new Bundle();
					bundle.putString("type", type);
					bundle.putInt("idx", 0);
					bundle.putInt("seqid", seqid);
					if (inputField != null) {
						bundle.putString("input", inputField.getText().toString());
					}
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			};
			
			builder.setPositiveButton(mArrBtns.get(0), buttonListener);
		} else if (mArrBtns.size() == 2) {
			buttonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message msg = new Message();
					msg.what = MessageType.MsgBoxMessage.ordinal();
					Bundle bundle = new Bundle();
					bundle.putString("type", type);
					if (which == DialogInterface.BUTTON_POSITIVE) {
						bundle.putInt("idx", 0);
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						bundle.putInt("idx", 1);
					}
					if (inputField != null) {
						bundle.putString("input", inputField.getText().toString());
					}
					bundle.putInt("seqid", seqid);
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			};
			
			builder.setPositiveButton(mArrBtns.get(0), buttonListener);
			builder.setNegativeButton(mArrBtns.get(1), buttonListener);
		} else if (mArrBtns.size() == 3) {
			buttonListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message msg = new Message();
					msg.what = MessageType.MsgBoxMessage.ordinal();
					Bundle bundle = new Bundle();
					bundle.putString("type", type);
					// With three labels the neutral button carries the middle label, so which maps
					// positive to 0, neutral to 1 and negative to 2.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						bundle.putInt("idx", 0);
					} else if (which == DialogInterface.BUTTON_NEUTRAL) {
						bundle.putInt("idx", 1);
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						bundle.putInt("idx", 2);
					}
					bundle.putInt("seqid", seqid);
					if (inputField != null) {
						bundle.putString("input", inputField.getText().toString());
					}
					msg.setData(bundle);
					mHandler.sendMessage(msg);
				}
			};
			
			builder.setPositiveButton(mArrBtns.get(0), buttonListener);
			builder.setNeutralButton(mArrBtns.get(1), buttonListener);
			builder.setNegativeButton(mArrBtns.get(2), buttonListener);
		}
		// mArrBtns is left unchanged here, so reset must be called before adding the buttons for
		// the next dialog.
		builder.show();
	}
	
}
