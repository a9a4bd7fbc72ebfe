package norravio.android.docscanner.event;

import android.os.SystemClock;

import norravio.android.docscanner.util.L;

/**
 * Records analytics events into the app log. The start and end calls measure how long a scan and
 * the editing of captures took and record that as a "duration" (ms) segmentation; an end without
 * a start records nothing.
 */
public class RecordEvent {

    private static final String TAG = "RecordEvent";
    private static final String KEY_DURATION = "duration";

    private static volatile RecordEvent sInstance;

    private long mScanStartTime = -1;
    private long mEditCapturesStartTime = -1;

    public static RecordEvent getInstance() {
        if (sInstance == null) {
            synchronized (RecordEvent.class) {
                if (sInstance == null) {
                    sInstance = new RecordEvent();
                }
            }
        }
        return sInstance;
    }

    private RecordEvent() {
    }

    public void recordEvent(EventParams params) {
        L.i(TAG, "event: " + params);
    }

    public synchronized void startScan() {
        mScanStartTime = SystemClock.elapsedRealtime();
    }

    public synchronized void endScan() {
        if (mScanStartTime < 0) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - mScanStartTime;
        mScanStartTime = -1;
        recordEvent(new EventParams.Builder(Event.timeScan)
                .addSegmentation(KEY_DURATION, String.valueOf(duration))
                .build());
    }

    public synchronized void startEditCaptures() {
        mEditCapturesStartTime = SystemClock.elapsedRealtime();
    }

    public synchronized void endEditCaptures() {
        if (mEditCapturesStartTime < 0) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - mEditCapturesStartTime;
        mEditCapturesStartTime = -1;
        recordEvent(new EventParams.Builder(Event.multiPagePreviewScan)
                .addSegmentation(KEY_DURATION, String.valueOf(duration))
                .build());
    }
}
