/*
 * Request body filled through setters and written as JSON. A default Gson uses the field names as
 * they stand, so custom_ticket keeps its underscore on the wire, and string fields never set are
 * left out.
 */
package norravio.android.sdk.module;

/**
 * Body of verifyEmailV1: the email to check plus the captcha fields from CaptchaResponse.
 */
public class VerifyEmailBody {
  private String email;
  private String custom_ticket;
  /**
   * exp and reusable are primitives, so Gson always writes them, as 0 and false when never set.
   */
  private long exp;
  private String sig;
  private boolean reusable;

  public VerifyEmailBody() {
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getCustom_ticket() {
    return custom_ticket;
  }

  public void setCustom_ticket(String custom_ticket) {
    this.custom_ticket = custom_ticket;
  }

  public long getExp() {
    return exp;
  }

  public void setExp(long exp) {
    this.exp = exp;
  }

  public String getSig() {
    return sig;
  }

  public void setSig(String sig) {
    this.sig = sig;
  }

  public boolean getReusable() {
    return reusable;
  }

  public void setReusable(boolean reusable) {
    this.reusable = reusable;
  }
}
