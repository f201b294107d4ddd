/* Stand-in for the maker's table broker service: the mapping comes from tablebroker.properties (stubs/). */
package com.erad.pacs.app.broker.table;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Table broker read from the classpath resource /tablebroker.properties:
 * "table.NAME=colid,colid,..." and "column.COLID=DBCOLUMN[,DBCOLUMN]".
 */
class TableBroker implements TableBrokerFacade {

    private final Properties m_mapping = new Properties();

    TableBroker() {
        try(InputStream in = TableBroker.class.getResourceAsStream("/tablebroker.properties")) {
            if(in == null)
                throw new IllegalStateException("TableBroker: /tablebroker.properties not on the classpath");
            m_mapping.load(in);
        } catch(IOException e) {
            throw new IllegalStateException("TableBroker: can't read /tablebroker.properties", e);
        }
    }

    public Set<String> getColidSet(String table) {
        Set<String> colids = new LinkedHashSet<String>();
        String list = m_mapping.getProperty("table." + table);
        if(list != null) {
            for(String colid : list.split(","))
                colids.add(colid.trim());
        }
        return colids;
    }

    public String getDbName(String colid) {
        return m_mapping.getProperty("column." + colid);
    }
}
