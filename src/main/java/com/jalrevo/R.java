package com.jalrevo;

public final class R {
    public static final class color {
        public static final int black_20 = 0x7f0d0000;
        public static final int black_40 = 0x7f0d0001;
        public static final int black_54 = 0x7f0d0002;
        public static final int black_80 = 0x7f0d0003;
        public static final int transparent = 0x7f0d0004;
        public static final int white = 0x7f0d0005;
        public static final int white_seven = 0x7f0d0006;
        public static final int blue = 0x7f0d0012;
        public static final int mobvista_bg_main = 0x7f0d005c;
        public static final int mobvista_black = 0x7f0d005d;
        public static final int mobvista_black_grid = 0x7f0d005e;
        public static final int mobvista_black_light = 0x7f0d005f;
        public static final int mobvista_gray = 0x7f0d0060;
        public static final int mobvista_green = 0x7f0d0061;
        public static final int mobvista_indicator_underline = 0x7f0d0062;
        public static final int mobvista_layer_text = 0x7f0d0063;
        public static final int mobvista_selected = 0x7f0d0064;
        public static final int mobvista_tab_text = 0x7f0d0065;
        public static final int mobvista_white = 0x7f0d0066;
    }
    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f090097;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f090098;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f090099;
    }
    public static final class drawable {
        public static final int ad_btn = 0x7f020053;
        public static final int ad_iv = 0x7f020054;
        public static final int ad_small_iv = 0x7f020055;
        public static final int cta_btn_bg = 0x7f02008b;
        public static final int ic_close_black = 0x7f020098;
        public static final int interstitial_video_text_bg = 0x7f0200a1;
        public static final int learn_more_bg = 0x7f0200a3;
        public static final int middle_dialog_bg = 0x7f0200ae;
        public static final int mobvista_cm_backward = 0x7f0200af;
        public static final int mobvista_cm_backward_disabled = 0x7f0200b0;
        public static final int mobvista_cm_backward_nor = 0x7f0200b1;
        public static final int mobvista_cm_backward_selected = 0x7f0200b2;
        public static final int mobvista_cm_end_animation = 0x7f0200b3;
        public static final int mobvista_cm_exits = 0x7f0200b4;
        public static final int mobvista_cm_exits_nor = 0x7f0200b5;
        public static final int mobvista_cm_exits_selected = 0x7f0200b6;
        public static final int mobvista_cm_forward = 0x7f0200b7;
        public static final int mobvista_cm_forward_disabled = 0x7f0200b8;
        public static final int mobvista_cm_forward_nor = 0x7f0200b9;
        public static final int mobvista_cm_forward_selected = 0x7f0200ba;
        public static final int mobvista_cm_head = 0x7f0200bb;
        public static final int mobvista_cm_highlight = 0x7f0200bc;
        public static final int mobvista_cm_progress = 0x7f0200bd;
        public static final int mobvista_cm_refresh = 0x7f0200be;
        public static final int mobvista_cm_refresh_nor = 0x7f0200bf;
        public static final int mobvista_cm_refresh_selected = 0x7f0200c0;
        public static final int mobvista_cm_tail = 0x7f0200c1;
        public static final int mobvista_wall_back_bg = 0x7f0200c2;
        public static final int mobvista_wall_bg_pager_title = 0x7f0200c3;
        public static final int mobvista_wall_bg_pager_title_sel = 0x7f0200c4;
        public static final int mobvista_wall_bg_ratingbar = 0x7f0200c5;
        public static final int mobvista_wall_feed_bg = 0x7f0200c6;
        public static final int mobvista_wall_img_back = 0x7f0200c7;
        public static final int mobvista_wall_img_line_title = 0x7f0200c8;
        public static final int mobvista_wall_img_logo = 0x7f0200c9;
        public static final int mobvista_wall_install_download = 0x7f0200ca;
        public static final int mobvista_wall_new_tip = 0x7f0200cb;
        public static final int mobvista_wall_shape_bg = 0x7f0200cc;
        public static final int mobvista_wall_shape_btn = 0x7f0200cd;
        public static final int mobvista_wall_shuffle_center_bg = 0x7f0200ce;
        public static final int mobvista_wall_shuffle_close = 0x7f0200cf;
        public static final int mobvista_wall_shuffle_flush_btn = 0x7f0200d0;
        public static final int mobvista_wall_shuffle_refurbish = 0x7f0200d1;
        public static final int mobvista_wall_shuffle_round_shape = 0x7f0200d2;
        public static final int mobvista_wall_shuffle_shape_btn = 0x7f0200d3;
        public static final int mobvista_wall_star_nor = 0x7f0200d4;
        public static final int mobvista_wall_star_sel = 0x7f0200d5;
        public static final int mobvista_wall_white_shadow = 0x7f0200d6;
        public static final int play_btn_bg = 0x7f0200e6;
        public static final int trust_get_google = 0x7f0200f2;
    }
    public static final class id {
        public static final int back_btn = 0x7f0e00c3;
        public static final int exit_btn = 0x7f0e00c4;
        public static final int iv_icon = 0x7f0e00bb;
        public static final int tv_title = 0x7f0e00bc;
        public static final int tv_desc = 0x7f0e00bd;
        public static final int ll_ad_label = 0x7f0e00be;
        public static final int iv_big = 0x7f0e00bf;
        public static final int mid_dialog_ad_layout = 0x7f0e00c1;
        public static final int btn_click = 0x7f0e00c0;
        public static final int text_tv = 0x7f0e00c2;
        public static final int layout_ad = 0x7f0e00c7;
        public static final int iv_close = 0x7f0e00c6;
        public static final int full_default_ad = 0x7f0e00c8;
        public static final int default_ad_big_iv = 0x7f0e00c9;
        public static final int default_ad_small_iv = 0x7f0e00ca;
        public static final int default_title_tv = 0x7f0e00cb;
        public static final int default_content_tv = 0x7f0e00cc;
        public static final int ll_adUnit = 0x7f0e00c5;
        public static final int item_touch_helper_previous_elevation = 0x7f0e0006;
        public static final int mobvista_indicator = 0x7f0e00cf;
        public static final int mobvista_underline_indicator = 0x7f0e00d0;
        public static final int mobvista_wall_pager = 0x7f0e00d1;
        public static final int mobvista_handle_layout = 0x7f0e00d2;
        public static final int mobvista_handle_imageview = 0x7f0e00d3;
        public static final int mobvista_handle_newtip_area = 0x7f0e00d4;
        public static final int mobvista_handle_newtip_iv = 0x7f0e00d5;
        public static final int mobista_wall_ratingbar = 0x7f0e00d6;
        public static final int mobvista_retry_desc = 0x7f0e00d7;
        public static final int mobvista_btn_wall_retry = 0x7f0e00d8;
        public static final int mobvista_rlayout_title = 0x7f0e00ce;
        public static final int rl_MainRlayout = 0x7f0e00d9;
        public static final int ll_content = 0x7f0e00da;
        public static final int rl_top_big = 0x7f0e00db;
        public static final int iv_campaign_big = 0x7f0e00dc;
        public static final int iv_campaign_icon = 0x7f0e00de;
        public static final int rl_mark = 0x7f0e00dd;
        public static final int tv_app_name = 0x7f0e00df;
        public static final int ll_level = 0x7f0e00e0;
        public static final int tv_dest = 0x7f0e00e1;
        public static final int tv_install = 0x7f0e00e2;
        public static final int rl_refurbish = 0x7f0e00e3;
    }
    public static final class layout {
        public static final int layout_exit_default = 0x7f040036;
        public static final int layout_exit_dialog = 0x7f040037;
        public static final int layout_facebook_fullscreen = 0x7f040038;
        public static final int layout_full_dialog = 0x7f040039;
        public static final int layout_full_refer = 0x7f04003a;
        public static final int layout_ad_facebook_back = 0x7f040033;
        public static final int layout_ad_full_default = 0x7f040034;
        public static final int layout_ad_mid_default = 0x7f040035;
        public static final int mobvista_wall = 0x7f040041;
        public static final int mobvista_wall_click_loading = 0x7f040042;
        public static final int mobvista_wall_fragment_tablist = 0x7f040043;
        public static final int mobvista_wall_layout_handler_entry = 0x7f040044;
        public static final int mobvista_wall_loading = 0x7f040045;
        public static final int mobvista_wall_ratingbar_wall = 0x7f040046;
        public static final int mobvista_wall_retry = 0x7f040047;
        public static final int mobvista_wall_shuffle_fm_main = 0x7f040048;
    }
    public static final class mipmap {
        public static final int ic_ad_choices = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f080052;
        public static final int com_facebook_ads_learn_more = 0x7f080047;
        public static final int com_facebook_skip_ad = 0x7f080048;
        public static final int com_facebook_skip_ad_in = 0x7f080049;
        public static final int ad_msg = 0x7f080071;
        public static final int ad_title = 0x7f080072;
        public static final int back = 0x7f080074;
        public static final int exit = 0x7f080078;
        public static final int exit_msg = 0x7f080079;
    }
    public static final class style {
        public static final int mobvista_style_ratingbar = 0x7f0a019c;
    }
    public static final class styleable {
        public static final int[] RecyclerView = { 0x010100c4, 0x010100f1, 0x7f0100f8, 0x7f0100f9, 0x7f0100fa, 0x7f0100fb };
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_stackFromEnd = 5;
    }
    public static final class attr {
        public static final int layoutManager = 0x7f0100f8;
        public static final int reverseLayout = 0x7f0100fa;
        public static final int spanCount = 0x7f0100f9;
        public static final int stackFromEnd = 0x7f0100fb;
    }
}
