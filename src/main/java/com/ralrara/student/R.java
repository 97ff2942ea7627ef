package com.ralrara.student;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int brand_beige = 2131099682;
        public static int brand_bg = 2131099683;
        public static int brand_orange = 2131099684;
        public static int ic_launcher_background = 2131099727;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131230924;
        public static int ic_launcher_foreground_bitmap = 2131230925;
        public static int ic_stat_krish = 2131230929;
        public static int krish_fitness_logo = 2131230930;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131820574;
        public static int gcm_defaultSenderId = 2131820678;
        public static int google_api_key = 2131820682;
        public static int google_app_id = 2131820683;
        public static int google_crash_reporting_api_key = 2131820684;
        public static int google_storage_bucket = 2131820685;
        public static int project_id = 2131820747;
    }

    public static final class style {
        private style() {}
        public static int Theme_TestFitness = 2131886390;
    }
}
