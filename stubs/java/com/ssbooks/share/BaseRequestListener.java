// Stand-in for the Facebook sharing helper's request listener: hears a Graph request's response.
package com.ssbooks.share;

public abstract class BaseRequestListener {
    public abstract void onComplete(String response, Object state);
}
