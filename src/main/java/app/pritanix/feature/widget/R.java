package app.pritanix.feature.widget;

public final class R {
    private R() {}

    public static final class xml {
        public static int doodle_widget_info = 0x7f140002;

        private xml() {}
    }

    public static final class drawable {
        public static int widget_preview = 0x7f0800bd;
        public static int widget_surface = 0x7f0800be;

        private drawable() {}
    }

    public static final class layout {
        public static int widget_loading = 0x7f0d04b6;
        public static int widget_preview = 0x7f0d04b7;

        private layout() {}
    }
}
