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

  public long getExp() {
    return exp;
  }

  public String getSig() {
    return sig;
  }

  public boolean getReusable() {
    return reusable;
  }
}
