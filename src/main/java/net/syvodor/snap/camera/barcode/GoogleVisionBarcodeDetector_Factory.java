/*
 * Dagger factory that builds a new GoogleVisionBarcodeDetector on each get() call, using the
 * Context supplied by the injected provider.
 */
package net.syvodor.snap.camera.barcode;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GoogleVisionBarcodeDetector_Factory implements Factory<GoogleVisionBarcodeDetector> {
  private final Provider<Context> contextProvider;

  public GoogleVisionBarcodeDetector_Factory(Provider<Context> contextProvider) {  
    this.contextProvider = contextProvider;
  }

  @Override
  public GoogleVisionBarcodeDetector get() {  
    // The Context is read from the provider on every call rather than stored, so each detector
    // gets the provider's current value.
    return new GoogleVisionBarcodeDetector(contextProvider.get());
  }

  public static Factory<GoogleVisionBarcodeDetector> create(Provider<Context> contextProvider) {  
    return new GoogleVisionBarcodeDetector_Factory(contextProvider);
  }
}
