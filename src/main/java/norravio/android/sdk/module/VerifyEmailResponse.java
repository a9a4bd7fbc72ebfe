package norravio.android.sdk.module;

/**
 * Answer of verifyEmailV1: isNotReg is true when no account uses the email yet.
 */
public class VerifyEmailResponse {
  private boolean isNotReg;

  public boolean isNotReg() {
    return isNotReg;
  }

  public void setNotReg(boolean notReg) {
    isNotReg = notReg;
  }
}
