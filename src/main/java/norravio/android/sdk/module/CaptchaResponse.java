package norravio.android.sdk.module;

/**
 * Answer of getFallbackCaptchaV1; its fields are copied into a VerifyEmailBody.
 */
public class CaptchaResponse {
  private String custom_ticket;
  private long exp;
  private String sig;
  private boolean reusable;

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
