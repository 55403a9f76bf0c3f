package com.dalledor.apps.iform.core;

/**
 * The application of every Robolectric test (robolectric.properties). Robolectric starts a new
 * application for each test in the same JVM, so the statics EMApplication keeps, its database
 * handles, still hold the last test's closed ones; a process start would begin without them.
 */
public class TestEMApplication extends EMApplication {

    @Override
    public void onCreate() {
        closeDatabase();
        super.onCreate();
    }
}
