package com.evnotec.util;

import android.content.Context;

/**
 * Resources 工具类
 *
 */
public class Resources {

    /**
     * 根据资源类型与名称获取应用的资源ID
     *
     * @param type 资源类型，如 "string"、"layout"、"id"、"drawable"
     * @param name 资源名称
     * @return 资源ID，找不到时返回0
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
