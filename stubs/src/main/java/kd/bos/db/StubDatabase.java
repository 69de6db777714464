// Stand-in for the platform's database: embedded H2 (setting pfcs.db.url), tables from entity-schema/*.json, records from JSON files.
package kd.bos.db;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.jar.JarEntry;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.EntityStore;

/**
 * Schema file (one per entity): {"name": "pfcs_x", "table": "t_pfcs_x", "pkType": "long"|"text",
 * "fields": {"number": "text", "qty": {"type": "decimal", "default": 1}, "materiel": {"type": "basedata", "entity": "bd_material"}},
 * "entries": {"entryentity": {"table": "t_pfcs_xentry", "fields": {...}, "entries": {...}}}}.
 * Field types: text, int, long, decimal, date, boolean, basedata. Columns are "f" + field ("f" + field + "id" for
 * base data) unless "column" says otherwise; the header key is fid, an entry's key fentryid with its parent in fid,
 * a sub-entry's key fdetailid with its parent in fentryid; entries keep their order in fseq.
 * Record file: {"pfcs_x": [{"id": 1, "number": "A", "materiel": 100, "entryentity": [{...}]}]}; base data by id,
 * dates as "yyyy-MM-dd[ HH:mm:ss]".
 */
public final class StubDatabase {

    private static final String[] PK_COLUMNS = {"fid", "fentryid", "fdetailid"};
    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();
    private static final List<DynamicObjectType> TABLES = new ArrayList<>();
    private static volatile boolean booted;

    private StubDatabase() {
    }

    /** Reads every schema file, creates the tables and loads the configuration records, once. */
    public static synchronized void boot() {
        if (booted) {
            return;
        }
        booted = true;
        for (String resource : listResources("entity-schema")) {
            EntityMetadataCache.register(parseSchema(JSON.parseObject(readResource(resource))));
        }
        for (DynamicObjectType table : TABLES) {
            createTable(table);
        }
        loadConfiguration();
    }

    /** Clears every record and loads the configuration records again. */
    public static synchronized void reset() {
        boot();
        for (DynamicObjectType table : TABLES) {
            execute("delete from " + table.getTableName());
        }
        loadConfiguration();
    }

    private static void loadConfiguration() {
        for (String resource : listResources("entity-records")) {
            loadRecords(resource);
        }
    }

    /** Loads a JSON record file (a file path, else a classpath resource) and saves its records. */
    public static void loadRecords(String pathOrResource) {
        boot();
        File file = new File(pathOrResource);
        String text;
        try {
            text = file.isFile() ? Files.readString(file.toPath()) : readResource(pathOrResource);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        loadRecords(JSON.parseObject(text));
    }

    /** Saves the records of a parsed record file. */
    public static void loadRecords(JSONObject json) {
        boot();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(e.getKey());
            JSONArray list = (JSONArray) e.getValue();
            DynamicObject[] objs = new DynamicObject[list.size()];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = toObject(type, list.getJSONObject(i));
            }
            EntityStore.save(objs);
        }
    }

    private static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (type.getProperty(e.getKey()) instanceof ICollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                DynamicObjectType itemType = ((ICollectionProperty) type.getProperty(e.getKey())).getItemType();
                JSONArray list = (JSONArray) e.getValue();
                for (int i = 0; i < list.size(); i++) {
                    rows.add(toObject(itemType, list.getJSONObject(i)));
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
        return obj;
    }

    private static MainEntityType parseSchema(JSONObject json) {
        MainEntityType type = new MainEntityType(json.getString("name"));
        fillType(type, json, 0);
        return type;
    }

    private static void fillType(DynamicObjectType type, JSONObject json, int level) {
        type.setTableName(json.getString("table"));
        type.setParentColumn(level == 0 ? null : PK_COLUMNS[level - 1]);
        Class<?> pkType = "text".equals(json.getString("pkType")) ? String.class : Long.class;
        type.addProperty(new DynamicSimpleProperty("id", PK_COLUMNS[level], pkType, pkType == Long.class ? 0L : ""));
        if (level > 0) {
            type.addProperty(new DynamicSimpleProperty("seq", "fseq", Integer.class, 0));
        }
        JSONObject fields = json.getJSONObject("fields");
        for (String name : fields == null ? new TreeSet<String>() : fields.keySet()) {
            Object def = fields.get(name);
            JSONObject field = def instanceof JSONObject ? (JSONObject) def : JSONObject.of("type", def);
            String kind = field.getString("type");
            String column = field.getString("column");
            if ("basedata".equals(kind)) {
                String refEntity = field.getString("entity");
                Class<?> idType = "text".equals(field.getString("idType")) ? String.class : Long.class;
                DynamicSimpleProperty idProp = new DynamicSimpleProperty(name + "_id",
                        column == null ? "f" + name + "id" : column, idType, idType == Long.class ? 0L : "");
                type.addProperty(new DynamicComplexProperty(name, refEntity, idProp));
                type.addProperty(idProp);
            } else {
                Class<?> javaType = javaType(kind);
                Object dflt = field.containsKey("default") ? field.get("default") : defaultValue(javaType);
                type.addProperty(new DynamicSimpleProperty(name, column == null ? "f" + name : column, javaType, dflt));
            }
        }
        TABLES.add(type);
        JSONObject entries = json.getJSONObject("entries");
        for (String name : entries == null ? new TreeSet<String>() : entries.keySet()) {
            DynamicObjectType itemType = new DynamicObjectType(name);
            fillType(itemType, entries.getJSONObject(name), level + 1);
            type.addProperty(new EntryProp(name, itemType));
        }
    }

    private static Class<?> javaType(String kind) {
        switch (kind) {
            case "text": return String.class;
            case "int": return Integer.class;
            case "long": return Long.class;
            case "decimal": return BigDecimal.class;
            case "date": return Date.class;
            case "boolean": return Boolean.class;
            default: throw new IllegalArgumentException("Unknown field type " + kind);
        }
    }

    private static Object defaultValue(Class<?> javaType) {
        if (javaType == String.class) {
            return "";
        }
        if (javaType == Boolean.class) {
            return false;
        }
        return javaType == Date.class ? null : 0;
    }

    private static void createTable(DynamicObjectType type) {
        DynamicSimpleProperty pk = type.getPrimaryKey();
        execute("create table if not exists " + type.getTableName() + " (" + pk.getAlias() + " "
                + sqlType(pk.getPropertyType()) + " primary key)");
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicSimpleProperty && p != pk) {
                execute("alter table " + type.getTableName() + " add column if not exists " + p.getAlias() + " "
                        + sqlType(p.getPropertyType()));
            }
        }
        if (type.getParentColumn() != null) {
            execute("alter table " + type.getTableName() + " add column if not exists " + type.getParentColumn()
                    + " " + sqlType(Long.class));
        }
    }

    private static String sqlType(Class<?> type) {
        if (type == Long.class) {
            return "bigint default 0";
        }
        if (type == Integer.class) {
            return "int default 0";
        }
        if (type == BigDecimal.class) {
            return "numeric(38,10) default 0";
        }
        if (type == Date.class) {
            return "timestamp";
        }
        return type == Boolean.class ? "boolean default false" : "varchar default ''";
    }

    /** This thread's connection to the database (auto-commit unless a TX is open). */
    public static Connection connection() {
        Connection conn = CONNECTION.get();
        try {
            if (conn == null || conn.isClosed()) {
                // By default this is an in-memory H2 database that every connection in this JVM
                // shares by its name, and DB_CLOSE_DELAY=-1 keeps it until the JVM exits, so
                // unlike the platform's database nothing outlasts the process; LOCK_TIMEOUT makes
                // a thread wait up to 10000 ms for a lock another thread holds.
                conn = DriverManager.getConnection(System.getProperty("pfcs.db.url",
                        "jdbc:h2:mem:pfcs;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000"), "sa", "");
                CONNECTION.set(conn);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return conn;
    }

    /** Runs an update with parameters and answers the row count. */
    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Runs a query with parameters and answers its rows as arrays of Java values (see toJava). */
    public static List<Object[]> query(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[meta.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = toJava(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, toSql(params[i]));
        }
        return ps;
    }

    private static Object toSql(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    /** Timestamps become java.util.Date, decimals lose trailing zeros. */
    private static Object toJava(Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return v;
    }

    private static String readResource(String name) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalArgumentException("No resource " + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The .json resources of a classpath directory, from directories and jars, sorted by name. */
    private static List<String> listResources(String dir) {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = Thread.currentThread().getContextClassLoader().getResources(dir);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    String[] files = new File(url.toURI()).list();
                    for (String f : files == null ? new String[0] : files) {
                        names.add(dir + "/" + f);
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith(dir + "/") && n.indexOf('/', dir.length() + 1) < 0) {
                            names.add(n);
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        names.removeIf(n -> !n.endsWith(".json"));
        return new ArrayList<>(names);
    }
}
