/*
 * Gives each thread its own Mac. The Mac is created on the first get() through the secondary
 * provider selector and initialised with the MacSpec key, so a stateful Mac object is not shared
 * across threads.
 */
package app.crypto3;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

public final class MacThreadLocal extends ThreadLocal {
  public final MacSpec spec;

  public MacThreadLocal(MacSpec spec) {
    this.spec = spec;
  }

  @Override
  public final Object initialValue() {
    try {
      Mac mac = (Mac) CryptoProviders.secondary.selector.getInstance(spec.algorithm);
      mac.init(spec.key);
      return mac;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
