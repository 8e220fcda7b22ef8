package vn.obmevio.labelprinter;

public final class R {

    private R() {}
}
