/*
 * Opens a DataSource for a DataSpec, possibly throwing IOException.
 */
package unnamed;

import java.io.IOException;

public interface DataSourceFactory {
    DataSource open(DataSpec spec) throws IOException;
}
