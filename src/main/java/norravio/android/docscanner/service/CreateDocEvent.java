/*
 * Carries one immutable status code for document creation; the constructor accepts any int, not
 * only the three STATUS constants.
 */
package norravio.android.docscanner.service;

/**
 * CreateDocEvent for create new doc
 */
public class CreateDocEvent {

    public static final int STATUS_SUCCESS = 1;

    public static final int STATUS_FAILED = 2;

    public static final int STATUS_CREATING = 3;

    public final int status;
    
    public CreateDocEvent(int status) {
        this.status = status;
    }
}
