/*
 * Wraps a SatelliteMenu in a RelativeLayout that fills this view, with two items: id 0 opens the
 * SDK page and id 1 starts an exchange. The menu's size and direction come either from XML
 * attributes or from the programmatic constructor. init reads the sizes, applies the direction
 * through setMenuType, and uses the boolean it returns to order the two items before adding them.
 * Clicks reach the YqbSDK only once one has been supplied, either by the constructor or by
 * setYqbSDK. Until then they are ignored.
 */
package com.evnotec.yqbsdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.evnotec.menu.SatelliteMenu;
import com.evnotec.menu.SatelliteMenuItem;
import com.evnotec.util.DisplayUtil;
import com.evnotec.util.Resources;

import java.util.ArrayList;
import java.util.List;

public class YqbMenu extends RelativeLayout {
    /**
     * Minimum child item size in dp. init converts it to pixels and uses it both as the default
     * and as a lower bound.
     */
    private static final int MIN_CHILDSIZE = 30;
    /**
     * Minimum main button size in dp, used the same way as MIN_CHILDSIZE.
     */
    private static final int MIN_MAINSIZE = 50;
    /**
     * Each row holds the from and to degrees for one direction, indexed by setMenuType. Every span
     * is 60 degrees; for example, 330 to 30 wraps through 0. The span's centre plus the rotation
     * that setMenuType sets always equals 90 mod 360: for row 3 the centre is 315, plus 135 gives
     * 450, which is 90.
     */
    private static final float[][] ANGLE_ARRAY = {
            {60, 120},
            {15, 75},
            {330, 30},
            {285, 345},
            {240, 300},
            {195, 255},
            {150, 210},
            {105, 165}
    };
    public enum MenuType{                // popup position
        DIRECTION1(0), DIRECTION2(1), DIRECTION3(2), DIRECTION4(3),
        DIRECTION5(4), DIRECTION6(5), DIRECTION7(6), DIRECTION8(7);

        /**
         * Holds the int that valueOf(int) maps back to this constant, from 0 to 7.
         */
        private int value = 0;

        private MenuType(int value) {    //must define a constructor
            this.value = value;
        }

        /**
         * Overloads the enum's built-in valueOf(String). Any out-of-range int, such as 9 or -1,
         * falls back to DIRECTION1.
         */
        public static MenuType valueOf(int value) {    //手写的从int到enum的转换函数
            switch (value) {
                case 0:
                    return DIRECTION1;
                case 1:
                    return DIRECTION2;
                case 2:
                    return DIRECTION3;
                case 3:
                    return DIRECTION4;
                case 4:
                    return DIRECTION5;
                case 5:
                    return DIRECTION6;
                case 6:
                    return DIRECTION7;
                case 7:
                    return DIRECTION8;
                default:
                    return DIRECTION1;
            }
        }

        public int value() {
            return this.value;
        }
    }
    private SatelliteMenu menu;
    /**
     * The XML constructors overwrite this default in init, from the orientation attribute.
     */
    private MenuType type = MenuType.DIRECTION1;
    /**
     * Stays null with the XML constructors until setYqbSDK is called. The click listener checks
     * for null before each use.
     */
    private YqbSDK sdk;

    public YqbMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public YqbMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Sets the type before calling init. Because init receives null attrs, it keeps this type
     * instead of reading one from XML.
     */
    public YqbMenu(Context context, YqbSDK sdk, MenuType type) {
        super(context);
        this.type = type;
        this.sdk = sdk;
        init(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle){
        menu = new SatelliteMenu(context);

        //载入默认值
        if(attrs != null){
            // The attr ids are looked up by name at runtime. The order of the ids array fixes the
            // indices 0, 1 and 2 that the reads below use.
            int childSizeID = Resources.getResourceId(context, "attr", "childSize");
            int mainSizeID = Resources.getResourceId(context, "attr", "mainSize");
            int orientationID = Resources.getResourceId(context, "attr", "orientation");
            int[] ids = {childSizeID, mainSizeID, orientationID};
            TypedArray typedArray = context.obtainStyledAttributes(attrs, ids, defStyle, 0);
            // A missing attribute yields the minimum. A smaller one is raised to it, so 20dp
            // becomes the pixel size of 30dp.
            int childSize = Math.max(typedArray.getDimensionPixelSize(0, DisplayUtil.dip2px(context, MIN_CHILDSIZE)), DisplayUtil.dip2px(context, MIN_CHILDSIZE));
            int mainSize = Math.max(typedArray.getDimensionPixelSize(1, DisplayUtil.dip2px(context, MIN_MAINSIZE)), DisplayUtil.dip2px(context, MIN_MAINSIZE));
            menu.setChildSize(childSize);
            menu.setMainSize(mainSize);
            // A missing orientation attribute reads as 0, which gives DIRECTION1.
            this.type = MenuType.valueOf(typedArray.getInt(2, 0));
            // The TypedArray is recycled only after all three values have been read from it.
            typedArray.recycle();
        }

        //设置方向，激活设置内容
        boolean order = setMenuType(this.type);

        // setMenuType returns false for DIRECTION1 to DIRECTION4, which puts the exchange item (id
        // 1) first, and true for DIRECTION5 to DIRECTION8, which puts the earn item (id 0) first.
        List<SatelliteMenuItem> items = new ArrayList<SatelliteMenuItem>();
        if(order){
            items.add(new SatelliteMenuItem(0, Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_earn")));
            items.add(new SatelliteMenuItem(1, Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_exchange")));
        }else{
            items.add(new SatelliteMenuItem(1, Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_exchange")));
            items.add(new SatelliteMenuItem(0, Resources.getResourceId(context, "drawable", "com_evnotec_yqbsdk_icon_earn")));
        }
        menu.addItems(items);
        menu.setOnItemClickedListener(new SatelliteMenu.SateliteClickedListener() {
            @Override
            public void eventOccured(int id) {
                // Reads the field at click time, so an SDK set later through setYqbSDK still
                // receives the click.
                if(sdk != null){
                    switch (id) {
                        case 0:
                            sdk.open();
                            break;
                        case 1:
                            // The exchange item always uses item id "default" with a count of 0.
                            sdk.exchange("default", 0);
                            break;
                    }
                }
            }
        });
        // Fills this layout so the menu can position itself within the whole area.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(menu, params);
    }

    /**
     * Passes the value through without the minimum that init applies.
     */
    public void setChildSize(int childSize){
        menu.setChildSize(childSize);
    }

    public void setMainSize(int mainSize){
        menu.setMainSize(mainSize);
    }

    public void setYqbSDK(YqbSDK sdk){
        this.sdk = sdk;
    }

    /**
     * Sets the angles and the main rotation from ANGLE_ARRAY. Item order is only applied in init,
     * so calling this later does not reorder the items.
     */
    public boolean setMenuType(MenuType type){
        boolean order = true;
        this.type = type;
        switch(type){
            case DIRECTION1:
                // Only the first four directions return false.
                order = false;
                menu.setFromDegrees(ANGLE_ARRAY[0][0]);
                menu.setToDegrees(ANGLE_ARRAY[0][1]);
                menu.setMainRotation(0);
                break;
            case DIRECTION2:
                order = false;
                menu.setFromDegrees(ANGLE_ARRAY[1][0]);
                menu.setToDegrees(ANGLE_ARRAY[1][1]);
                menu.setMainRotation(45);
                break;
            case DIRECTION3:
                order = false;
                menu.setFromDegrees(ANGLE_ARRAY[2][0]);
                menu.setToDegrees(ANGLE_ARRAY[2][1]);
                menu.setMainRotation(90);
                break;
            case DIRECTION4:
                order = false;
                menu.setFromDegrees(ANGLE_ARRAY[3][0]);
                menu.setToDegrees(ANGLE_ARRAY[3][1]);
                menu.setMainRotation(135);
                break;
            case DIRECTION5:
                menu.setFromDegrees(ANGLE_ARRAY[4][0]);
                menu.setToDegrees(ANGLE_ARRAY[4][1]);
                menu.setMainRotation(180);
                break;
            case DIRECTION6:
                menu.setFromDegrees(ANGLE_ARRAY[5][0]);
                menu.setToDegrees(ANGLE_ARRAY[5][1]);
                menu.setMainRotation(-135);
                break;
            case DIRECTION7:
                menu.setFromDegrees(ANGLE_ARRAY[6][0]);
                menu.setToDegrees(ANGLE_ARRAY[6][1]);
                menu.setMainRotation(-90);
                break;
            case DIRECTION8:
                menu.setFromDegrees(ANGLE_ARRAY[7][0]);
                menu.setToDegrees(ANGLE_ARRAY[7][1]);
                menu.setMainRotation(-45);
                break;
        }
        return order;
    }
}
