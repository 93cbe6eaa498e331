package ru.elvetec.gamelib;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int back = 2131099743;
        public static int black = 2131099748;
        public static int bronze = 2131099750;
        public static int button_0_decor = 2131099751;
        public static int button_0_fon = 2131099752;
        public static int button_1_decor = 2131099753;
        public static int button_1_fon = 2131099754;
        public static int frame1 = 2131099806;
        public static int frame2 = 2131099807;
        public static int frame2_mask = 2131099808;
        public static int gold = 2131099809;
        public static int iskra = 2131099839;
        public static int kitten = 2131099840;
        public static int kitten_mask = 2131099841;
        public static int krestik = 2131099842;
        public static int levels_separator = 2131099843;
        public static int off = 2131099858;
        public static int ok = 2131099861;
        public static int on = 2131099862;
        public static int paint_button = 2131099863;
        public static int rates_fon = 2131099865;
        public static int rates_fon_mask = 2131099866;
        public static int settings = 2131099874;
        public static int shirma = 2131099875;
        public static int silver = 2131099876;
        public static int star = 2131099877;
        public static int star_bad = 2131099878;
        public static int up = 2131099884;
        public static int zamok = 2131099900;
    }

    public static final class raw {
        private raw() {}

        public static int plane_1x1 = 2131427340;
    }

    public static final class string {
        private string() {}

        public static int Close = 2131492864;
        public static int adsAndResume = 2131492904;
        public static int coins = 2131492907;
        public static int collectMore = 2131492909;
        public static int collectMoreCristals = 2131492910;
        public static int controlType = 2131492929;
        public static int controlTypeButtons = 2131492930;
        public static int controlTypeButtonsAndSwipes = 2131492931;
        public static int controlTypeSwipes = 2131492932;
        public static int controlTypeTapTap = 2131492933;
        public static int enterName = 2131492935;
        public static int exit = 2131492936;
        public static int failed = 2131492938;
        public static int feedback = 2131492942;
        public static int feedback3 = 2131492943;
        public static int gameRates = 2131492944;
        public static int leaderbord = 2131492945;
        public static int level = 2131492946;
        public static int loadingText = 2131492947;
        public static int music = 2131492948;
        public static int next = 2131492952;
        public static int privacy = 2131492964;
        public static int resume = 2131492965;
        public static int setup = 2131492974;
        public static int signIn = 2131492975;
        public static int startButton = 2131492976;
        public static int success = 2131492978;
        public static int thisIsAds = 2131492980;
        public static int tryNewGame = 2131492981;
        public static int version = 2131492984;
        public static int volume = 2131492985;
        public static int wallpaper = 2131492986;
    }
}
