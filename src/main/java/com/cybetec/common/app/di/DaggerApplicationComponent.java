/*
 * Dagger component that exposes the context and application through static factory methods on one
 * required ContextModule. Each call asks the module again, because no field stores the result.
 * inject does nothing.
 */
package com.cybetec.common.app.di;

import android.content.Context;

import com.cybetec.module.application.GaiaApp;

import dagger.internal.Preconditions;

public final class DaggerApplicationComponent implements ApplicationComponent {
  private final ContextModule contextModule;

  private DaggerApplicationComponent(Builder builder) {
    this.contextModule = builder.contextModule;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Context provideContext() {
    return ContextModule_ProvideContextFactory.provideContext(contextModule);
  }

  @Override
  public GaiaApp provideApplication() {
    return ContextModule_ProvideApplicationFactory.provideApplication(contextModule);
  }

  @Override
  public void inject(GaiaApp application) {
  }

  public static final class Builder {
    private ContextModule contextModule;

    private Builder() {
    }

    /**
     * Rejects null right away, so a module that was not set is found in build().
     */
    public Builder contextModule(ContextModule contextModule) {
      this.contextModule = Preconditions.checkNotNull(contextModule);
      return this;
    }

    public ApplicationComponent build() {
      // Throws IllegalStateException if contextModule() was never called.
      Preconditions.checkBuilderRequirement(contextModule, ContextModule.class);
      return new DaggerApplicationComponent(this);
    }
  }
}
