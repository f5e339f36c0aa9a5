package com.galnorio.mistjuniperlibrary;

public final class R {
    private R() {}
    public static final class color {

        public static final int black = 0x7f020002;
        public static final int white = 0x7f020015;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_launcher_background = 0x7f04001c;
        public static final int ic_launcher_foreground = 0x7f04001d;

        private drawable() {}
    }


    public static final class mipmap {

        public static final int ic_launcher = 0x7f080002;
        public static final int ic_launcher_round = 0x7f080005;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0a0005;

        private string() {}
    }

    public static final class xml {
        public static final int backup_rules = 0x7f0d0000;
        public static final int data_extraction_rules = 0x7f0d0001;

        private xml() {}
    }
}
