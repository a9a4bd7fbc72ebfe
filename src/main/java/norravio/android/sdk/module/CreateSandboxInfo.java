package norravio.android.sdk.module;

/**
 * Body of createSandboxV1: the name of the new sandbox.
 */
public class CreateSandboxInfo {
  private String name;

  public CreateSandboxInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
