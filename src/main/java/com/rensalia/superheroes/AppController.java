/*
 * Initialises Realm when the application starts, before any screen opens it, and hands out a
 * PrefHelper for a given context.
 */
package com.rensalia.superheroes;

import android.app.Application;
import android.content.Context;

import com.rensalia.superheroes.util.PrefHelper;

import io.realm.Realm;

public class AppController extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }

    public static PrefHelper getPrefHelper(Context context) {
        return PrefHelper.getInstance(context);
    }
}
