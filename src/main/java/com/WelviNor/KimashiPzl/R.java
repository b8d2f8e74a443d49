package com.WelviNor.KimashiPzl;


public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int GlView=0x7f060000;
        public static final int adView=0x7f060001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class raw {
        public static final int clear=0x7f040000;
        public static final int gameover=0x7f040001;
        public static final int hurry=0x7f040002;
        public static final int main=0x7f040003;
        public static final int se_01=0x7f040004;
        public static final int se_02=0x7f040005;
        public static final int se_03=0x7f040006;
        public static final int se_04=0x7f040007;
        public static final int se_04_1=0x7f040008;
        public static final int se_05=0x7f040009;
        public static final int se_06=0x7f04000a;
        public static final int se_07=0x7f04000b;
        public static final int se_07_1=0x7f04000c;
        public static final int se_07_2=0x7f04000d;
        public static final int se_07_3=0x7f04000e;
        public static final int se_07_4=0x7f04000f;
        public static final int se_08=0x7f040010;
        public static final int se_09=0x7f040011;
        public static final int se_10=0x7f040012;
        public static final int se_11=0x7f040013;
        public static final int se_12=0x7f040014;
        public static final int title=0x7f040015;
    }
    public static final class string {
        public static final int app_icon_name=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int end_message=0x7f050002;
        public static final int end_message_no=0x7f050004;
        public static final int end_message_yes=0x7f050003;
    }
}
