/*
 * Stand-in for the Firestore client: holds the documents in memory by path and runs all work as
 * jobs on one serial queue (each job runs at once, under the client's lock, in the calling thread).
 * Task and snapshot listeners are reached only through the main looper.
 */
package com.google.firebase.firestore.obfuscated;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.common.base.Function;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestoreException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Callable;

public final class Client {
  public static final int SET = 0;
  public static final int UPDATE = 1;
  public static final int DELETE = 2;

  private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
  private final List<Listener> listeners = new ArrayList<>();
  private Handler main;
  private boolean timestampsInSnapshots;

  private Client() {
  }

  public static Client start(Context context, boolean timestampsInSnapshots) {
    Client client = new Client();
    client.run(StartJob.create(client, new TaskCompletionSource(), context, timestampsInSnapshots));
    return client;
  }

  // The document's data, or null when it does not exist.
  public Object read(String path) {
    return call(ReadCall.create(this, new DocumentKey(path)));
  }

  // Paths and data of the documents found, alternating.
  @SuppressWarnings("unchecked")
  public Object query(String path, List<Object> where, String order, boolean descending, long limit) {
    return call(QueryCall.create(this, new CollectionQuery(path, (List<Object>) copy(where, true), order, descending, limit)));
  }

  public Task<Void> write(int kind, String path, Map<String, Object> data) {
    TaskCompletionSource<Void> source = new TaskCompletionSource<>();
    run(CommitJob.create(this, Collections.singletonList(new Write(kind, path, data)), source));
    return source.getTask();
  }

  // The callback hears the current state, then each change; the Runnable returned stops it.
  public Runnable listen(String path, Function<Object, Void> callback) {
    return listen(new Listener(new DocumentKey(path), null, callback));
  }

  @SuppressWarnings("unchecked")
  public Runnable listen(String path, List<Object> where, String order, boolean descending, long limit, Function<Object, Void> callback) {
    return listen(new Listener(null, new CollectionQuery(path, (List<Object>) copy(where, true), order, descending, limit), callback));
  }

  private Runnable listen(final Listener listener) {
    run(ListenJob.create(this, listener));
    return () -> run(UnlistenJob.create(this, listener));
  }

  private synchronized void run(Runnable job) {
    job.run();
  }

  private synchronized Object call(Callable job) {
    try {
      return job.call();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  // Applies one write.
  static void apply(Client m, Write write) {
    Map<String, Object> old = m.documents.get(write.path);
    if (write.kind == DELETE) {
      m.documents.remove(write.path);
      return;
    }
    if (write.kind == UPDATE && old == null) {
      return;
    }
    Map<String, Object> data = write.kind == UPDATE ? new LinkedHashMap<>(old) : new LinkedHashMap<>();
    for (Map.Entry<String, Object> e : write.data.entrySet()) {
      if (e.getValue() instanceof FieldValue) {
        data.remove(e.getKey());
      } else {
        data.put(e.getKey(), m.copy(e.getValue(), true));
      }
    }
    m.documents.put(write.path, data);
  }

  static void setUp(Client m, TaskCompletionSource source, Context context, boolean timestampsInSnapshots) {
    m.main = new Handler(context.getMainLooper());
    m.timestampsInSnapshots = timestampsInSnapshots;
    source.setResult(null);
  }

  // Sends each listener its state when it has not heard it yet.
  static void notifyListeners(Client m) {
    for (final Listener listener : m.listeners) {
      Object now = listener.document != null ? m.documents.get(listener.document.path) : m.select(listener.query);
      if (!listener.heard || !Objects.equals(now, listener.last)) {
        listener.heard = true;
        listener.last = now;
        final Object value = m.copy(now, false);
        m.main.post(() -> {
          if (listener.active) {
            listener.callback.apply(value);
          }
        });
      }
    }
  }

  // Stops every listener.
  static void stopListeners(Client m) {
    for (Listener listener : m.listeners) {
      listener.active = false;
    }
    m.listeners.clear();
  }

  static void addListener(Client m, Listener listener) {
    listener.active = true;
    m.listeners.add(listener);
    notifyListeners(m);
  }

  static void removeListener(Client m, Listener listener) {
    listener.active = false;
    m.listeners.remove(listener);
  }

  static Object readDocument(Client m, DocumentKey document) {
    return m.copy(m.documents.get(document.path), false);
  }

  static Object runQuery(Client m, CollectionQuery query) {
    return m.copy(m.select(query), false);
  }

  // All writes or none: an update of a missing document fails the batch.
  static void commit(Client m, List writes, TaskCompletionSource source) {
    for (Object w : writes) {
      Write write = (Write) w;
      if (write.kind == UPDATE && !m.documents.containsKey(write.path)) {
        source.setException(new FirebaseFirestoreException("NOT_FOUND: No document to update: " + write.path));
        return;
      }
    }
    for (Object w : writes) {
      apply(m, (Write) w);
    }
    notifyListeners(m);
    source.setResult(null);
  }

  // Runs the function over the client, trying up to the given number of times while it throws.
  static Object runWithRetries(Client m, Function function, int attempts) {
    for (int i = 1; ; i++) {
      try {
        return function.apply(m);
      } catch (RuntimeException e) {
        if (i >= attempts) {
          throw e;
        }
      }
    }
  }

  private List<Object> select(final CollectionQuery q) {
    List<Map.Entry<String, Map<String, Object>>> found = new ArrayList<>();
    for (Map.Entry<String, Map<String, Object>> e : documents.subMap(q.path + "/", q.path + "0").entrySet()) {
      Map<String, Object> data = e.getValue();
      boolean match = e.getKey().indexOf('/', q.path.length() + 1) < 0 && (q.order == null || data.containsKey(q.order));
      for (int i = 0; match && i < q.where.size(); i += 2) {
        match = data.containsKey((String) q.where.get(i)) && same(data.get((String) q.where.get(i)), q.where.get(i + 1));
      }
      if (match) {
        found.add(e);
      }
    }
    if (q.order != null) {
      Collections.sort(found, (a, b) -> compare(a.getValue().get(q.order), b.getValue().get(q.order)));
      if (q.descending) {
        Collections.reverse(found);
      }
    }
    List<Object> result = new ArrayList<>();
    for (Map.Entry<String, Map<String, Object>> e : found) {
      if (q.limit > 0 && result.size() >= 2 * q.limit) {
        break;
      }
      result.add(e.getKey());
      result.add(e.getValue());
    }
    return result;
  }

  private static boolean same(Object a, Object b) {
    return a instanceof Number && b instanceof Number ? compare(a, b) == 0 : Objects.equals(a, b);
  }

  // Values of different types order as null, booleans, numbers, timestamps, strings, the rest.
  @SuppressWarnings("unchecked")
  private static int compare(Object a, Object b) {
    int r = Integer.compare(rank(a), rank(b));
    if (r != 0 || a == null) {
      return r;
    }
    if (a instanceof Number) {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    return a instanceof Comparable ? ((Comparable<Object>) a).compareTo(b) : 0;
  }

  private static int rank(Object v) {
    return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof Timestamp ? 3 : v instanceof String ? 4 : 5;
  }

  // A deep copy. Going in, numbers become Long or Double and a Date a Timestamp; going out, a
  // Timestamp is a Date unless the client was started with timestamps in snapshots.
  private Object copy(Object v, boolean in) {
    if (v instanceof Map) {
      Map<String, Object> map = new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        map.put(String.valueOf(e.getKey()), copy(e.getValue(), in));
      }
      v = map;
    } else if (v instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object o : (List<?>) v) {
        list.add(copy(o, in));
      }
      v = list;
    } else if (!in) {
      v = v instanceof Timestamp && !timestampsInSnapshots ? ((Timestamp) v).toDate() : v;
    } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
      v = ((Number) v).longValue();
    } else if (v instanceof Float) {
      v = ((Float) v).doubleValue();
    } else if (v instanceof Date) {
      v = new Timestamp((Date) v);
    }
    return v;
  }
}
