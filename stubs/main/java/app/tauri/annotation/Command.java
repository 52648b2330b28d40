// Stand-in for the Tauri host (the Tauri 2 Android plugin API), not part of the app.
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a plugin method the web side can call by name; it takes the Invoke. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Command {
}
