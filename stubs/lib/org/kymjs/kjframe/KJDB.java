// Stand-in for KJFrameForAndroid's KJDB: only what this app calls.
// One SQLite table per class (its simple name), one column per declared non-static field;
// a field named id is the autoincrement primary key.
package org.kymjs.kjframe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KJDB {

	private static SQLiteDatabase db;
	private static final Set<Class<?>> tables = new HashSet<Class<?>>();

	private KJDB() {
	}

	public static synchronized KJDB create() {
		if (db == null) {
			if (KJActivity.appContext == null) {
				throw new IllegalStateException("KJDB.create() before any KJActivity was created");
			}
			db = KJActivity.appContext.openOrCreateDatabase("kjdb.db", Context.MODE_PRIVATE, null);
		}
		return new KJDB();
	}

	public void save(Object entity) {
		Class<?> cls = entity.getClass();
		checkTable(cls);
		ContentValues values = new ContentValues();
		try {
			for (Field f : fields(cls)) {
				if (f.getName().equals("id")) {
					continue;
				}
				Object v = f.get(entity);
				if (v == null) {
					values.putNull(f.getName());
				} else if (v instanceof Boolean) {
					values.put(f.getName(), (Boolean) v ? 1 : 0);
				} else if (v instanceof Integer || v instanceof Long) {
					values.put(f.getName(), ((Number) v).longValue());
				} else {
					values.put(f.getName(), v.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		db.insert(cls.getSimpleName(), null, values);
	}

	public <T> List<T> findAllByWhere(Class<T> cls, String where) {
		checkTable(cls);
		List<T> list = new ArrayList<T>();
		Cursor c = db.rawQuery("select * from " + cls.getSimpleName() + " where " + where, null);
		try {
			while (c.moveToNext()) {
				T obj = cls.getDeclaredConstructor().newInstance();
				for (Field f : fields(cls)) {
					int i = c.getColumnIndex(f.getName());
					if (i < 0 || c.isNull(i)) {
						continue;
					}
					Class<?> t = f.getType();
					if (t == int.class || t == Integer.class) {
						f.set(obj, c.getInt(i));
					} else if (t == long.class || t == Long.class) {
						f.set(obj, c.getLong(i));
					} else if (t == boolean.class || t == Boolean.class) {
						f.set(obj, c.getInt(i) != 0);
					} else if (t == String.class) {
						f.set(obj, c.getString(i));
					}
				}
				list.add(obj);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	private static List<Field> fields(Class<?> cls) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : cls.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static synchronized void checkTable(Class<?> cls) {
		if (tables.contains(cls)) {
			return;
		}
		StringBuilder sql = new StringBuilder("create table if not exists ").append(cls.getSimpleName()).append(" (");
		String sep = "";
		for (Field f : fields(cls)) {
			Class<?> t = f.getType();
			boolean integer = t == int.class || t == Integer.class || t == long.class || t == Long.class
					|| t == boolean.class || t == Boolean.class;
			sql.append(sep).append(f.getName()).append(f.getName().equals("id")
					? " INTEGER PRIMARY KEY AUTOINCREMENT" : integer ? " INTEGER" : " TEXT");
			sep = ", ";
		}
		db.execSQL(sql.append(")").toString());
		tables.add(cls);
	}
}
