/*
 * Callback with one no-argument method, set on BoardParams through setCloseListener.
 */
package kr.co.sysavan.ssboard;

public interface CloseListener {

    public void onClose();

}
