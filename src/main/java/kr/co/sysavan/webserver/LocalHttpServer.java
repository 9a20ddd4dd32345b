/*
 * Serves files, assets, raw resources and entries of npk packages over HTTP on the loopback
 * interface. The constructor binds the socket and starts a daemon accept thread that gives each
 * connection its own daemon worker thread; stop() closes the socket, which ends the accept loop. A
 * worker reads the request in handle, maps the path to a Content in open, and writes headers and
 * body in send, with writeStatus for empty error replies. Connections share nothing but the
 * context and the server socket.
 */
package kr.co.sysavan.webserver;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import kr.co.sysavan.android_npk2.NPKHelper;
import kr.co.sysavan.android_npk2.SimpleNPKHelper;
import kr.co.sysavan.sspatcher.SsFileHelper;

/**
 * 127.0.0.1 에서만 받는 작은 HTTP/1.1 서버. LocalWebServer 가 만드는 경로를 GET/HEAD 로 제공한다.
 * /asset/&lt;path&gt;, /file/&lt;path&gt;, /file/&lt;npk&gt;@npk[@key]/&lt;entry&gt;, /resint/&lt;id&gt;.
 * Range 요청(bytes=a-b, a-, -n)을 지원하며, 응답마다 연결을 닫는다.
 */
public final class LocalHttpServer {
	private static final String TAG = "LocalHttpServer";
	private static final int READ_TIMEOUT_MS = 15000;

	public interface ServerStartListener {
		void OnStart(LocalHttpServer server);
	}

	private final Context context;
	private final ServerSocket serverSocket;

	/**
	 * Throws IOException when the port cannot be bound. The listener is called from the server
	 * thread once it accepts connections.
	 */
	public LocalHttpServer(Context context, int port, final ServerStartListener listener) throws IOException {
		this.context = context;
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));

		Thread acceptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The socket is already bound here, so clients connecting before or during the
				// listener call wait in the backlog.
				if (listener != null) {
					listener.OnStart(LocalHttpServer.this);
				}
				// accept throws once stop() closes the socket and the loop then ends on isClosed;
				// other accept errors are dropped and accepting goes on.
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						Thread worker = new Thread(new Runnable() {
							@Override
							public void run() {
								handle(socket);
							}
						}, "LocalHttpServer connection");
						worker.setDaemon(true);
						worker.start();
					} catch (IOException e) {
						// closed by stop()
					}
				}
			}
		}, "LocalHttpServer :" + serverSocket.getLocalPort());
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	public int serverPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Opened content: the stream starts at byte 0 and holds length bytes.
	 */
	private static final class Content {
		final InputStream stream;
		final long length;

		Content(InputStream stream, long length) {
			this.stream = stream;
			this.length = length;
		}

		Content(byte[] bytes) {
			this(new ByteArrayInputStream(bytes), bytes.length);
		}
	}

	private void handle(Socket socket) {
		try {
			// The read timeout keeps a silent client from holding a worker forever; the timeout
			// surfaces as an IOException and closes the socket.
			socket.setSoTimeout(READ_TIMEOUT_MS);
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			OutputStream out = socket.getOutputStream();

			String requestLine = reader.readLine();
			String range = null;
			String line;
			// Every header up to the blank line is consumed; only Range is kept, matched
			// case-insensitively, and a later Range line replaces an earlier one.
			while ((line = reader.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Range")) {
					range = line.substring(colon + 1).trim();
				}
			}

			// A missing or one-word request line gives 400; the HTTP version part is not checked.
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			if (parts.length < 2) {
				writeStatus(out, "400 Bad Request", null);
				return;
			}
			boolean head = parts[0].equals("HEAD");
			if (!head && !parts[0].equals("GET")) {
				writeStatus(out, "405 Method Not Allowed", "Allow: GET, HEAD\r\n");
				return;
			}

			String path = parts[1];
			// The query is cut before percent-decoding, so an encoded '?' stays part of the path.
			int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			path = Uri.decode(path);

			Content content = null;
			// Any failure while opening, such as a short id or key buffer or a missing asset, is
			// logged and answered with 404 like a missing file.
			try {
				content = open(path);
			} catch (Exception e) {
				Log.e(TAG, "open " + path, e);
			}
			if (content == null) {
				writeStatus(out, "404 Not Found", null);
				return;
			}
			try {
				send(out, content, path, range, head);
			} finally {
				content.stream.close();
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Returns null when the path names nothing that can be served.
	 */
	private Content open(String path) throws Exception {
		if (path.startsWith("/asset/")) {
			byte[] bytes = SsFileHelper.readBytesFromAsset(context.getAssets(), path.substring("/asset/".length()));
			return bytes == null ? null : new Content(bytes);
		}

		if (path.startsWith("/resint/")) {
			// The id is URL-safe Base64 without padding; its first four bytes, read big-endian,
			// are the raw resource id, so fewer than four bytes throw and give 404.
			byte[] idBytes = Base64.decode(path.substring("/resint/".length()), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
			InputStream is = context.getResources().openRawResource(ByteBuffer.wrap(idBytes).getInt());
			try {
				return new Content(readAll(is));
			} finally {
				is.close();
			}
		}

		if (!path.startsWith("/file/")) {
			return null;
		}
		// The leading slash is put back, so /file/data/x.png opens the absolute path /data/x.png.
		String localPath = "/" + path.substring("/file/".length());

		// Without @npk the path is a plain file, streamed from disk with its length taken from the
		// file system.
		int npk = localPath.indexOf("@npk");
		if (npk < 0) {
			File file = new File(localPath);
			if (!file.isFile()) {
				return null;
			}
			return new Content(new FileInputStream(file), file.length());
		}

		// "<package>@npk/<entry>" or "<package>@npk@<encrypted keys>/<entry>"
		String packagePath = localPath.substring(0, npk);
		String rest = localPath.substring(npk + "@npk".length());
		// Example: /data/a.npk@npk/img/b.png gives packagePath /data/a.npk, rest /img/b.png, slash
		// 0 and entry img/b.png; a rest with no slash names no entry.
		int slash = rest.indexOf('/');
		if (slash < 0) {
			return null;
		}
		String entryName = rest.substring(slash + 1);

		NPKHelper.NPKEntry entry;
		if (slash == 0) {
			entry = SimpleNPKHelper.getEntity(packagePath, entryName);
		} else if (rest.charAt(0) == '@') {
			// The segment between '@' and the slash is Base64 that cryptor decrypts with
			// LocalWebServer.sessionKey; the result must hold four big-endian ints, passed in
			// order to NPKHelper.getEntity.
			byte[] encrypted = Base64.decode(rest.substring(1, slash), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
			ByteBuffer keys = ByteBuffer.wrap(LocalWebServer.cryptor.decryptRawBytes(LocalWebServer.sessionKey, encrypted));
			entry = NPKHelper.getEntity(packagePath, entryName, keys.getInt(), keys.getInt(), keys.getInt(), keys.getInt());
		} else {
			return null;
		}
		if (entry == null) {
			return null;
		}

		// The whole entry is read into memory; a negative size or read result gives 404, and a
		// short read serves only the bytes that arrived.
		int size = entry.getSize();
		if (size < 0) {
			return null;
		}
		byte[] bytes = new byte[size];
		int read = entry.read(bytes, 0, size);
		if (read < 0) {
			return null;
		}
		return new Content(new ByteArrayInputStream(bytes, 0, read), read);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) > 0) {
			bos.write(buffer, 0, n);
		}
		return bos.toByteArray();
	}

	private static void send(OutputStream out, Content content, String path, String range, boolean head) throws IOException {
		long total = content.length;
		long start = 0;
		long end = total - 1;
		boolean partial = false;

		// Only a single bytes= range is honoured; a list of ranges or another unit is ignored and
		// the full content goes out with 200.
		if (range != null && range.startsWith("bytes=") && range.indexOf(',') < 0) {
			String spec = range.substring("bytes=".length()).trim();
			int dash = spec.indexOf('-');
			try {
				long first = start;
				long last = end;
				// For total 1000: bytes=-100 gives 900-999, bytes=200- gives 200-999, and
				// bytes=200-5000 is clipped to 200-999; a spec with no dash is ignored.
				if (dash == 0) {
					first = Math.max(0, total - Long.parseLong(spec.substring(1)));
				} else if (dash > 0) {
					first = Long.parseLong(spec.substring(0, dash));
					if (dash + 1 < spec.length()) {
						last = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
					}
				}
				// start and end change only after every number has parsed, so a
				// NumberFormatException leaves the full range and partial false.
				partial = dash >= 0;
				start = first;
				end = last;
			} catch (NumberFormatException e) {
				// malformed: ignore the header and send the whole content
			}
			// A start past the content or after the end answers 416 with the total size; for empty
			// content every range fails, as start 0 >= total 0.
			if (partial && (start >= total || start > end)) {
				writeStatus(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + total + "\r\n");
				return;
			}
		}

		String mimeType = SsFileHelper.getMimeTypeFromPath(path);
		long length = end - start + 1;
		StringBuilder header = new StringBuilder();
		header.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
		header.append("Content-Type: ").append(mimeType != null ? mimeType : "application/octet-stream").append("\r\n");
		header.append("Content-Length: ").append(Math.max(length, 0)).append("\r\n");
		header.append("Accept-Ranges: bytes\r\n");
		if (partial) {
			header.append(String.format(Locale.US, "Content-Range: bytes %d-%d/%d\r\n", start, end, total));
		}
		header.append("Connection: close\r\n\r\n");
		// Headers go out for HEAD too, carrying the Content-Length a GET would send.
		out.write(header.toString().getBytes(StandardCharsets.ISO_8859_1));

		if (!head) {
			InputStream in = content.stream;
			long skipped = 0;
			// skip may move fewer bytes than asked, so it loops; a return of 0 stops skipping
			// instead of spinning.
			while (skipped < start) {
				long n = in.skip(start - skipped);
				if (n <= 0) {
					break;
				}
				skipped += n;
			}
			byte[] buffer = new byte[64 * 1024];
			long remaining = length;
			// Sends at most length bytes in 64 KiB chunks; if the stream ends early the body
			// simply stops there.
			while (remaining > 0) {
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (n < 0) {
					break;
				}
				out.write(buffer, 0, n);
				remaining -= n;
			}
		}
		out.flush();
	}

	/**
	 * Used for error replies with an empty body and Connection: close; extraHeaders must already
	 * end with CRLF.
	 */
	private static void writeStatus(OutputStream out, String status, String extraHeaders) throws IOException {
		String response = "HTTP/1.1 " + status + "\r\n"
				+ (extraHeaders != null ? extraHeaders : "")
				+ "Content-Length: 0\r\nConnection: close\r\n\r\n";
		out.write(response.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}
}
