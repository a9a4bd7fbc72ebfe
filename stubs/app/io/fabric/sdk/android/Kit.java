/* Stand-in for the Fabric SDK's Kit (outside code, not served by any registry): a service that
 * Fabric.with starts. */
package io.fabric.sdk.android;

public abstract class Kit {
}
