package ru.elvetec.girl_princess1;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int dress0 = 2131099776;
        public static int dress1 = 2131099777;
        public static int dress10 = 2131099778;
        public static int dress11 = 2131099779;
        public static int dress12 = 2131099780;
        public static int dress12_mask = 2131099781;
        public static int dress13 = 2131099782;
        public static int dress13_mask = 2131099783;
        public static int dress14 = 2131099784;
        public static int dress15 = 2131099785;
        public static int dress15_mask = 2131099786;
        public static int dress16 = 2131099787;
        public static int dress16_mask = 2131099788;
        public static int dress17 = 2131099789;
        public static int dress17_mask = 2131099790;
        public static int dress18 = 2131099791;
        public static int dress18_mask = 2131099792;
        public static int dress19 = 2131099793;
        public static int dress19_mask = 2131099794;
        public static int dress2 = 2131099795;
        public static int dress21 = 2131099796;
        public static int dress21_mask = 2131099797;
        public static int dress3 = 2131099798;
        public static int dress4 = 2131099799;
        public static int dress5 = 2131099800;
        public static int dress6 = 2131099801;
        public static int dress7 = 2131099802;
        public static int dress8 = 2131099803;
        public static int dress9 = 2131099804;
        public static int dress9_mask = 2131099805;
        public static int hair0 = 2131099812;
        public static int hair1 = 2131099813;
        public static int hair10 = 2131099814;
        public static int hair2 = 2131099815;
        public static int hair3 = 2131099816;
        public static int hair7 = 2131099817;
        public static int hair8 = 2131099818;
        public static int hair9 = 2131099819;
        public static int hand = 2131099820;
        public static int hat0 = 2131099821;
        public static int hat0_mask = 2131099822;
        public static int hat1 = 2131099823;
        public static int hat2 = 2131099824;
        public static int hat2_mask = 2131099825;
        public static int hat3 = 2131099826;
        public static int hat3_mask = 2131099827;
        public static int hat4 = 2131099828;
        public static int hat4_mask = 2131099829;
        public static int hat5 = 2131099830;
        public static int hat6 = 2131099831;
        public static int hat7 = 2131099832;
        public static int hat7_mask = 2131099833;
    }

    public static final class raw {
        private raw() {}

        public static int hair = 2131427334;
        public static int hand0 = 2131427335;
        public static int hand1 = 2131427336;
        public static int hat = 2131427337;
        public static int skirt0 = 2131427341;
        public static int skirt1 = 2131427342;
        public static int skirt2 = 2131427343;
        public static int skirt3 = 2131427344;
        public static int skirt4 = 2131427345;
        public static int skirt5 = 2131427346;
        public static int skirt6 = 2131427347;
        public static int top = 2131427348;
    }

    public static final class string {
        private string() {}

        public static int collectCrystals = 2131492908;
    }
}
