package de.velnolin.translationtest;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_auto_chat_off = 2131230830;
        public static int ic_auto_chat_on = 2131230831;
        public static int ic_auto_controls_off = 2131230832;
        public static int ic_auto_controls_on = 2131230833;
        public static int ic_auto_follow_off = 2131230834;
        public static int ic_auto_follow_on = 2131230835;
        public static int ic_auto_gift_off = 2131230836;
        public static int ic_auto_gift_on = 2131230837;
        public static int ic_auto_join_off = 2131230838;
        public static int ic_auto_join_on = 2131230839;
        public static int ic_auto_language_off = 2131230840;
        public static int ic_auto_language_on = 2131230841;
        public static int ic_auto_like_off = 2131230842;
        public static int ic_auto_like_on = 2131230843;
        public static int ic_auto_names_off = 2131230844;
        public static int ic_auto_names_on = 2131230845;
        public static int ic_auto_share_off = 2131230846;
        public static int ic_auto_share_on = 2131230847;
        public static int ic_auto_subscribe_off = 2131230848;
        public static int ic_auto_subscribe_on = 2131230849;
        public static int ic_live = 2131230856;
        public static int ic_notification = 2131230857;
        public static int ic_off = 2131230858;
        public static int ic_on = 2131230859;
        public static int ic_star_off = 2131230863;
        public static int ic_star_on = 2131230864;

        private drawable() {}
    }

    public static final class id {
        public static int notification_volume = 2131296381;
        public static int volume_down = 2131296452;
        public static int volume_up = 2131296453;

        private id() {}
    }

    public static final class layout {
        public static int notification_volume = 2131492911;

        private layout() {}
    }

    public static final class xml {
        public static int account_test_network = 2131820544;
        public static int automotive_app_desc = 2131820545;
        public static int data_extraction_rules = 2131820546;

        private xml() {}
    }
}
