package velravan.alexey.princess_core;

public final class R {
    private R() { }  // prevent instantiation


    public static final class string {
        private string() { }  // prevent instantiation

        public static int appName = 2131492906;
    }

    /**
     *  Class containing reference to all XML files.
     */
    public static final class xml {
        private xml() { }  // prevent instantiation

        public static int backup_descriptor = 2131689472;
        public static int wallpaper = 2131689474;
    }

    /**
     * The drawable.
     */
    public static final class drawable {
        private drawable() { }  // prevent instantiation

        public static int babochka_0 = 2131099735;
        public static int babochka_1 = 2131099736;
        public static int babochka_2 = 2131099737;
        public static int babochka_3 = 2131099738;
        public static int babochka_4 = 2131099739;
        public static int babochka_5 = 2131099740;
        public static int babochka_6 = 2131099741;
        public static int babochka_7 = 2131099742;
        public static int beton = 2131099744;
        public static int bg0 = 2131099745;
        public static int bg1 = 2131099746;
        public static int bg4 = 2131099747;
        public static int bonus = 2131099749;
        public static int button_r = 2131099755;
        public static int door = 2131099775;
        public static int horizont = 2131099834;
        public static int ic_launcher_background = 2131099836;
        public static int inside = 2131099837;
        public static int iron2 = 2131099838;
        public static int main = 2131099844;
        public static int mramor = 2131099845;
        public static int road0 = 2131099867;
        public static int road1 = 2131099868;
        public static int road2 = 2131099869;
        public static int road3 = 2131099870;
        public static int road4 = 2131099871;
        public static int road5 = 2131099872;
        public static int road6 = 2131099873;
        public static int tower0 = 2131099881;
        public static int tower1 = 2131099882;
        public static int tower2 = 2131099883;
        public static int wall1 = 2131099885;
        public static int wallpaper_main = 2131099886;
        public static int wallpaper_mask = 2131099887;
        public static int water0 = 2131099888;
        public static int water2 = 2131099889;
        public static int water3 = 2131099890;
        public static int water4 = 2131099891;
        public static int water5 = 2131099892;
    }
    public static final class mipmap {
        private mipmap() { }  // prevent instantiation

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
        public static int ic_launcher_round = 2131361794;
    }

    /**
     *  Class containing reference to all the raw resources.
     */
    public static final class raw {
        private raw() { }  // prevent instantiation

        public static int babochka = 2131427328;
        public static int bonus = 2131427329;
        public static int bonus_model = 2131427330;
        public static int bul = 2131427331;
        public static int cube_1x1 = 2131427332;
        public static int door = 2131427333;
        public static int inside = 2131427338;
        public static int main = 2131427339;
        public static int tower0 = 2131427349;
        public static int tower1 = 2131427350;
        public static int tower2 = 2131427351;
        public static int walls = 2131427352;
        public static int win = 2131427353;
    }

}
