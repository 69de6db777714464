// Stand-in for the platform's ORM engine: runs entity queries, loads and saves records in the StubDatabase tables.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.StubDatabase;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class EntityStore {

    private EntityStore() {
    }

    /** The result of a select: column names (aliases), their Java types and the rows. */
    public static final class Result {
        public final List<String> names = new ArrayList<>();
        public final List<Class<?>> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    /**
     * Runs a select over an entity. Fields are comma separated property paths, each optionally followed by an
     * alias ("entryentity.pronum pronum"); entries and referenced base data in a path become left joins.
     */
    public static Result select(String entityName, String fields, QFilter[] filters, String orderBy, int top) {
        SqlContext ctx = new SqlContext(EntityMetadataCache.getDataEntityType(entityName));
        Result result = new Result();
        List<String> exprs = new ArrayList<>();
        for (String item : fields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            Column col = ctx.resolve(parts[0]);
            exprs.add(col.expr);
            result.names.add(parts[parts.length - 1]);
            result.types.add(col.type);
        }
        String sql = "select " + String.join(", ", exprs);
        List<Object> params = new ArrayList<>();
        String where = ctx.where(filters, params);
        String order = ctx.orderBy(orderBy);
        sql += " from " + ctx.from() + where + order + (top >= 0 ? " limit " + top : "");
        result.rows.addAll(StubDatabase.query(sql, params.toArray()));
        return result;
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters, String orderBy,
            int top) {
        Result r = select(entityName, fields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (Object[] values : r.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(r.names.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The keys of the records found, each once (entry joins repeat a record), in the order given. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (Object[] row : select(entityName, "id", filters, orderBy, -1).rows) {
            if (!pks.contains(row[0]) && (top < 0 || pks.size() < top)) {
                pks.add(row[0]);
            }
        }
        return pks;
    }

    /** Loads records of the type (whole or a sub type) with their entries by primary key, in the order found. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        if (pks.length > 0) {
            String sql = "select * from " + type.getTableName() + " where fid in (" + marks(pks.length) + ")";
            for (DynamicObject obj : readRows(type, StubDatabase.query(sql, convertKeys(type, pks)), null)) {
                byPk.put(obj.getPkValue(), obj);
            }
        }
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : convertKeys(type, pks)) {
            if (byPk.containsKey(pk)) {
                list.add(byPk.get(pk));
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /**
     * The part of a type that a load's select list names: the id (and an entry's seq), each named field, base data
     * with its id ("materiel", "materiel_id", "materiel.number"), and each entry named ("entryentity" whole,
     * "entryentity.x") or holding a field named bare; null selects the whole type.
     */
    public static DynamicObjectType subType(DynamicObjectType type, String selectProperties) {
        if (selectProperties == null) {
            return type;
        }
        List<String> fields = new ArrayList<>();
        for (String item : selectProperties.split(",")) {
            if (!item.trim().isEmpty()) {
                fields.add(item.trim().split("\\s+")[0]);
            }
        }
        return subType(type, fields);
    }

    private static DynamicObjectType subType(DynamicObjectType type, List<String> fields) {
        DynamicObjectType sub = type instanceof MainEntityType ? new MainEntityType(type.getName())
                : new DynamicObjectType(type.getName());
        sub.setTableName(type.getTableName());
        sub.setParentColumn(type.getParentColumn());
        List<String> heads = new ArrayList<>();
        fields.forEach(f -> heads.add(f.split("\\.")[0]));
        for (IDataEntityProperty p : type.getProperties()) {
            String name = p.getName();
            if (p instanceof ICollectionProperty) {
                List<String> inner = new ArrayList<>();
                for (int i = 0; i < fields.size(); i++) {
                    if (heads.get(i).equals(name) && fields.get(i).length() > name.length()) {
                        inner.add(fields.get(i).substring(name.length() + 1));
                    } else if (type.getProperty(heads.get(i)) == null) {
                        inner.add(fields.get(i));
                    }
                }
                DynamicObjectType item = fields.contains(name) ? ((ICollectionProperty) p).getItemType()
                        : subType(((ICollectionProperty) p).getItemType(), inner);
                if (heads.contains(name) || item.getProperties().size() > 2) {
                    sub.addProperty(new EntryProp(name, item));
                }
            } else if ("id".equals(name) || "seq".equals(name) && type.getParentColumn() != null
                    || heads.contains(name) || p instanceof DynamicComplexProperty && heads.contains(name + "_id")
                    || name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3))
                    instanceof DynamicComplexProperty && heads.contains(name.substring(0, name.length() - 3))) {
                sub.addProperty(p);
            }
        }
        return sub;
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] objs = load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entityName));
        return objs.length == 0 ? null : objs[0];
    }

    private static Object[] convertKeys(DynamicObjectType type, Object[] pks) {
        Object[] keys = new Object[pks.length];
        for (int i = 0; i < pks.length; i++) {
            keys[i] = DynamicSimpleProperty.convert(pks[i], type.getPrimaryKey().getPropertyType());
        }
        return keys;
    }

    /** Builds objects from "select *" rows; with a parent column, also answers each row's parent id. */
    private static List<DynamicObject> readRows(DynamicObjectType type, List<Object[]> rows, List<Object> parents) {
        List<String> columns = columns(type);
        List<DynamicObject> objs = new ArrayList<>();
        for (Object[] row : rows) {
            DynamicObject obj = new DynamicObject(type);
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof DynamicSimpleProperty) {
                    obj.set(p.getName(), row[columns.indexOf(p.getAlias().toUpperCase())]);
                }
            }
            if (parents != null) {
                parents.add(row[columns.indexOf(type.getParentColumn().toUpperCase())]);
            }
            objs.add(obj);
        }
        if (!objs.isEmpty()) {
            loadEntries(type, objs);
        }
        return objs;
    }

    private static void loadEntries(DynamicObjectType type, List<DynamicObject> owners) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        owners.forEach(o -> byPk.put(o.getPkValue(), o));
        for (ICollectionProperty entry : type.getProperties().getCollectionProperties(false)) {
            DynamicObjectType itemType = entry.getItemType();
            String sql = "select * from " + itemType.getTableName() + " where " + itemType.getParentColumn()
                    + " in (" + marks(byPk.size()) + ") order by fseq";
            List<Object> parents = new ArrayList<>();
            List<DynamicObject> items = readRows(itemType, StubDatabase.query(sql, byPk.keySet().toArray()), parents);
            for (int i = 0; i < items.size(); i++) {
                byPk.get(parents.get(i)).getDynamicObjectCollection(entry.getName()).add(items.get(i));
            }
        }
    }

    private static final Map<String, List<String>> COLUMNS = new java.util.concurrent.ConcurrentHashMap<>();

    private static List<String> columns(DynamicObjectType type) {
        return COLUMNS.computeIfAbsent(type.getTableName(), t -> {
            List<String> names = new ArrayList<>();
            for (Object[] row : StubDatabase.query("select column_name from information_schema.columns where "
                    + "table_name = ? order by ordinal_position", t.toUpperCase())) {
                names.add((String) row[0]);
            }
            return names;
        });
    }

    /** Inserts or updates each record with its entries; records without a primary key get a new one. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            saveRow(obj, null);
        }
        return objs;
    }

    private static void saveRow(DynamicObject obj, Object parentId) {
        DynamicObjectType type = obj.getDataEntityType();
        DynamicSimpleProperty pk = type.getPrimaryKey();
        Object id = obj.getPkValue();
        if (id == null || "".equals(id) || Long.valueOf(0L).equals(id)) {
            id = ID.genLongId();
            obj.set("id", id);
        }
        List<String> cols = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicSimpleProperty && p != pk) {
                cols.add(p.getAlias());
                values.add(obj.get(p.getName()));
            }
        }
        if (parentId != null) {
            cols.add(type.getParentColumn());
            values.add(parentId);
        }
        id = obj.getPkValue();
        cols.add(pk.getAlias());
        values.add(id);
        // a record loaded with a select list holds only some fields: the others keep what is stored
        StubDatabase.execute("merge into " + type.getTableName() + " (" + String.join(", ", cols) + ") key ("
                + pk.getAlias() + ") values (" + marks(cols.size()) + ")", values.toArray());
        for (ICollectionProperty entry : type.getProperties().getCollectionProperties(false)) {
            DynamicObjectType itemType = entry.getItemType();
            List<Object> gone = new ArrayList<>();
            for (Object[] row : StubDatabase.query("select " + itemType.getPrimaryKey().getAlias() + " from "
                    + itemType.getTableName() + " where " + itemType.getParentColumn() + " = ?", id)) {
                gone.add(row[0]);
            }
            obj.getDynamicObjectCollection(entry.getName()).forEach(item -> gone.remove(item.getPkValue()));
            deleteRows(itemType, gone);
            int seq = 0;
            for (DynamicObject item : obj.getDynamicObjectCollection(entry.getName())) {
                item.set("seq", ++seq);
                saveRow(item, id);
            }
        }
    }

    /** Deletes records (with their entries) by primary key; answers the number of records deleted. */
    public static int delete(DynamicObjectType type, Collection<Object> pks) {
        return deleteRows(type, new ArrayList<>(pks));
    }

    private static int deleteRows(DynamicObjectType type, List<Object> pks) {
        if (pks.isEmpty()) {
            return 0;
        }
        for (ICollectionProperty entry : type.getProperties().getCollectionProperties(false)) {
            DynamicObjectType itemType = entry.getItemType();
            List<Object> childIds = new ArrayList<>();
            for (Object[] row : StubDatabase.query("select " + itemType.getPrimaryKey().getAlias() + " from "
                    + itemType.getTableName() + " where " + itemType.getParentColumn() + " in (" + marks(pks.size())
                    + ")", pks.toArray())) {
                childIds.add(row[0]);
            }
            deleteRows(itemType, childIds);
        }
        return StubDatabase.execute("delete from " + type.getTableName() + " where "
                + type.getPrimaryKey().getAlias() + " in (" + marks(pks.size()) + ")", pks.toArray());
    }

    static String marks(int n) {
        return String.join(",", java.util.Collections.nCopies(Math.max(n, 1), "?"));
    }

    /** A resolved property path: its SQL expression and Java type. */
    private static final class Column {
        final String expr;
        final Class<?> type;

        Column(String expr, Class<?> type) {
            this.expr = expr;
            this.type = type;
        }
    }

    /** Resolves property paths of one query into columns and the joins they need. */
    private static final class SqlContext {
        private final MainEntityType root;
        private final Map<String, String> joins = new LinkedHashMap<>();
        private final Map<String, String> aliases = new LinkedHashMap<>();

        SqlContext(MainEntityType root) {
            this.root = root;
        }

        String from() {
            StringBuilder sb = new StringBuilder(root.getTableName()).append(" t0");
            joins.values().forEach(j -> sb.append(j));
            return sb.toString();
        }

        private String join(String path, String table, String on) {
            String alias = aliases.get(path);
            if (alias == null) {
                alias = "t" + (aliases.size() + 1);
                aliases.put(path, alias);
                joins.put(path, " left join " + table + " " + alias + " on " + on.replace("$", alias));
            }
            return alias;
        }

        Column resolve(String path) {
            DynamicObjectType type = root;
            String alias = "t0";
            String[] segs = path.split("\\.");
            StringBuilder walked = new StringBuilder();
            for (int i = 0; i < segs.length; i++) {
                String seg = segs[i];
                boolean last = i == segs.length - 1;
                walked.append(walked.length() == 0 ? "" : ".").append(seg);
                IDataEntityProperty p = type.getProperty(seg);
                if (p instanceof ICollectionProperty) {
                    DynamicObjectType item = ((ICollectionProperty) p).getItemType();
                    alias = join(walked.toString(), item.getTableName(), "$." + item.getParentColumn() + " = "
                            + alias + "." + type.getPrimaryKey().getAlias());
                    type = item;
                    if (last) {
                        return new Column(alias + "." + type.getPrimaryKey().getAlias(), Long.class);
                    }
                } else if (p instanceof DynamicComplexProperty) {
                    DynamicSimpleProperty idProp = ((DynamicComplexProperty) p).getIdProperty();
                    if (last || "id".equals(segs[i + 1]) && i + 2 == segs.length) {
                        return new Column(alias + "." + idProp.getAlias(), idProp.getPropertyType());
                    }
                    MainEntityType ref = EntityMetadataCache.getDataEntityType(((DynamicComplexProperty) p).getRefEntity());
                    alias = join(walked.toString(), ref.getTableName(), "$.fid = " + alias + "." + idProp.getAlias());
                    type = ref;
                } else if (p instanceof DynamicSimpleProperty && last) {
                    return new Column(alias + "." + p.getAlias(), p.getPropertyType());
                } else {
                    break;
                }
            }
            throw new IllegalArgumentException("No property " + path + " in " + root.getName());
        }

        String where(QFilter[] filters, List<Object> params) {
            StringBuilder sb = new StringBuilder();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    sb.append(sb.length() == 0 ? " where " : " and ").append(condition(f, params));
                }
            }
            return sb.toString();
        }

        private String condition(QFilter f, List<Object> params) {
            StringBuilder sb = new StringBuilder("(").append(compare(f, params));
            for (QFilter nest : f.getNests()) {
                // Each nested filter is joined with AND, because this stub's QFilter has no way to
                // nest with OR.
                sb.append(" and ").append(condition(nest, params));
            }
            return sb.append(')').toString();
        }

        private String compare(QFilter f, List<Object> params) {
            Column col = resolve(f.getProperty().trim());
            String cp = f.getCP().trim().toLowerCase();
            Object v = f.getValue();
            if (cp.equals("in") || cp.equals("not in")) {
                List<Object> values = new ArrayList<>();
                if (v instanceof Collection) {
                    values.addAll((Collection<?>) v);
                } else if (v instanceof Object[]) {
                    values.addAll(Arrays.asList((Object[]) v));
                } else if (v != null && v.getClass().isArray()) {
                    for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                        values.add(java.lang.reflect.Array.get(v, i));
                    }
                } else {
                    values.add(v);
                }
                if (values.isEmpty()) {
                    return cp.equals("in") ? "1 = 0" : "1 = 1";
                }
                values.forEach(x -> params.add(DynamicSimpleProperty.convert(x, col.type)));
                return col.expr + " " + cp + " (" + marks(values.size()) + ")";
            }
            if (v == null && (cp.equals("=") || cp.equals("is null"))) {
                return col.expr + " is null";
            }
            if (v == null && (cp.equals("!=") || cp.equals("<>") || cp.equals("is not null"))) {
                return col.expr + " is not null";
            }
            params.add(cp.contains("like") ? v : DynamicSimpleProperty.convert(v, col.type));
            return col.expr + " " + cp + " ?";
        }

        String orderBy(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> items = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] parts = item.trim().split("\\s+");
                items.add(resolve(parts[0]).expr + (parts.length > 1 ? " " + parts[1] : ""));
            }
            return " order by " + String.join(", ", items);
        }
    }
}
