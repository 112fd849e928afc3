/*
 * Tests the DbCopier program end to end against a live MariaDB server. Each test builds fresh
 * databases through plain JDBC and fills them from the server's seq_1_to_N sequence tables. It
 * then either runs DbCopier in a child JVM and compares table contents, or calls
 * DbAccess.transaction directly. Every database URL comes from newDatabase, and contents are
 * compared as sorted lists of first-column integers from firstColumn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.hibernate.SessionFactory;
import org.junit.Test;

/** Runs against the MariaDB that scripts/start-mariadb.sh starts. */
public class DbCopierTest {

    /**
     * Host and port, and below them the user and password, can be overridden with -Ddb.server,
     * -Ddb.user and -Ddb.password; CREDENTIALS is a URL query string appended after the database
     * path.
     */
    private static final String SERVER = System.getProperty("db.server", "127.0.0.1:3306");
    private static final String CREDENTIALS = "?user=" + System.getProperty("db.user", "dbcopier")
            + "&password=" + System.getProperty("db.password", "dbcopier");

    /**
     * Tables expected to be copied whole; the test compares each one between source and
     * destination.
     */
    private static final List<String> GLOBAL_TABLES = Arrays.asList("nw2", "areas", "silences", "event_log", "user",
            "api_access_tokens", "key_value_store", "areas_views", "views", "maps", "msd", "wap_data");
    /**
     * Tables whose rows are keyed by generation; after a copy only ids 3 to 12 should remain in
     * them.
     */
    private static final List<String> GENERATION_TABLES = Arrays.asList("device_discovery_data", "device_generations",
            "interfaces", "clusters", "clusters_devices", "cluster_interfaces", "cluster_interfaces_interfaces", "graph_links");

    @Test
    public void copiesGlobalTablesAndTheTenNewestGenerationsOfArea1() throws Exception {
        String src = newDatabase("dbcopier_test_src");
        String dst = newDatabase("dbcopier_test_dst");
        // This factory is used only to create the schema in the source database, and it is closed
        // before any data is loaded.
        SessionFactory srcFactory = DbAccess.makeSessionFactory(src, "none");
        DbAccess.createTablesInDst(srcFactory);
        srcFactory.close();
        // event_log holds more than one batch of 100 rows.
        for (String table : GLOBAL_TABLES) {
            // maps is skipped here because it is filled later from area_generations, which gives
            // it 14 rows.
            if (!table.equals("maps")) {
                // Each table gets the values 1 and 2, or 1 to 150 for event_log, from MariaDB's
                // sequence engine.
                execute(src, "INSERT INTO " + table + " SELECT seq FROM seq_1_to_" + (table.equals("event_log") ? 150 : 2));
            }
        }
        // Area 1 has generations 1 to 12, area 2 has 101 and 102; each generation's rows carry its number as id.
        execute(src, "INSERT INTO devices SELECT seq, seq FROM seq_1_to_2",
                "INSERT INTO area_generations SELECT seq, IF(seq > 100, 2, 1), seq FROM seq_1_to_102 WHERE seq <= 12 OR seq > 100",
                "INSERT INTO maps SELECT id, generation FROM area_generations",
                "INSERT INTO device_discovery_data SELECT id FROM area_generations",
                "INSERT INTO device_generations SELECT id, id, id FROM area_generations",
                "INSERT INTO interfaces SELECT id, id FROM area_generations",
                "INSERT INTO clusters SELECT id, id FROM area_generations",
                "INSERT INTO clusters_devices SELECT id, parent_id FROM area_generations",
                "INSERT INTO cluster_interfaces SELECT id, id FROM area_generations",
                "INSERT INTO cluster_interfaces_interfaces SELECT id, id FROM area_generations",
                "INSERT INTO graph_links SELECT id, id FROM area_generations");

        // The second run into the same DST keeps the rows already there.
        for (int run = 1; run <= 2; run++) {
            // These properties reach the child JVM as system properties; exit code 0 means the
            // copy succeeded.
            assertEquals(0, runCopier("copy-" + run, "-DSRC=" + src, "-DDST=" + dst));
            for (String table : GLOBAL_TABLES) {
                // The table name is the failure message, so a mismatch shows which global table
                // differs.
                assertEquals(table, firstColumn(src, table), firstColumn(dst, table));
            }
            // All twelve area 1 generations arrive, but neither 101 nor 102 from area 2.
            assertEquals(range(1, 12), firstColumn(dst, "area_generations"));
            assertEquals(Collections.singletonList(1), firstColumn(dst, "devices"));
            for (String table : GENERATION_TABLES) {
                // Only the ten newest generations keep their rows: 12 - 10 + 1 = 3, so ids 3 to
                // 12. Equal lists after run 2 mean nothing was duplicated or removed.
                assertEquals(table, range(3, 12), firstColumn(dst, table));
            }
        }
    }

    @Test
    public void printsUsageAndExits1WithoutSrcAndDst() throws Exception {
        // With no -DSRC or -DDST the child must exit with 1, and its stderr, read back from
        // target/usage.err, must begin with the usage text.
        assertEquals(1, runCopier("usage"));
        String err = new String(Files.readAllBytes(new File("target", "usage.err").toPath()), StandardCharsets.UTF_8);
        assertTrue(err, err.startsWith("Usage:"));
    }

    @Test
    public void transactionCommitsOnlyWhenTheFunctionReturnsTrue() throws Exception {
        String url = newDatabase("dbcopier_test_transaction");
        execute(url, "CREATE TABLE t (id INT PRIMARY KEY)");
        SessionFactory factory = DbAccess.makeSessionFactory(url, "none");
        assertTrue(DbAccess.transaction(factory, (session) -> {
            session.createNativeQuery("INSERT INTO t VALUES (1)").executeUpdate();
            return true;
        }));
        // Returning false rolls back row 2 and makes transaction return false.
        assertFalse(DbAccess.transaction(factory, (session) -> {
            session.createNativeQuery("INSERT INTO t VALUES (2)").executeUpdate();
            return false;
        }));
        // The thrown exception does not reach the test: transaction returns false and row 3 is
        // rolled back.
        assertFalse(DbAccess.transaction(factory, (session) -> {
            session.createNativeQuery("INSERT INTO t VALUES (3)").executeUpdate();
            throw new IllegalStateException("the function fails");
        }));
        factory.close();
        // A fresh JDBC connection sees only committed rows, so just row 1.
        assertEquals(Collections.singletonList(1), firstColumn(url, "t"));
    }

    /** Drops and creates the database, and returns its JDBC URL. */
    private static String newDatabase(String name) throws Exception {
        // The server URL carries no database name, so the database itself can be dropped and
        // recreated; dropping first means each run starts empty.
        execute("jdbc:mariadb://" + SERVER + "/" + CREDENTIALS, "DROP DATABASE IF EXISTS " + name, "CREATE DATABASE " + name);
        return "jdbc:mariadb://" + SERVER + "/" + name + CREDENTIALS;
    }

    private static void execute(String url, String... sqls) throws Exception {
        // One connection runs the statements in order; the first failing statement throws, and the
        // statements after it are skipped.
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    private static List<Integer> firstColumn(String url, String table) throws Exception {
        List<Integer> result = new ArrayList<>();
        // ORDER BY 1 makes the list independent of insertion and storage order; only the first
        // column is read, as an int, and an empty table yields an empty list.
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT * FROM " + table + " ORDER BY 1")) {
            while (rows.next()) {
                result.add(rows.getInt(1));
            }
        }
        return result;
    }

    private static List<Integer> range(int first, int last) {
        // Both ends are inclusive, so range(3, 12) has ten elements.
        return IntStream.rangeClosed(first, last).boxed().collect(Collectors.toList());
    }

    /** Runs DbCopier in a child JVM as the README runs it; its output goes to target/NAME.out and NAME.err. */
    private static int runCopier(String name, String... properties) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // Properties come before -cp and the class name, so the java launcher reads them as system
        // properties rather than program arguments.
        command.addAll(Arrays.asList(properties));
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "DbCopier"));
        // Both output files go in target, which must already exist; waitFor blocks until the child
        // ends and returns its exit code.
        return new ProcessBuilder(command).redirectOutput(new File("target", name + ".out"))
                .redirectError(new File("target", name + ".err")).start().waitFor();
    }
}
