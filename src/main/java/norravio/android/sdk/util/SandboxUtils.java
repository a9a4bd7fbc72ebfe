package norravio.android.sdk.util;

import norravio.android.sdk.internal.HttpConfig;
import norravio.android.sdk.module.Sandbox;

/**
 * The sndId and sndMagic query values of a sandbox (lower-case hex).
 */
public class SandboxUtils {

  public static String encodeSandboxId(Sandbox sandbox) {
    return HttpConfig.getSndId(sandbox.getSandboxId());
  }

  public static String encodeMagic(Sandbox sandbox) {
    return HttpConfig.getSndMagic(sandbox.getMagic());
  }
}
