/*
 * Callback for upload progress, given the bytes written so far and the total length.
 */
package norravio.android.sdk.api;

public interface ProgressRequestListener {
  void onRequestProgress(long bytesWritten, long contentLength);
}
