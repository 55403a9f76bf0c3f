// Stand-in for the map SDK's PopupInfo: a popup definition; its title is kept.
package com.esri.core.map.popup;

import com.esri.core.internal.util.JsonUtil;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;

public class PopupInfo {

    private String title;

    public String getTitle() {
        return title;
    }

    public static PopupInfo fromJson(JsonParser parser) throws IOException {
        PopupInfo info = new PopupInfo();
        info.title = JsonUtil.getObjectMapper().readTree(parser).path("title").getTextValue();
        return info;
    }
}
