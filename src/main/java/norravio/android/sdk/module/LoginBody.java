package norravio.android.sdk.module;

/**
 * Body of loginV1 and sendTfSms. A null passcode is left out of the JSON.
 */
public class LoginBody {
  private String email;
  private String password;
  private String passcode;

  public LoginBody(String email, String password, String passcode) {
    this.email = email;
    this.password = password;
    this.passcode = passcode;
  }

  public String getEmail() {
    return email;
  }

  public String getPassword() {
    return password;
  }

  public String getPasscode() {
    return passcode;
  }
}
