package app.base;

import android.app.Application;

/** Base of the app's Application class (SymeVexCFApp). */
public class BaseApplication extends Application {
}
