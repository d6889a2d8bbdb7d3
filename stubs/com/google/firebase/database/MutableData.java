// Stand-in for com.google.firebase.database.MutableData (Firebase Realtime Database): the data a transaction
// edits, a path into a private copy of the node at the transaction's location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Firebase's MutableData also has getKey, getChildrenCount, hasChildren and priority methods; this
 * stub has none of them.
 */
public class MutableData {
    private final Object[] root;
    private final String[] path;

    MutableData(Object[] root, String[] path) {
        this.root = root;
        this.path = path;
    }

    Object root() {
        return root[0];
    }

    public MutableData child(String p) {
        return new MutableData(root, Values.join(path, Values.split(p)));
    }

    public <T> T getValue(Class<T> valueType) {
        return Values.convert(Values.nodeAt(root[0], path, 0), valueType);
    }

    public Object getValue() {
        return Values.copy(Values.nodeAt(root[0], path, 0));
    }

    public void setValue(Object value) {
        root[0] = Values.setAt(root[0], path, 0, Values.normalize(value));
    }

    public Iterable<MutableData> getChildren() {
        List<MutableData> out = new ArrayList<>();
        Object node = Values.nodeAt(root[0], path, 0);
        if (node instanceof Map) for (Object key : ((Map<?, ?>) node).keySet()) out.add(child((String) key));
        return out;
    }

    public boolean hasChild(String p) {
        return Values.nodeAt(root[0], Values.join(path, Values.split(p)), 0) != null;
    }
}
