// Stand-in for the Facebook sign-in dialog's error.
package com.ssbooks.share.facebook;

public class DialogError extends Throwable {
}
