package id.obrelin.sync;

public final class R {
    private R() {}

    public static final class color {
        public static int hijau = 2130903044;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_fg = 2131034118;
        public static int ic_sync = 2131034119;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {}
    }
}
