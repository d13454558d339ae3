package org.cocos2dx.libAdsAdmob;

public final class R {
    public static final class anim {
        public static int com_evnotec_yqbsdk_sat_item_anim_click=0x7f040000;
        public static int com_evnotec_yqbsdk_sat_item_anticipate_interpolator=0x7f040001;
        public static int com_evnotec_yqbsdk_sat_item_click_interpolator=0x7f040002;
        public static int com_evnotec_yqbsdk_sat_item_in_rotate_interpolator=0x7f040003;
        public static int com_evnotec_yqbsdk_sat_item_out_rotate_interpolator=0x7f040004;
        public static int com_evnotec_yqbsdk_sat_item_overshoot_interpolator=0x7f040005;
        public static int com_evnotec_yqbsdk_sat_main_rotate_left=0x7f040006;
        public static int com_evnotec_yqbsdk_sat_main_rotate_right=0x7f040007;
    }
    public static final class attr {
        public static int childPadding=0x7f010008;
        public static int childSize=0x7f010002;
        public static int closeOnClick=0x7f010006;
        public static int expandDuration=0x7f010005;
        public static int fromDegrees=0x7f010000;
        public static int mainImage=0x7f010007;
        public static int mainRotation=0x7f010004;
        public static int mainSize=0x7f010003;
        public static int orientation=0x7f010009;
        public static int toDegrees=0x7f010001;
    }
    public static final class drawable {
        public static int com_evnotec_yqbsdk_back=0x7f020000;
        public static int com_evnotec_yqbsdk_exit=0x7f020001;
        public static int com_evnotec_yqbsdk_icon_earn=0x7f020002;
        public static int com_evnotec_yqbsdk_icon_exchange=0x7f020003;
        public static int com_evnotec_yqbsdk_icon_main=0x7f020004;
        public static int com_evnotec_yqbsdk_moreinfo=0x7f020005;
        public static int com_evnotec_yqbsdk_speoffer=0x7f020006;
        public static int com_evnotec_yqbsdk_tipbac=0x7f020007;
    }
    public static final class id {
        public static int btn_back=0x7f060010;
        public static int btn_close=0x7f060011;
        public static int btn_reload=0x7f060013;
        public static int direction1=0x7f060000;
        public static int direction2=0x7f060001;
        public static int direction3=0x7f060002;
        public static int direction4=0x7f060003;
        public static int direction5=0x7f060004;
        public static int direction6=0x7f060005;
        public static int direction7=0x7f060006;
        public static int direction8=0x7f060007;
        public static int layout_relaod=0x7f060012;
        public static int layout_webView=0x7f06000d;
        public static int text_loading=0x7f06000f;
        public static int webView=0x7f06000e;
    }
    public static final class layout {
        public static int com_evnotec_yqbsdk_activity_webview=0x7f030000;
    }
    public static final class string {
        public static int com_evnotec_yqbsdk_cancel=0x7f050006;
        public static int com_evnotec_yqbsdk_coin_notenough=0x7f050009;
        public static int com_evnotec_yqbsdk_coin_used=0x7f05000e;
        public static int com_evnotec_yqbsdk_confirm=0x7f050005;
        public static int com_evnotec_yqbsdk_congra=0x7f05000d;
        public static int com_evnotec_yqbsdk_empty=0x7f050001;
        public static int com_evnotec_yqbsdk_get_coin=0x7f05000a;
        public static int com_evnotec_yqbsdk_install=0x7f050010;
        public static int com_evnotec_yqbsdk_language=0x7f050000;
        public static int com_evnotec_yqbsdk_loading=0x7f050003;
        public static int com_evnotec_yqbsdk_network_3g=0x7f05000f;
        public static int com_evnotec_yqbsdk_nexttime=0x7f05000b;
        public static int com_evnotec_yqbsdk_nonetwork=0x7f050007;
        public static int com_evnotec_yqbsdk_reg_ok=0x7f05000c;
        public static int com_evnotec_yqbsdk_reload=0x7f050011;
        public static int com_evnotec_yqbsdk_timeup=0x7f050008;
        public static int com_evnotec_yqbsdk_tips=0x7f050004;
        public static int com_evnotec_yqbsdk_watting=0x7f050002;
    }
    public static final class styleable {
        public static final int[] com_evnotec_yqbsdk_SatelliteMenu={0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009};
        public static int com_evnotec_yqbsdk_SatelliteMenu_childPadding=8;
        public static int com_evnotec_yqbsdk_SatelliteMenu_childSize=2;
        public static int com_evnotec_yqbsdk_SatelliteMenu_closeOnClick=6;
        public static int com_evnotec_yqbsdk_SatelliteMenu_expandDuration=5;
        public static int com_evnotec_yqbsdk_SatelliteMenu_fromDegrees=0;
        public static int com_evnotec_yqbsdk_SatelliteMenu_mainImage=7;
        public static int com_evnotec_yqbsdk_SatelliteMenu_mainRotation=4;
        public static int com_evnotec_yqbsdk_SatelliteMenu_mainSize=3;
        public static int com_evnotec_yqbsdk_SatelliteMenu_orientation=9;
        public static int com_evnotec_yqbsdk_SatelliteMenu_toDegrees=1;
    }
}
