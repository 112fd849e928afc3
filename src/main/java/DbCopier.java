/*
 * Copies rows from the source database named by the SRC system property to the destination named
 * by DST. run builds both factories, creates the destination tables from the bundled script,
 * copies several whole tables, then copies the data of area 1 for its ten most recent generations.
 * Each copyTable call reads the source in a session that is rolled back and writes the destination
 * in one transaction per table, committed when every batch succeeds. Rows go over in multi-row
 * INSERT IGNORE statements of at most 100 rows, and read or write errors log and end the process.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.intellij.lang.annotations.Language;

public class DbCopier {

    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    /**
     * Set once in run and used by every copy; the source factory serves reads only, the
     * destination receives all inserts.
     */
    SessionFactory srcSessionFactory;
    SessionFactory dstSessionFactory;

    public static void main(String[] args) {
        new DbCopier().run();
    }

    private void run() {
        String src = System.getProperty("SRC");
        String dst = System.getProperty("DST");

        // Without both URLs the process prints usage and exits with status 1 before touching
        // either database.
        if (src == null || dst == null) {
            System.err.println("Usage:");
            System.err.println("  java -DSRC=source_db_url -DDST=destination_db_url -cp path_to/dbcopier-1.0.jar DbCopier");
            System.err.println("");
            System.err.println("Example:");
            System.err.println("  java -DSRC=jdbc:mariadb://server:3306/nw2old -DDST=jdbc:mariadb://server:3306/nw2new -cp path_to/dbcopier-1.0.jar DbCopier");
            System.exit(1);
        }

        // The source passes "none", so only the destination gets hbm2ddl.auto=update from DbAccess
        // and can have its schema adjusted when its factory is built.
        srcSessionFactory = DbAccess.makeSessionFactory(src, "none");
        dstSessionFactory = DbAccess.makeSessionFactory(dst, "update");

        // Create tables in destination
        DbAccess.createTablesInDst(dstSessionFactory);

        // Copy table nw2
        copyTable("nw2", "SELECT :columns FROM nw2");

        // Copy table areas
        copyTable("areas", "SELECT :columns FROM areas");

        // Copy table silences
        copyTable("silences", "SELECT :columns FROM silences");

        // Copy table event_log
        copyTable("event_log", "SELECT :columns FROM event_log");

        // Copy table user
        copyTable("user", "SELECT :columns FROM user");

        // Copy table api_access_tokens
        copyTable("api_access_tokens", "SELECT :columns FROM api_access_tokens");

        // Copy table key_value_store
        copyTable("key_value_store", "SELECT :columns FROM key_value_store");

        // Copy table areas_views, views, maps, msd, wap_data
        copyTable("areas_views", "SELECT :columns FROM areas_views");
        // ":columns" is a text placeholder, not a bind parameter: copyTable replaces it with the
        // table's qualified column list before the query runs.
        copyTable("views", "SELECT :columns FROM views");
        copyTable("maps", "SELECT :columns FROM maps");
        copyTable("msd", "SELECT :columns FROM msd");
        copyTable("wap_data", "SELECT :columns FROM wap_data");

        // Copy areas, devices and graph data
        int areaId = 1;
        log.info("#### Copying objects for area id=" + areaId);
        // The query returns the ten highest generation numbers in descending order, and sorting
        // copies them oldest first: for generations 1 to 15 it returns 15 down to 6, which become
        // 6 through 15.
        List<Integer> generations = getGenerations(areaId, 10);
        Collections.sort(generations);

        // Copy table area_generations
        copyTable("area_generations", "SELECT :columns FROM area_generations WHERE parent_id=" + areaId);

        // Copy table devices
        copyTable("devices", "SELECT :columns FROM devices WHERE parent_id=" + areaId);

        // Copy per-generation data for area
        for(int generation:generations){
            // Each query walks parent links up to area_generations and filters on both the
            // generation and the area id, so only rows of that one generation of area 1 are
            // selected; the cluster and graph tables reach area_generations through maps, matched
            // on the generation number.
            log.info("####    Generation=" + generation);
            // Copy table device_discovery_data
            copyTable("device_discovery_data", "SELECT :columns FROM device_discovery_data JOIN device_generations JOIN area_generations WHERE device_generations.deviceDiscoveryData_id=device_discovery_data.id AND device_generations.parent_id=area_generations.id AND area_generations.generation=" + generation + " AND area_generations.parent_id=" + areaId);

            // Copy table device_generations
            copyTable("device_generations", "SELECT :columns FROM device_generations JOIN area_generations WHERE device_generations.parent_id=area_generations.id AND area_generations.generation=" + generation + " AND area_generations.parent_id=" + areaId);

            // Copy table interfaces
            copyTable("interfaces", "SELECT :columns FROM interfaces JOIN device_generations JOIN area_generations WHERE interfaces.parent_id=device_generations.id AND device_generations.parent_id=area_generations.id AND area_generations.generation=" + generation + " AND area_generations.parent_id=" + areaId);

            // Copy table clusters
            copyTable("clusters", "SELECT :columns FROM clusters JOIN maps JOIN area_generations WHERE clusters.parent_id=maps.id AND maps.generation=area_generations.generation AND area_generations.generation=" + generation + " AND area_generations.parent_id=" + areaId);

            // Copy table clusters_devices
            copyTable("clusters_devices", "SELECT :columns FROM clusters_devices JOIN clusters JOIN maps JOIN area_generations WHERE clusters_devices.clusters_id=clusters.id AND clusters.parent_id=maps.id AND maps.generation=area_generations.generation AND area_generations.generation=" + generation + " AND area_generations.parent_id=" + areaId);

            // Copy table cluster_interfaces
            copyTable("cluster_interfaces", "SELECT :columns FROM cluster_interfaces JOIN clusters JOIN maps JOIN area_generations WHERE cluster_interfaces.parent_id=clusters.id AND clusters.parent_id=maps.id AND maps.generation=area_generations.generation AND area_generations.generation=" + generation + " AND area_generations.parent_id=" + areaId);

            // Copy table cluster_interfaces_interfaces
            copyTable("cluster_interfaces_interfaces", "SELECT :columns FROM cluster_interfaces_interfaces JOIN cluster_interfaces JOIN clusters JOIN maps JOIN area_generations WHERE cluster_interfaces_interfaces.cluster_interfaces_id=cluster_interfaces.id AND cluster_interfaces.parent_id=clusters.id AND clusters.parent_id=maps.id AND maps.generation=area_generations.generation AND area_generations.generation=" + generation + " AND area_generations.parent_id=" + areaId);

            // Copy table graph_links
            copyTable("graph_links", "SELECT :columns FROM graph_links JOIN maps JOIN area_generations WHERE graph_links.parent_id=maps.id AND maps.generation=area_generations.generation AND area_generations.generation=" + generation + " AND area_generations.parent_id=" + areaId);
        }

        // The explicit exit ends the process once every table has been copied.
        System.exit(0);
    }

    private List<Integer> getAreaIds() {
        List<Integer> result = new ArrayList<>();
        String sql = "SELECT id FROM areas";
        DbAccess.run(srcSessionFactory, (session)->{
            session.createNativeQuery(sql)
                    .stream()
                    .forEach((res)->{
                        result.add(columnAsNumber((Object[]) res, 0));
                    });
        });
        return result;
    }

    /**
     * The limit is concatenated into the SQL while the area id is bound as a parameter; values
     * pass through columnAsNumber, so one that does not parse becomes 0.
     */
    private List<Integer> getGenerations(int areaId, int limit) {
        String sql = "SELECT generation FROM area_generations WHERE parent_id=:area_id ORDER BY generation DESC LIMIT " + limit;
        List<Integer> result = new ArrayList<>();

        DbAccess.run(srcSessionFactory, (session)->{
            session.createNativeQuery(sql)
                    .setParameter("area_id", areaId)
                    .stream()
                    .forEach((res)->{
                        result.add(columnAsNumber((Object[]) res, 0));
                    });
        });

        return result;
    }

    /**
     * Nesting the destination transaction inside the source run keeps both sessions open for the
     * whole copy; the destination commits only if the inner copy returns true, and the source
     * session is rolled back when run finishes.
     */
    private void copyTable(String table, @Language("SQL") String sql) {
        DbAccess.run(srcSessionFactory, (session1)->{
            DbAccess.transaction(dstSessionFactory, (session2)->{
                return copyTable(session1, session2, table, sql);
            });
        });
    }

    private boolean copyTable(Session srcSession, Session dstSession, String table, String sql) {
        // Column names come from the source's INFORMATION_SCHEMA and are qualified with the table
        // name so the joined queries stay unambiguous; for table areas with columns id and name
        // the list is "areas.id,areas.name". The same list is used for the INSERT, so both
        // databases must share these column names.
        List<String> columns = DbAccess.getColumns(srcSession, table).stream().map((col) -> table + "." + col).collect(Collectors.toList());
        sql = sql.replace(":columns", String.join(",", columns));
        log.info("Execute '" + sql + "'");
        if (table.equalsIgnoreCase("wap_data")) {
            log.debug("");
        }

        // Atomic holders are used because the lambda below cannot reassign local variables.
        AtomicBoolean success = new AtomicBoolean(true);
        AtomicInteger count = new AtomicInteger(0);
        try {
            List<List<Object>> values = new ArrayList<>();
            srcSession.createNativeQuery(sql)
                    .stream()
                    .forEach((res) -> {
                        int c = count.incrementAndGet();
                        if (c % 1000 == 0) {
                            log.info(table + ":    read " + c + " rows");
                        }
                        Object[] ra = (Object[]) res;
                        values.add(Arrays.asList(ra));
                        // Rows are flushed in batches of 100: 250 rows give inserts of 100 and 100
                        // inside the stream, and the remaining 50 are written after it ends.
                        if (values.size() == 100) {
                            boolean written = writeToDst(dstSession, table, columns, values);
                            if (!written) { success.set(false); }
                            values.clear();
                        }
                    });
            if (!values.isEmpty()) {
                boolean written = writeToDst(dstSession, table, columns, values);
                if (!written) { success.set(false); }
            }

        } catch (Exception e) {
            log.error("", e);
            // A read or write error ends the whole process with status 1 rather than returning
            // false.
            System.exit(1);
            return false;
        }
        log.info(table + ":   count " + count.get() + " rows");
        return success.get();
    }

    /**
     * Builds one INSERT IGNORE with a named placeholder per value, param_<row>_<column>; two rows
     * of three values give
     * "(:param_0_0,:param_0_1,:param_0_2),(:param_1_0,:param_1_1,:param_1_2)". With IGNORE, rows
     * whose keys already exist in the destination are skipped instead of failing the batch.
     */
    private boolean writeToDst(Session dstSession, String table, List<String> columns, List<List<Object>> values) {
        try {
            List<String> vals = new ArrayList<>();
            int rowIdx = 0;
            for (List<Object> row : values) {
                if (!row.isEmpty()) {
                    List<String> parameters = new ArrayList<>();
                    for (int idx = 0; idx < row.size(); idx++) {
                        String param = ":param_" + rowIdx + "_" + idx;
                        parameters.add(param);
                    }
                    vals.add("(" + String.join(",", parameters) + ")");
                }
                // rowIdx advances even for empty rows, so the names built here line up with those
                // bound in the second loop.
                rowIdx++;
            }
            String sql = "INSERT IGNORE INTO " + table + " (" + String.join(",", columns) + ") VALUES " + String.join(",", vals);
            NativeQuery query = dstSession.createNativeQuery(sql);
            rowIdx = 0;
            for (List<Object> row : values) {
                if (!row.isEmpty()) {
                    for (int idx = 0; idx < row.size(); idx++) {
                        // Binding takes the placeholder name without its leading colon.
                        String param = "param_" + rowIdx + "_" + idx;
                        query.setParameter(param, row.get(idx));
                    }
                }
                rowIdx++;
            }
            query.executeUpdate();
        } catch (Exception e) {
            log.error("", e);
            System.exit(1);
            return false;
        }

        return true;
    }

    private boolean writeToDst(Session dstSession, String table, List<String> columns, Object[] values) {
        try {
            List<String> strvalues = new ArrayList<>(values.length);
            for(String column : columns) {
                strvalues.add(":" + column);
            }
            String sql = "INSERT IGNORE INTO " + table + " (" + String.join(",", columns) + ") VALUES (" + String.join(",", strvalues) + ")";
            NativeQuery query = dstSession.createNativeQuery(sql);

            int idx = 0;
            for(String column : columns) {
                query.setParameter(column, values[idx]);
                idx++;
            }

            query.executeUpdate();

        } catch (Exception e) {
            log.error("", e);
            return false;
        }

        return true;
    }

    /**
     * Parses the value's string form, so any numeric class works; a value that does not parse is
     * logged and 0 is returned.
     */
    private int columnAsNumber(Object[] res, int column) {
        try {
            return Integer.parseInt(res[column].toString());
        } catch (NumberFormatException e) {
            log.error("", e);
        }
        return 0;
    }

}
