/*
 * Contract for objects that can produce an SqlStatement on request.
 */
package app.model2;

import app.database.SqlStatement;

public interface QueryProvider {
    SqlStatement toQuery();
}
