// Stand-in for the platform's query filter: a condition on a property path with AND-nested conditions.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /**
     * Conditions can only be nested with AND in this stub; the platform's QFilter also offers or()
     * for OR-nested conditions.
     */
    public QFilter and(QFilter filter) {
        nests.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The conditions joined to this one with AND, in order. */
    public List<QFilter> getNests() {
        return nests;
    }

    public String toSerializedString() {
        return JSON.toJSONString(toJson());
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("p", property);
        json.put("c", cp);
        json.put("v", value);
        JSONArray list = new JSONArray();
        for (QFilter nest : nests) {
            list.add(nest.toJson());
        }
        json.put("n", list);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("p"), json.getString("c"), json.get("v"));
        JSONArray list = json.getJSONArray("n");
        for (int i = 0; list != null && i < list.size(); i++) {
            filter.nests.add(fromJson(list.getJSONObject(i)));
        }
        return filter;
    }
}
