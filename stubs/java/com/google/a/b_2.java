// Stand-in for Gson's JsonElement under its shrunk name b_2: a thin facade over the real Gson.
package com.google.a;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class b_2 {
    private final JsonElement element;

    b_2(JsonElement element) {
        this.element = element;
    }

    public boolean g() {
        return element.isJsonObject();
    }

    public boolean f() {
        return element.isJsonArray();
    }

    public b_2 j() {
        return new b_2(element.getAsJsonObject());
    }

    public b_2 a(String name) {
        JsonElement member = element.getAsJsonObject().get(name);
        return member == null ? null : new b_2(member);
    }

    public String b() {
        return element.getAsString();
    }

    public long c() {
        return element.getAsLong();
    }

    public int d() {
        return element.getAsInt();
    }

    public List<b_2> k() {
        List<b_2> items = new ArrayList<>();
        for (JsonElement item : element.getAsJsonArray())
            items.add(new b_2(item));
        return items;
    }
}
