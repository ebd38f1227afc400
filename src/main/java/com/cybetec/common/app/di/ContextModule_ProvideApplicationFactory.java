/*
 * Dagger factory that provides the application object from ContextModule and rejects a null result
 * with a NullPointerException. Both get() and the static method delegate to the module each time
 * they are called.
 */
package com.cybetec.common.app.di;

import com.cybetec.module.application.GaiaApp;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextModule_ProvideApplicationFactory implements Factory<GaiaApp> {
  private final ContextModule module;

  public ContextModule_ProvideApplicationFactory(ContextModule module) {
    this.module = module;
  }

  @Override
  public GaiaApp get() {
    return provideApplication(module);
  }

  public static ContextModule_ProvideApplicationFactory create(ContextModule module) {
    return new ContextModule_ProvideApplicationFactory(module);
  }

  public static GaiaApp provideApplication(ContextModule instance) {
    return Preconditions.checkNotNull(
        instance.provideApplication(),
        "Cannot return null from a non-@Nullable @Provides method");
  }
}
