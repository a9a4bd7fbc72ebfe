/*
 * Dagger factory that creates a fresh ZXingBarcodeDetector on each get() call from the injected
 * Context provider.
 */
package net.syvodor.snap.camera.barcode;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ZXingBarcodeDetector_Factory implements Factory<ZXingBarcodeDetector> {
  private final Provider<Context> contextProvider;

  public ZXingBarcodeDetector_Factory(Provider<Context> contextProvider) {  
    this.contextProvider = contextProvider;
  }

  @Override
  public ZXingBarcodeDetector get() {  
    // The provider is queried per call, so no Context is cached in this factory between calls.
    return new ZXingBarcodeDetector(contextProvider.get());
  }

  public static Factory<ZXingBarcodeDetector> create(Provider<Context> contextProvider) {  
    return new ZXingBarcodeDetector_Factory(contextProvider);
  }
}
