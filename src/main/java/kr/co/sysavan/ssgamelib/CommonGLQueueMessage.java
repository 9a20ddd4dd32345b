/*
 * Any queue that later runs a Runnable on its own thread fits here.
 */
package kr.co.sysavan.ssgamelib;

/**
 * 게임의 GL 쓰레드에 작업을 넘기는 큐. GameActivity 가 runOnGLThread 로 구현한다.
 */
public interface CommonGLQueueMessage {
    void run(Runnable runnable);
}
