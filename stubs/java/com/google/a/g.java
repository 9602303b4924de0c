// Stand-in for Gson's JsonParser under its shrunk name g: a thin facade over the real Gson.
package com.google.a;

import com.google.gson.JsonParser;

public class g {
    public b_2 a(String json) {
        return new b_2(JsonParser.parseString(json));
    }
}
