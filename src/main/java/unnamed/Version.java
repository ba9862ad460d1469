package unnamed;

// The version shown on the About screen as a.b.c.d.
public class Version {

    public static final int[] parts = { 1, 0, 0, 0 };
}
