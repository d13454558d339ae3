package com.evnotec.util;

import android.content.Context;

/**
 * DisplayUtil 屏幕尺寸转换工具类
 *
 */
public class DisplayUtil {

    /**
     * 将dip值转换为px值
     *
     * @param dipValue dip值
     * @return px值
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
}
