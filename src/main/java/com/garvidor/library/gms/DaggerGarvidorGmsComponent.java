/*
 * The Builder collects the one required ApplicationComponent, build rejects a missing one, and
 * inject copies the PushPlatformManager from it into the target's field. These checks use Dagger's
 * own Preconditions, not com.garvidor.common.Preconditions.
 */
package com.garvidor.library.gms;

import com.garvidor.library.di.ApplicationComponent;

import dagger.internal.Preconditions;

/**
 * Written by hand in the shape Dagger generates for GarvidorGmsComponent. Nothing is cached here:
 * each inject asks the ApplicationComponent, which hands out its PushPlatformManager singleton.
 */
public final class DaggerGarvidorGmsComponent implements GarvidorGmsComponent {

    private final ApplicationComponent applicationComponent;

    private DaggerGarvidorGmsComponent(ApplicationComponent applicationComponent) {
        this.applicationComponent = applicationComponent;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void inject(GarvidorGmsInjectionTarget target) {
        injectGarvidorGmsInjectionTarget(target);
    }

    private GarvidorGmsInjectionTarget injectGarvidorGmsInjectionTarget(GarvidorGmsInjectionTarget instance) {
        // Fails with NullPointerException if the ApplicationComponent returns null, so the target
        // is never left holding a null manager.
        instance.pushPlatformManager = Preconditions.checkNotNullFromComponent(
                this.applicationComponent.getPushPlatformManager());
        return instance;
    }

    public static final class Builder {
        private ApplicationComponent applicationComponent;

        private Builder() {
        }

        public Builder applicationComponent(ApplicationComponent applicationComponent) {
            // A null argument is rejected here, at the call, instead of later in build.
            this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
            return this;
        }

        public GarvidorGmsComponent build() {
            // Throws IllegalStateException when applicationComponent was never called on this
            // builder.
            Preconditions.checkBuilderRequirement(applicationComponent, ApplicationComponent.class);
            return new DaggerGarvidorGmsComponent(applicationComponent);
        }
    }
}
