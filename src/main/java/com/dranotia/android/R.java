package com.dranotia.android;

public final class R {
    private R() {
    }

    public static final class raw {

        public static final int canary_aws_us = 0x7f090000;
        public static final int production_aws = 0x7f090001;
        public static final int production_aws_au = 0x7f090002;
        public static final int production_aws_east = 0x7f090003;
        public static final int production_aws_eu = 0x7f090004;
        public static final int production_aws_gov = 0x7f090005;
        public static final int production_gcp = 0x7f090006;
        public static final int production_gcp_canada = 0x7f090007;
        public static final int production_gcp_uk = 0x7f090008;
        public static final int staging_aws = 0x7f090009;
        public static final int staging_aws_gov = 0x7f09000a;
        public static final int staging_gcp = 0x7f09000b;

        private raw() {
        }
    }

    public static final class string {
        public static final int mist_sdk_version = 0x7f0a001f;

        private string() {
        }
    }
}
