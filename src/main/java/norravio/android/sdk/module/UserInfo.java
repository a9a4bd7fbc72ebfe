/*
 * Plain account profile with no logic: each getter returns exactly what its setter stored, with no
 * checks, copies or derived values. Until set, fields keep the Java defaults (a null list, false,
 * 0). A default Gson, such as the one in JsonWrapper, maps JSON keys straight to these field
 * names.
 */
package norravio.android.sdk.module;

import java.util.List;

/**
 * The account profile. Sizes and rates are in bytes, accountExpireLeftTime in milliseconds.
 */
public class UserInfo {
  /**
   * Stored and returned by reference, so a caller that changes the list changes this profile too;
   * null until setSandboxes runs.
   */
  private List<Sandbox> sandboxes;
  private boolean isPaidUser;
  private boolean isInTeam;
  /**
   * Used and total are kept apart; a caller computing a share must handle a total of 0 itself.
   */
  private long usedStorageSize;
  private long totalStorageSize;
  private long accountExpireLeftTime;
  private long usedUpRate;
  private long freeDownRate;

  public List<Sandbox> getSandboxes() {
    return sandboxes;
  }

  public void setSandboxes(List<Sandbox> sandboxes) {
    this.sandboxes = sandboxes;
  }

  public boolean isIsPaidUser() {
    return isPaidUser;
  }

  public void setIsPaidUser(boolean isPaidUser) {
    this.isPaidUser = isPaidUser;
  }

  public boolean isIsInTeam() {
    return isInTeam;
  }

  public void setIsInTeam(boolean isInTeam) {
    this.isInTeam = isInTeam;
  }

  public long getUsedStorageSize() {
    return usedStorageSize;
  }

  public void setUsedStorageSize(long usedStorageSize) {
    this.usedStorageSize = usedStorageSize;
  }

  public long getTotalStorageSize() {
    return totalStorageSize;
  }

  public void setTotalStorageSize(long totalStorageSize) {
    this.totalStorageSize = totalStorageSize;
  }

  public long getAccountExpireLeftTime() {
    return accountExpireLeftTime;
  }

  public void setAccountExpireLeftTime(long accountExpireLeftTime) {
    this.accountExpireLeftTime = accountExpireLeftTime;
  }

  public long getUsedUpRate() {
    return usedUpRate;
  }

  public void setUsedUpRate(long usedUpRate) {
    this.usedUpRate = usedUpRate;
  }

  public long getFreeDownRate() {
    return freeDownRate;
  }

  public void setFreeDownRate(long freeDownRate) {
    this.freeDownRate = freeDownRate;
  }
}
