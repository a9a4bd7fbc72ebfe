package norravio.android.sdk.module;

/**
 * A storage space of the user. sandboxId and magic identify it in requests (sent as hex by
 * SandboxUtils); isDefault marks the user's own default space.
 */
public class Sandbox {
  /**
   * Stand-in for "no sandbox", compared by identity.
   */
  public static final Sandbox DEFAULT = new Sandbox();

  private long sandboxId;
  private long magic;
  private String name;
  private boolean isDefault;

  public long getSandboxId() {
    return sandboxId;
  }

  public void setSandboxId(long sandboxId) {
    this.sandboxId = sandboxId;
  }

  public long getMagic() {
    return magic;
  }

  public void setMagic(long magic) {
    this.magic = magic;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public boolean isIsDefault() {
    return isDefault;
  }

  public void setIsDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }
}
