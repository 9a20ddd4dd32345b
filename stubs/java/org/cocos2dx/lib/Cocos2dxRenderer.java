// Stand-in for the Cocos2d-x engine's renderer: keeps the environment JSON the game is started with.
package org.cocos2dx.lib;

import org.json.JSONObject;

public class Cocos2dxRenderer {
    private final JSONObject envJson;

    public Cocos2dxRenderer(JSONObject envJson) {
        this.envJson = envJson;
    }

    public JSONObject getEnvJson() {
        return envJson;
    }
}
