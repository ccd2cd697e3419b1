package com.vivo.upgrade.library;

public final class R {
    private R() {
    }

    public static final class xml {
        public static final int upgrade_file_paths = 2131886089;

        private xml() {
        }
    }
}
