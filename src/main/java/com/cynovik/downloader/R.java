package com.cynovik.downloader;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int download_sdcard_error = 2131820740;
        public static final int download_task_add_ok = 2131820741;
        public static final int download_task_finished = 2131820742;
        public static final int download_task_repeat = 2131820743;
        public static final int download_url_error = 2131820744;

        private string() {
        }
    }
}
