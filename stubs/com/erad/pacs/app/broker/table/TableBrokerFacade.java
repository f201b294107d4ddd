/* Stand-in for the maker's table broker service: which info colids a table has and their database columns. */
package com.erad.pacs.app.broker.table;

import com.erad.pacs.connector.Caller;

import java.util.Set;

/**
 * Knows the info tables: their colids and the database column(s) of each colid.
 */
public interface TableBrokerFacade {

    /** Reaches the table broker: the stand-in TableBroker in every JVM */
    Caller<TableBrokerFacade> Caller = new Caller<TableBrokerFacade>(TableBrokerFacade.class, "TableBroker",
            new TableBroker());

    /** @return the table's colids, in column order */
    Set<String> getColidSet(String table);

    /** @return the column of the colid; a date colid names its date and time columns, comma-separated */
    String getDbName(String colid);
}
