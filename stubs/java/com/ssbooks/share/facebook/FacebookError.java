// Stand-in for the Facebook error that a Graph response reports.
package com.ssbooks.share.facebook;

public class FacebookError extends RuntimeException {
    public FacebookError(String message) {
        super(message);
    }
}
