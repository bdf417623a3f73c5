// Stand-in for the persistence API: the plugin's entities in the host's database.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;
import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

// The entity type parameters are wildcards so that Scala infers them from the class argument.
public interface ActiveObjects {
    <T extends RawEntity<?>> T create(Class<T> type, DBParam... params);
    <T extends RawEntity<?>> T get(Class<T> type, Object key);
    <T extends RawEntity<?>> T[] find(Class<T> type);
    <T extends RawEntity<?>> T[] find(Class<T> type, Query query);
    int count(Class<? extends RawEntity<?>> type, Query query);
    void delete(RawEntity<?>... entities);
    void migrate(Class<? extends RawEntity<?>>... entities);
    <T> T executeInTransaction(TransactionCallback<T> callback);
}
