package club.mimeren.ronquino;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int fondo = 0x7f04000d;
    }

    public static final class drawable {
        private drawable() {}
        public static int luna_saluda = 0x7f06001a;
        public static int luna_aplaude = 0x7f060019;
        public static int ic_stat_luna = 0x7f060018;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
    }

    public static final class raw {
        private raw() {}
        public static int amanecer = 0x7f0b0000;
        public static int clasico = 0x7f0b0002;
        public static int guitarra = 0x7f0b0003;
        public static int manana = 0x7f0b0004;
        public static int marimba = 0x7f0b0005;
        public static int pajaros = 0x7f0b0006;
        public static int campanitas = 0x7f0b0001;
    }

    public static final class style {
        private style() {}
        public static int Tema = 0x7f0d0000;
    }
}
