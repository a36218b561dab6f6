/*
 * Dagger builds the graph from this interface; its only entry point injects SubscriptionFragment.
 */
package com.ixrania.main;

import android.content.Context;

import com.ixrania.mobile.android.ui.sections.subscription.SubscriptionFragment;

import javax.inject.Singleton;

import dagger.BindsInstance;
import dagger.Component;

/**
 * The services are app-wide singletons, made from the application context.
 */
@Singleton
@Component
public interface AppComponent {

    void inject(SubscriptionFragment fragment);

    @Component.Factory
    interface Factory {
        /**
         * The context given here is what the injected services, such as SessionService, receive.
         */
        AppComponent create(@BindsInstance Context context);
    }
}
