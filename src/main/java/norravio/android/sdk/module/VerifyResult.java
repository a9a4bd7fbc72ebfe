package norravio.android.sdk.module;

/**
 * Answer of a sign-in: the user name and token, or only the unionid of a WeChat account that has
 * no email bound yet.
 */
public class VerifyResult {
  private String userName;
  private String token;
  private String unionid;

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getUnionid() {
    return unionid;
  }

  public void setUnionid(String unionid) {
    this.unionid = unionid;
  }
}
