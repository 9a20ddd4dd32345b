package okhttp3;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.Charset;

import javax.annotation.Nullable;

import okhttp3.internal.Util;

/**
 * Request body with an optional content type, a length, and a write method. The static factories
 * wrap a string, a c.f value, a byte array range or a file.
 */
public abstract class ad {
  /** Returns the Content-Type header for this body. */
  public abstract @Nullable MediaType contentType();

  /**
   * Returns the number of bytes that will be written to {@code sink} in a call to {@link #writeTo},
   * or -1 if that count is unknown.
   */
  public long contentLength() throws FileNotFoundException {
    // -1 means the length is unknown. Subclasses that know the size override this.
    return -1;
  }

  /** Writes the content of this request to {@code sink}. */
  public abstract void writeTo(c.d sink) throws FileNotFoundException;

  /**
   * Returns a new request body that transmits {@code content}. If {@code contentType} is non-null
   * and lacks a charset, this will use UTF-8.
   */
  public static ad create(@Nullable MediaType contentType, String content) {
    Charset charset = Util.UTF_8;
    // A type without a charset is rewritten to declare UTF-8. For example, "text/plain" becomes
    // "text/plain; charset=utf-8". A null type stays null, and the string is still encoded as
    // UTF-8.
    if (contentType != null) {
      charset = contentType.charset();
      if (charset == null) {
        charset = Util.UTF_8;
        contentType = MediaType.parse(contentType + "; charset=utf-8");
      }
    }
    byte[] bytes = content.getBytes(charset);
    return create(contentType, bytes);
  }

  /** Returns a new request body that transmits {@code content}. */
  public static ad create(final @Nullable MediaType contentType, final c.f content) {
    return new ad() {
      @Override public MediaType contentType() {
        return contentType;
      }

      @Override public long contentLength() {
        return content.size();
      }

      @Override public void writeTo(c.d sink) {
        sink.write(content);
      }
    };
  }

  /** Returns a new request body that transmits {@code content}. */
  public static ad create(final @Nullable MediaType contentType, final byte[] content) {
    return create(contentType, content, 0, content.length);
  }

  /** Returns a new request body that transmits {@code content}. */
  public static ad create(final @Nullable MediaType contentType, final byte[] content,
      final int offset, final int byteCount) {
    if (content == null) throw new NullPointerException("content == null");
    // An offset or count outside the array is rejected here, before any body exists.
    Util.checkOffsetAndCount(content.length, offset, byteCount);
    // The array is kept without a copy, so changing it later changes what is written.
    return new ad() {
      @Override public MediaType contentType() {
        return contentType;
      }

      @Override public long contentLength() {
        return byteCount;
      }

      @Override public void writeTo(c.d sink) {
        sink.write(content, offset, byteCount);
      }
    };
  }

  /** Returns a new request body that transmits the content of {@code file}. */
  public static ad create(final @Nullable MediaType contentType, final File file) {
    if (file == null) throw new NullPointerException("content == null");

    return new ad() {
      @Override public MediaType contentType() {
        return contentType;
      }

      // Read from the file on each call.
      @Override public long contentLength() {
        return file.length();
      }

      // Opens the file on each write and always closes it, even when the write throws.
      @Override public void writeTo(c.d sink) throws FileNotFoundException {
        c.y source = null;
        try {
          source = c.p.source(file);
          sink.writeAll(source);
        } finally {
          Util.closeQuietly(source);
        }
      }
    };
  }
}
