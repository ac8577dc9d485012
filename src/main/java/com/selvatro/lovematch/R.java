package com.selvatro.lovematch;

public final class R {
    public static final class array {
        public static final int share=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int android_ad_push0=0x7f020000;
        public static final int android_ad_push1=0x7f020001;
        public static final int android_ad_push2=0x7f020002;
        public static final int android_ad_push3=0x7f020003;
        public static final int delete_ad=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int phone=0x7f020006;
        public static final int qq=0x7f020007;
        public static final int tab_focus=0x7f020008;
        public static final int tab_indicator=0x7f020009;
        public static final int tab_press=0x7f02000a;
        public static final int tab_selected=0x7f02000b;
        public static final int tab_unselected=0x7f02000c;
    }
    public static final class id {
        public static final int adlayout=0x7f060004;
        public static final int icon=0x7f060000;
        public static final int phoneView=0x7f060003;
        public static final int phone_submit=0x7f06000a;
        public static final int qqView=0x7f06000b;
        public static final int qq_submit=0x7f06000e;
        public static final int taPhone_edit=0x7f060008;
        public static final int taQQ_edit=0x7f06000d;
        public static final int text=0x7f060002;
        public static final int textView1=0x7f060005;
        public static final int textView3=0x7f060007;
        public static final int textView4=0x7f060009;
        public static final int title=0x7f060001;
        public static final int userPhone_edit=0x7f060006;
        public static final int userQQ_edit=0x7f06000c;
    }
    public static final class layout {
        public static final int android_ad_notify=0x7f030000;
        public static final int page1=0x7f030001;
        public static final int page2=0x7f030002;
        public static final int tab_indicator=0x7f030003;
    }
    public static final class string {
        public static final int and=0x7f050016;
        public static final int app_name=0x7f050000;
        public static final int cancel=0x7f050010;
        public static final int connect_fail=0x7f050014;
        public static final int free_get=0x7f05000f;
        public static final int input_right_qq=0x7f050013;
        public static final int input_right_taphone=0x7f050012;
        public static final int input_right_userphone=0x7f050011;
        public static final int integral_note=0x7f05000a;
        public static final int note_title=0x7f050008;
        public static final int phone_result_head=0x7f050017;
        public static final int phonetab_text=0x7f050001;
        public static final int qq_result_head=0x7f050018;
        public static final int qqtab_text=0x7f050002;
        public static final int result_title=0x7f05000b;
        public static final int samephone_ill=0x7f05001a;
        public static final int sameqq_ill=0x7f050019;
        public static final int share_text=0x7f05000d;
        public static final int share_title=0x7f05000e;
        public static final int submit_text=0x7f050007;
        public static final int submiting_note=0x7f050009;
        public static final int sure_text=0x7f05000c;
        public static final int taphone_edit_default=0x7f050004;
        public static final int taqq_edit_default=0x7f050006;
        public static final int test_fail=0x7f050015;
        public static final int userphone_edit_default=0x7f050003;
        public static final int userqq_edit_default=0x7f050005;
    }
}
