// Stand-in for Realm: io.realm:realm-android-library is served, but its native library is built for Android and cannot load on a JVM; this small store keeps the objects in a JSON file in the app's files folder.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.realm.annotations.PrimaryKey;

public class Realm {
    private static Realm defaultInstance;
    private final File file;
    private final Gson gson = new Gson();
    // Stored objects by class name, each list in insertion order.
    private final Map<String, List<RealmObject>> store = new LinkedHashMap<>();
    final List<Runnable> listeners = new ArrayList<>();

    private Realm(File file) {
        this.file = file;
    }

    public static synchronized void init(Context context) {
        defaultInstance = new Realm(new File(context.getFilesDir(), "default.realm.json"));
        defaultInstance.load();
    }

    /**
     * Every thread gets this same single instance, unlike Realm, which gives each thread its own
     * reference-counted instance.
     */
    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return defaultInstance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Nothing to release: every commit has already written the file. */
    public void close() {
    }

    /** Changes apply to the stored objects at once; commitTransaction writes them to the file. */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        JsonObject root = new JsonObject();
        for (Map.Entry<String, List<RealmObject>> entry : store.entrySet()) {
            JsonArray array = new JsonArray();
            for (RealmObject object : entry.getValue()) {
                array.add(gson.toJsonTree(object));
            }
            root.add(entry.getKey(), array);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            gson.toJson(root, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        for (Runnable listener : new ArrayList<>(listeners)) {
            listener.run();
        }
    }

    /** Creates and stores an object whose @PrimaryKey field is set from primaryKeyValue. */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        try {
            Field key = primaryKey(clazz);
            String text = String.valueOf(primaryKeyValue);
            Class<?> type = key.getType();
            // Only int and String primary-key fields get a value of their own type here; Realm
            // also accepts long and other key types.
            Object value = type == int.class ? Integer.valueOf(text) : text;
            for (RealmObject object : objects(clazz)) {
                if (value.equals(key.get(object))) {
                    throw new IllegalArgumentException("Primary key value already exists: " + text);
                }
            }
            E object = clazz.getConstructor().newInstance();
            key.set(object, value);
            object.realm = this;
            // The object is stored whether or not a transaction is open, unlike Realm, which
            // throws IllegalStateException when createObject runs outside a transaction.
            objects(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The live list of stored objects of a class. */
    List<RealmObject> objects(Class<?> clazz) {
        List<RealmObject> list = store.get(clazz.getName());
        if (list == null) {
            list = new ArrayList<>();
            store.put(clazz.getName(), list);
        }
        return list;
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new IllegalArgumentException(clazz.getName() + " has no @PrimaryKey field");
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                Class<?> clazz = Class.forName(entry.getKey());
                for (JsonElement element : entry.getValue().getAsJsonArray()) {
                    RealmObject object = (RealmObject) gson.fromJson(element, clazz);
                    object.realm = this;
                    objects(clazz).add(object);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
