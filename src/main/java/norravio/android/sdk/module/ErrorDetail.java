package norravio.android.sdk.module;

/**
 * The JSON body of a server error reply: {"errorCode": "...", "detailMsg": "...", "payload": "..."}.
 * The payload is a string; for some codes it holds JSON text (for example {"phone": "..."}).
 */
public class ErrorDetail {
  private String errorCode;
  private String detailMsg;
  private String payload;

  public ErrorDetail() {
  }

  public ErrorDetail(String errorCode, String detailMsg, String payload) {
    this.errorCode = errorCode;
    this.detailMsg = detailMsg;
    this.payload = payload;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getDetailMsg() {
    return detailMsg;
  }

  public String getPayload() {
    return payload;
  }
}
