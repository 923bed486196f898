package ru.quarano.vpn;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_tile = 0x7f040006;
        public static int icon = 0x7f040007;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f0b0000;
        public static int update_paths = 0x7f0b0001;
    }
}
