/*
 * Defines a fixed set of event constants with no fields or behaviour; the annotation suppresses
 * unused warnings, so some constants may have no caller.
 */
package norravio.android.docscanner.event;

@SuppressWarnings("unused")
public enum Event {
    addEditScan,
    deleteSingleEditScan,
    deleteMultipageEditScan,
    pagesNumberImportScan,
    manualScan,
    sharePreview,
    multipagePreview,
    deleteSelect,
    shareSelect,
    pullRefresh,
    login,
    signUp,

    timeScan,
    multiPagePreviewScan,
    timeManualScan,
    timeAutoScan,
    timeLoginWechat,
    timeSignupWechat,
    timeLoginAccount
}
