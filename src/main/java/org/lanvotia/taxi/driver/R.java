package org.lanvotia.taxi.driver;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
        public static int ic_launcher_round = 2131361793;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131099678;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130968591;
    }

    public static final class string {
        private string() {}
        public static int channel_name = 2131427352;
        public static int app_name = 2131427331;
    }

    public static final class style {
        private style() {}
        public static int Theme_LanvotiaTaxiDriver = 2131492874;
    }
}
