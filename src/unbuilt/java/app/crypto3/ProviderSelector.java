/*
 * Creates crypto service objects through KeepaliveClient.newService under one of three provider
 * policies chosen by kind. Kind 1 uses the default lookup, which passes a null provider. Kind 0
 * tries two named providers in order and then falls back to the default lookup. Any other kind
 * tries a three-name list and throws if none of those providers yields a service.
 */
package app.crypto3;

import app.keepalive.KeepaliveClient;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

public final class ProviderSelector {

  public final KeepaliveClient factory;

  public final int kind;

  public ProviderSelector(KeepaliveClient factory, int kind) {
    this.kind = kind;
    this.factory = factory;
  }

  public final Object getInstance(String algorithm) throws GeneralSecurityException {
    switch (kind) {
      case 1 -> {
        return factory.newService(algorithm, null);
      }
      case 0 -> {
        // Prefer the known providers, falling back to the default lookup.
        String[] providerNames = {"GmsCore_OpenSSL", "AndroidOpenSSL"};
        Exception caught = null;
        List<Provider> providers = new ArrayList<>();
        // Providers that are not installed make Security.getProvider return null and are skipped.
        for (String name : providerNames) {
          Provider provider = Security.getProvider(name);
          if (provider != null) {
            providers.add(provider);
          }
        }
        for (Provider provider : providers) {
          try {
            // The first provider that returns a service wins; the next one is tried only after an
            // exception.
            return factory.newService(algorithm, provider);
          } catch (Exception e) {
            if (caught == null) {
              caught = e;
            }
          }
        }
        // Any exception from this default lookup propagates unchanged to the caller.
        return factory.newService(algorithm, null);
      }
      default -> {}
    }
    // Only the listed providers are accepted here.
    String[] providerNames = {"GmsCore_OpenSSL", "AndroidOpenSSL", "Conscrypt"};
    // Only the first failure is kept, so the thrown exception's cause comes from the earliest
    // provider tried.
    Exception caught = null;
    List<Provider> providers = new ArrayList<>();
    for (String name : providerNames) {
      Provider provider = Security.getProvider(name);
      if (provider != null) {
        providers.add(provider);
      }
    }
    for (Provider provider : providers) {
      try {
        return factory.newService(algorithm, provider);
      } catch (Exception e) {
        if (caught == null) {
          caught = e;
        }
      }
    }
    // This is reached when no listed provider is installed, in which case the cause is null, or
    // when every installed provider threw.
    throw new GeneralSecurityException("No good Provider found.", caught);
  }
}
