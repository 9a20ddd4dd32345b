/*
 * Process-wide server holder. It starts a LocalHttpServer, moving to the next port until one can
 * be opened, and on the main thread calls a callback once the current server reports it has
 * started. Static helpers build request paths for assets, files, NPK entries and resource ids. The
 * keyed NPK path packs four ints into 16 bytes, encrypts them with a random session key and embeds
 * them as URL-safe Base64.
 */
package kr.co.sysavan.webserver;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

import kr.co.sysavan.sspatcher.CryptoUtil;

public final class LocalWebServer implements LocalHttpServer.ServerStartListener {
	public static int DefaultPort = 18080;
	
    public interface ServerStartCallback {
        public void onLocalWebServerStart();
    }

	static CryptoUtil cryptor = new CryptoUtil();
	/**
	 * 16 random bytes, Base64-encoded, generated once when the class loads and used for every
	 * encrypted path.
	 */
	static String sessionKey = Base64.encodeToString(CryptoUtil.generateRandom(16), Base64.DEFAULT);
	
    /**
     * Only one leading slash is stripped: "/a/b.png" gives "/asset/a/b.png".
     */
    static public String convertToAssetPath(String localPath) {
        String pathInAsset = localPath.startsWith("/") ? localPath.substring(1) : localPath;
        return String.format("/asset/%s", pathInAsset);
    }

    static public String convertToFilePath(String localPath) {
    	String pathInLocal = localPath.startsWith("/") ? localPath.substring(1) : localPath;
    	return String.format("/file/%s", pathInLocal);
    }
    
    /**
     * "/sdcard/x.npk" with "img.png" gives "/file/sdcard/x.npk@npk/img.png".
     */
    static public String convertToNPKPath(String packagePath, String entryName) {
    	String pathInLocal = packagePath.startsWith("/") ? packagePath.substring(1) : packagePath;
    	return String.format("/file/%s@npk/%s", pathInLocal, entryName);
    }
    
    static public String convertToNPKPath(String packagePath, String entryName, int p1, int p2, int p3, int p4) {
        // ByteBuffer writes big-endian, so p1 = 1 fills the first four bytes with 00 00 00 01;
        // array() returns all 16 bytes regardless of position.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putInt(p1);
        buffer.putInt(p2);
        buffer.putInt(p3);
        buffer.putInt(p4);
        buffer.rewind();

    	byte[] encryptedKey = null;
        try {
			encryptedKey = cryptor.encryptRawBytes(sessionKey, buffer.array());
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	// URL-safe, unpadded and unwrapped, so the key contains no '+', '/', '=' or newline and
    	// can sit inside one path segment.
    	String encryptedKey64 = Base64.encodeToString(encryptedKey, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    	
    	String pathInLocal = packagePath.startsWith("/") ? packagePath.substring(1) : packagePath;
    	return String.format("/file/%s@npk@%s/%s", pathInLocal, encryptedKey64, entryName);
    }
    
    /**
     * Four big-endian bytes give six Base64 characters: intId 1 gives bytes 00 00 00 01 and
     * "/resint/AAAAAQ".
     */
    static public String convertToResourcePath(int intId) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(intId);
        buffer.rewind();
    	byte[] idBytes = buffer.array();
    	
    	String idBytes64 = Base64.encodeToString(idBytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

    	return String.format("/resint/%s", idBytes64);
    }
    
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	private volatile LocalHttpServer server = null;
	private volatile boolean started = false;
	private ServerStartCallback startCallback = null;

	private static LocalWebServer instance = null;
	/**
	 * Created lazily on first call and returned unchanged afterwards.
	 */
	public static LocalWebServer inst() {
		if (instance == null) {
			instance = new LocalWebServer();
		}
		return instance;
	}

	@Override
	public final void OnStart(final LocalHttpServer server) {
		synchronized (this) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (LocalWebServer.this) {
						LocalWebServer.this.started = (LocalWebServer.this.server == server);
						if (startCallback != null && started) {
							startCallback.onLocalWebServerStart();
						}
					}

				}
			});
		}
	}

	/**
	 * Returns port 0 when no server exists; Locale.US keeps the digits ASCII.
	 */
	public final synchronized String getBaseUrl() {
		int port = 0;
		if (server != null) {
			port = server.serverPort();
		}
		return String.format(Locale.US, "http://127.0.0.1:%d", port);
	}

	public final LocalHttpServer getHTTPD() {
		return server;
	}

	public final synchronized boolean isRunningWebServer() {
		return server != null;
	}

	public final synchronized boolean isStarted() {
		return started;
	}

	/**
	 * Any running server is stopped first. An IOException moves to the next port, so 18080 in use
	 * means 18081 is tried, until construction succeeds. started stays false until OnStart runs
	 * for this server.
	 */
	public final synchronized void startWebServer(Context context, int port,
			ServerStartCallback callback) {
		stopWebServer();

		this.startCallback = callback;
		boolean retry = true;
		while (retry) {
			try {
				this.server = new LocalHttpServer(context, port, this);
				retry = false;
			} catch (IOException e) {
				// port could not be used; try the next one
			}
			port++;
		}
	}

	/**
	 * started is cleared first so isStarted reports false even before stop() returns.
	 */
	public final synchronized void stopWebServer() {
		this.started = false;
		if (this.server != null) {
			this.server.stop();
			this.server = null;
		}
	}
}
