// Stand-in for the Tauri host (the Tauri 2 Android plugin API), not part of the app.
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the plugin method that gets an activity result; its name is the one given to startActivityForResult. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActivityCallback {
}
