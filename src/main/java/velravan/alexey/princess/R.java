package velravan.alexey.princess;

public final class R {
    private R() { }  // prevent instantiation
}
