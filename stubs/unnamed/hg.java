/* A stand-in for the bundled ICU library's locale class, which can't be had under this name: v is the root locale, the JDK's. */
package unnamed;

import java.util.Locale;

public class hg {

    public static final Locale v = Locale.ROOT;
}
