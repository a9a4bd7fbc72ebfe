/*
 * Request body that streams a file into the HTTP request in 2 KiB reads, flushing after each read
 * and reporting bytes written against the file length.
 */
package norravio.android.sdk.api;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ProgressRequestBody extends RequestBody {
  private static final int SEGMENT_SIZE = 2 * 1024;

  private ProgressRequestListener DEFAULT_LISTENER =
      new ProgressRequestListener() {
        @Override
        public void onRequestProgress(long progress, long total) {}
      };

  private File mFile;
  private ProgressRequestListener mListener;

  public ProgressRequestBody(File file, ProgressRequestListener listener) {
    mFile = file;
    mListener = listener;
  }

  @Override
  public long contentLength() throws IOException {
    return mFile.length();
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    // A null listener is swapped for a no-op one, so the loop below needs no null check.
    if (mListener == null) {
      mListener = DEFAULT_LISTENER;
    }

    Source source = null;
    try {
      source = Okio.source(mFile);
      long writed = 0;
      long total = contentLength();
      long read;

      // Each read moves at most 2048 bytes; a 5000-byte file reports 2048, 4096, then 5000, each
      // out of 5000.
      while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
        writed += read;

        sink.flush();

        mListener.onRequestProgress(writed, total);
      }
    } finally {
      // Runs even when a read or flush throws, closing the file source without masking that
      // exception.
      Util.closeQuietly(source);
    }
  }

  @Override
  public MediaType contentType() {
    return null;
  }
}
