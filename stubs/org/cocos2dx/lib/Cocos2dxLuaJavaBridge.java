/*
 * Stand-in for the Cocos2d-x engine's Lua bridge: no Lua VM runs here, so each call is kept, in
 * order, in one list that shows what Lua was sent.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {

    public static final List<String> calls = new ArrayList<String>();

    /**
     * These return void here, while the engine's native methods return int.
     */
    public static void callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        calls.add("callLuaGlobalFunctionWithString " + luaFunctionName + " " + value);
    }

    public static void callLuaFunctionWithString(int luaFunctionId, String value) {
        calls.add("callLuaFunctionWithString " + luaFunctionId + " " + value);
    }

    public static void retainLuaFunction(int luaFunctionId) {
        calls.add("retainLuaFunction " + luaFunctionId);
    }

    public static void releaseLuaFunction(int luaFunctionId) {
        calls.add("releaseLuaFunction " + luaFunctionId);
    }
}
