package es.dallato.app;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class color {
        public static int marca = 0x7f050042;
        public static int barra = 0x7f050021;
        public static int fondo = 0x7f05003d;
        private color() {}
    }

    public static final class style {
        public static int Tema = 0x7f0e00bc;
        private style() {}
    }

    public static final class xml {
        public static int archivos = 0x7f100000;
        public static int red_segura = 0x7f100001;
        private xml() {}
    }
}
