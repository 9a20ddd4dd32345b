// Stand-in for the native game's side of the bridge: libgame.so (stubs/native/game.c) records each native call here.
package stubs;

import java.util.ArrayList;
import java.util.List;

public final class NativeGame {
    public static final class Call {
        public final String method;
        public final Object[] args;

        Call(String method, Object[] args) {
            this.method = method;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(method).append('(');
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                text.append(i > 0 ? ", " : "");
                if (arg instanceof byte[]) {
                    text.append("byte[").append(((byte[]) arg).length).append(']');
                } else if (arg instanceof String) {
                    text.append('"').append(arg).append('"');
                } else {
                    text.append(arg);
                }
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> calls = new ArrayList<>();

    private NativeGame() {
    }

    public static void record(String method, Object[] args) {
        Call call = new Call(method, args);
        synchronized (calls) {
            calls.add(call);
            calls.notifyAll();
        }
        System.out.println("native " + call);
    }

    public static List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /** Waits for a call of this method (one already recorded counts) and returns the first; null on timeout. */
    public static Call await(String method, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (calls) {
            while (true) {
                for (Call call : calls) {
                    if (call.method.equals(method)) {
                        return call;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                try {
                    calls.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }
}
