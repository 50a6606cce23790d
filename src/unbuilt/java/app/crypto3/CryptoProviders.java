/*
 * Holds a provider lookup policy fixed at construction. It builds a ProviderSelector of kind 2
 * when the flag read from x1.a_2.b is set, kind 0 on the Android runtime, and kind 1 otherwise.
 * Two instances are shared through the static fields. The static block builds five more instances
 * whose objects are not kept.
 */
package app.crypto3;

import app.keepalive.KeepaliveClient;

public final class CryptoProviders {
  public static final CryptoProviders primary =
      new CryptoProviders(new KeepaliveClient(10));
  public static final CryptoProviders secondary =
      new CryptoProviders(new KeepaliveClient(14));
  public final ProviderSelector selector;

  static {
    new CryptoProviders(new KeepaliveClient(16));
    new CryptoProviders(new KeepaliveClient(15));
    new CryptoProviders(new KeepaliveClient(11));
    new CryptoProviders(new KeepaliveClient(13));
    new CryptoProviders(new KeepaliveClient(12));
  }

  public CryptoProviders(KeepaliveClient factory) {
    if (x1.a_2.b.get()) {
      this.selector = new ProviderSelector(factory, 2);
      return;
    }
    // The vendor check runs only when the flag is unset. Kind 2 uses ProviderSelector's strict
    // named-provider path, and kind 0 uses its preferred-then-default path.
    if ("The Android Project".equals(System.getProperty("java.vendor"))) {
      this.selector = new ProviderSelector(factory, 0);
      return;
    }
    this.selector = new ProviderSelector(factory, 1);
  }
}
