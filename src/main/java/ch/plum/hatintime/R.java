package ch.plum.hatintime;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2130771968;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2130837504;
        public static int btn_clear_jit_cache = 2130837505;
        public static int btn_import_folder = 2130837506;
        public static int btn_import_pack = 2130837507;
        public static int btn_play = 2130837508;
        public static int cb_full_res = 2130837509;
        public static int help_text = 2130837510;
        public static int imp_cancelled = 2130837511;
        public static int imp_done = 2130837512;
        public static int imp_extract_cancelled = 2130837513;
        public static int imp_extract_failed = 2130837514;
        public static int imp_failed = 2130837515;
        public static int imp_low_space = 2130837516;
        public static int imp_low_space_extract = 2130837517;
        public static int imp_missing_dirs = 2130837518;
        public static int imp_pack_done = 2130837519;
        public static int imp_pack_incomplete = 2130837520;
        public static int imp_pack_no_exe = 2130837521;
        public static int imp_write_failed = 2130837522;
        public static int imp_wrong_version = 2130837523;
        public static int imp_zip_bad_entry = 2130837524;
        public static int imp_zip_bad_local = 2130837525;
        public static int imp_zip_bad_method = 2130837526;
        public static int imp_zip_bad_z64 = 2130837527;
        public static int imp_zip_cd_too_large = 2130837528;
        public static int imp_zip_eof = 2130837529;
        public static int imp_zip_no_cd = 2130837530;
        public static int imp_zip_too_small = 2130837531;
        public static int progress_copying = 2130837532;
        public static int progress_extracting = 2130837533;
        public static int status_data_found = 2130837534;
        public static int status_jit_cache_cleared = 2130837535;
        public static int status_jit_cache_empty = 2130837536;
        public static int status_no_data = 2130837537;
        public static int status_pack_unreadable = 2130837538;
        public static int status_pack_unreadable_err = 2130837539;
        public static int status_ready_to_play = 2130837540;
        public static int status_source_hub = 2130837541;
        public static int status_source_imported = 2130837542;
        public static int subtitle_aot = 2130837543;
        public static int subtitle_lazy = 2130837544;
    }
}
