/*
 * Turns the bytes read from a stream at a given URI into an untyped parsed result.
 */
package unnamed;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface StreamParser {
    Object parse(Uri uri, InputStream stream) throws IOException;
}
