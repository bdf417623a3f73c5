// Host stand-in: the plugin's persistence over the served ORM's EntityManager, on HSQLDB in memory,
// with the ORM's Atlassian name converters and the short table prefix "AO_".
package examplehost;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import net.java.ao.DBParam;
import net.java.ao.DefaultSchemaConfiguration;
import net.java.ao.DisposableDataSource;
import net.java.ao.EntityManager;
import net.java.ao.EntityManagerConfiguration;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.SchemaConfiguration;
import net.java.ao.atlassian.AtlassianFieldNameConverter;
import net.java.ao.atlassian.AtlassianIndexNameConverter;
import net.java.ao.atlassian.AtlassianSequenceNameConverter;
import net.java.ao.atlassian.AtlassianTableNameConverter;
import net.java.ao.atlassian.AtlassianTriggerNameConverter;
import net.java.ao.atlassian.AtlassianUniqueNameConverter;
import net.java.ao.db.HSQLDatabaseProvider;
import net.java.ao.schema.FieldNameConverter;
import net.java.ao.schema.IndexNameConverter;
import net.java.ao.schema.NameConverters;
import net.java.ao.schema.SequenceNameConverter;
import net.java.ao.schema.TableNameConverter;
import net.java.ao.schema.TriggerNameConverter;
import net.java.ao.schema.UniqueNameConverter;
import net.java.ao.schema.info.EntityInfoResolverFactory;
import net.java.ao.schema.info.SimpleEntityInfoResolverFactory;
import org.hsqldb.jdbc.JDBCDataSource;

@SuppressWarnings({"unchecked", "rawtypes"})
public class HostActiveObjects implements ActiveObjects {
    private final EntityManager entityManager;

    public HostActiveObjects(String databaseName) {
        JDBCDataSource dataSource = new JDBCDataSource();
        dataSource.setUrl("jdbc:hsqldb:mem:" + databaseName);
        dataSource.setUser("SA");
        dataSource.setPassword("");
        DisposableDataSource disposable = (DisposableDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DisposableDataSource.class}, (proxy, method, args) -> {
                    if (method.getName().equals("dispose")) {
                        return null;
                    }
                    try {
                        return method.invoke(dataSource, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
        NameConverters converters = new NameConverters() {
            private final TableNameConverter tables = new AtlassianTableNameConverter(name -> "AO_" + name);
            private final FieldNameConverter fields = new AtlassianFieldNameConverter();
            public TableNameConverter getTableNameConverter() { return tables; }
            public FieldNameConverter getFieldNameConverter() { return fields; }
            public SequenceNameConverter getSequenceNameConverter() { return new AtlassianSequenceNameConverter(); }
            public TriggerNameConverter getTriggerNameConverter() { return new AtlassianTriggerNameConverter(); }
            public IndexNameConverter getIndexNameConverter() { return new AtlassianIndexNameConverter(); }
            public UniqueNameConverter getUniqueNameConverter() { return new AtlassianUniqueNameConverter(); }
        };
        entityManager = new EntityManager(new HSQLDatabaseProvider(disposable), new EntityManagerConfiguration() {
            public boolean useWeakCache() { return false; }
            public NameConverters getNameConverters() { return converters; }
            public SchemaConfiguration getSchemaConfiguration() { return new DefaultSchemaConfiguration(); }
            public EntityInfoResolverFactory getEntityInfoResolverFactory() { return new SimpleEntityInfoResolverFactory(); }
        });
    }

    private interface Sql<T> {
        T run() throws SQLException;
    }

    private static <T> T sql(Sql<T> work) {
        try {
            return work.run();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T extends RawEntity<?>> T create(Class<T> type, DBParam... params) { return sql(() -> (T) entityManager.create((Class) type, params)); }

    public <T extends RawEntity<?>> T get(Class<T> type, Object key) { return sql(() -> (T) entityManager.get((Class) type, key)); }

    public <T extends RawEntity<?>> T[] find(Class<T> type) { return sql(() -> (T[]) entityManager.find((Class) type)); }

    public <T extends RawEntity<?>> T[] find(Class<T> type, Query query) { return sql(() -> (T[]) entityManager.find((Class) type, query)); }

    public int count(Class<? extends RawEntity<?>> type, Query query) { return sql(() -> entityManager.count((Class) type, query)); }

    public void delete(RawEntity<?>... entities) { sql(() -> { entityManager.delete(entities); return null; }); }

    public void migrate(Class<? extends RawEntity<?>>... entities) { sql(() -> { entityManager.migrate(entities); return null; }); }

    // The callback runs with no transaction around it, so writes made before an exception stay in
    // the database, where ActiveObjects runs the callback in one transaction and rolls it back on
    // failure.
    public <T> T executeInTransaction(TransactionCallback<T> callback) { return callback.doInTransaction(); }
}
