package velravan.alexey.myadsYandex;

public final class R {
    private R() { }  // prevent instantiation
}
