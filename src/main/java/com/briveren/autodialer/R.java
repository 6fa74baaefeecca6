package com.briveren.autodialer;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_upload      = 0x7f070061;
        public static int ic_launcher_foreground = 0x7f070060;
        public static int btn_green_pill = 0x7f070053;
        public static int btn_red_pill   = 0x7f070058;
        public static int header_logo    = 0x7f070059;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f100000;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050035;
    }
}
