/*
 * Wraps Hibernate session handling for the copier: it builds session factories for HSQLDB or
 * MySQL-style URLs, runs callbacks inside a session with an open transaction, and runs a bundled
 * SQL script that creates the destination tables. Both internalRun and transaction open a fresh
 * session for each attempt and retry the whole callback when a lock cannot be acquired. In finally
 * they roll back any transaction still active and close the session. Other failures are logged and
 * turned into null or false instead of being thrown.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.persistence.PersistenceException;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.query.NativeQuery;
import org.jetbrains.annotations.Nullable;

public class DbAccess {

    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    /**
     * Returns the callback's value, or null when it fails with anything but a lock conflict;
     * nothing here commits, so writes made through this call do not persist.
     */
    @Nullable
    public static <T> T run(final SessionFactory sessionFactory, final Function<Session, T> func) {
        return internalRun(sessionFactory, func);
    }

    /**
     * Block lambdas that return nothing resolve to this overload; the callback is adapted to a
     * Function yielding null so both overloads share the retry and cleanup logic.
     */
    static void run(final SessionFactory sessionFactory, final Consumer<Session> func) {
        internalRun(sessionFactory, (session)->{
            func.accept(session);
            return null;
        });
    }

    @Nullable
    private static <T> T internalRun(final SessionFactory sessionFactory, final Function<Session, T> func) {
        while (true) {
            Session session = sessionFactory.openSession();
            Transaction tx = null;
            try {
                tx = session.beginTransaction();
                return func.apply(session);
            } catch (LockAcquisitionException e) {
                // Nothing is returned in the lock case, so after finally closes the session the
                // loop opens a new one and calls func again from the start; func must tolerate
                // being run more than once.
                log.warn(e.getCause().toString());
                log.warn("Restarting transaction");
            } catch (JDBCException e) {
                log.error("JDBCException: ", e);
                log.error("SQL: " + e.getSQL());
                Throwable cause = e.getCause();
                if (cause != null) { log.error(cause); }
                return null;
            } catch (HibernateException e) {
                log.error("HibernateException: ", e);
                return null;
            } catch (Exception e) {
                log.error("Unknown exception: ", e);
                return null;
            } finally {
                // The transaction is still active after a normal return too, so this rollback
                // discards func's changes on every path.
                if (tx != null && tx.isActive()) {
                    tx.rollback();
                }
                session.close();
            }
        }
    }

    /**
     * Returns func's result: true commits, false leaves the transaction to the rollback in
     * finally; any exception other than a lock conflict yields false.
     */
    static boolean transaction(final SessionFactory sessionFactory, final Function<Session, Boolean> func) {
        while (true) {
            Session session = sessionFactory.openSession();
            Transaction tx = null;
            try {
                tx = session.beginTransaction();
                boolean result = func.apply(session);
                if (result) {
                    tx.commit();
                }
                return result;
            } catch (PersistenceException e) {
                Throwable cause = e.getCause();
                // Only the direct cause is checked, so a lock exception nested deeper counts as a
                // plain failure and is not retried.
                if (cause != null && cause instanceof LockAcquisitionException) {
                    log.warn(e.getCause().toString());
                    log.warn("Restarting transaction");
                } else {
                    log.error("", e);
                    return false;
                }
            } catch (Exception e) {
                log.error("Unknown exception: ", e);
                Throwable cause = e.getCause();
                if (cause != null) { log.error("Cause: ", cause); }
                return false;
            } finally {
                if (tx != null && tx.isActive()) {
                    tx.rollback();
                }
                session.close();
            }
        }
    }

    /**
     * Loads base settings from the hibernate-dbcopier.cfg.xml resource and overrides them by URL
     * substring: "hsqldb" selects the HSQLDB driver and dialect, "mysql" the MariaDB driver with
     * the MySQL InnoDB dialect, and other URLs keep the file's settings.
     */
    static SessionFactory makeSessionFactory(String connectionUrl, String hbm2ddl) {
        Configuration configuration = new Configuration();
        configuration.configure("hibernate-dbcopier.cfg.xml");

        if (connectionUrl.contains("hsqldb")) {
            configuration.setProperty("hibernate.connection.driver_class", "org.hsqldb.jdbc.JDBCDriver");
            configuration.setProperty("hibernate.dialect", "org.hibernate.dialect.HSQLDialect");
        }
        if (connectionUrl.contains("mysql")) {
            configuration.setProperty("hibernate.connection.driver_class", "org.mariadb.jdbc.Driver");
            configuration.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5InnoDBDialect");
        }
        configuration.setProperty("hibernate.connection.url", connectionUrl);
        // Only "update" is applied; any other value, such as "none", leaves whatever hbm2ddl.auto
        // the configuration file sets.
        if (hbm2ddl.equalsIgnoreCase("update")) {
            configuration.setProperty("hibernate.hbm2ddl.auto", hbm2ddl);
        }
        configuration.setProperty("hibernate.cache.use_query_cache", "false");

        System.out.println("creating session factory for " + connectionUrl);
        System.out.println("hibernate.hbm2ddl.auto=" + configuration.getProperty("hibernate.hbm2ddl.auto"));
        SessionFactory factory = configuration.buildSessionFactory();
        // These one-off statements run right after the factory is built, each in its own committed
        // transaction; a failure is logged and the factory is still returned.
        if (connectionUrl.contains("hsqldb")) {
            try (Session session = factory.openSession()) {
                Transaction tx = session.beginTransaction();
                session.createNativeQuery("SET IGNORECASE FALSE").executeUpdate();
                tx.commit();
            } catch (Exception e) {
                log.error("", e);
            }
        }
        if (connectionUrl.contains("mysql")) {
            try (Session session = factory.openSession()) {
                Transaction tx = session.beginTransaction();
                session.createNativeQuery("ALTER DATABASE DEFAULT CHARACTER SET utf8 DEFAULT COLLATE utf8_general_ci").executeUpdate();
                tx.commit();
            } catch (Exception e) {
                log.error("", e);
            }
        }
        return factory;
    }

    /**
     * Lines starting with "--" are skipped and the rest are buffered until one ends with ";", then
     * joined with no separator: "CREATE TABLE foo (" and "id INT);" become "CREATE TABLE foo (id
     * INT);", logged as "foo", the third word of the first line.
     */
    static void createTablesInDst(SessionFactory sessionFactory) {
        String script = readFromResource("db/create-db-2.0.4.sql");
        List<String> command = new ArrayList<>();
        for(String line : script.split("\n")) {
            if (!line.startsWith("--")) {
                command.add(line);
                if (line.endsWith(";")) {
                    String fullCommand = String.join("", command);
                    if (fullCommand.startsWith("CREATE TABLE")) {
                        log.info("Creating table " + command.get(0).split(" ")[2]);
                    }
                    // Each statement gets its own transaction, so a failing one is logged there
                    // and the script continues with the next.
                    transaction(sessionFactory, (session)->{
                        NativeQuery query = session.createNativeQuery(fullCommand);
                        query.executeUpdate();
                        return true;
                    });
                    command.clear();
                }
            }
        }

    }

    /**
     * An IOException ends the process with status 1, so callers never receive the null.
     */
    private static String readFromResource(String resource) {
        try (InputStream strm = DbAccess.class.getClassLoader().getResourceAsStream(resource)) {
            return IOUtils.toString(strm);
        } catch (IOException e) {
            log.error("", e);
            System.exit(1);
            return null;
        }
    }


    static List<String> getColumns(SessionFactory sessionFactory, String table) {
        return run(sessionFactory, (session)->{
            return getColumns(session, table);
        });
    }

    static List<String> getColumns(Session session, String table) {
        // database() limits the lookup to the schema the session is connected to; with no ORDER
        // BY, names come in whatever order INFORMATION_SCHEMA returns.
        String sql = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA=database() AND TABLE_NAME=:table";
        List<String> result = new ArrayList<>();
        session.createNativeQuery(sql)
                .setParameter("table", table)
                .stream()
                .forEach((res)->{
                    Object[] ra = (Object[]) res;
                    result.add(ra[0].toString());
                });
        return result;
    }


}
