package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import mgb.emulator.j2me.free.d508.v0.MGBMIDlet;

import org.junit.Test;

// A corrupt part, placed ahead of the shipped one on the class path, must end
// the application through MGBMIDlet.abort() before the game runs. The phone
// runs in its own JVM with --quit, so ending the MIDlet ends the process.
public class CorruptPackageTest {

    @Test
    public void aPartOffItsSizeOrABrokenFillTableEndsTheApplication() throws Exception {
        byte[] part3 = read("/3");
        byte[] longer = new byte[part3.length + 11];
        System.arraycopy(part3, 0, longer, 0, part3.length);
        assertTrue(ends("3", longer));

        // Part 0: the 38-byte header, then the first fill area; bytes 42 to 45 are its length.
        byte[] part0 = read("/0");
        part0[42] = 0;
        part0[43] = 0;
        part0[44] = 0;
        part0[45] = 0;
        assertTrue(ends("0", part0));
    }

    private static byte[] read(String name) throws Exception {
        InputStream in = CorruptPackageTest.class.getResourceAsStream(name);
        byte[] data = new byte[in.available()];
        new DataInputStream(in).readFully(data);
        return data;
    }

    // Runs the MIDlet with the part replaced; true if the process ends by itself.
    private static boolean ends(String part, byte[] data) throws Exception {
        File dir = new File("target/corrupt-" + part);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, part));
        out.write(data);
        out.close();
        Process phone = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp",
                dir.getPath() + File.pathSeparator + System.getProperty("java.class.path"),
                "org.microemu.app.Headless", "--quit", "--appclassloader", "system",
                MGBMIDlet.class.getName()).redirectErrorStream(true)
                .redirectOutput(new File(dir, "phone.log")).start();
        boolean ended = phone.waitFor(20, TimeUnit.SECONDS);
        phone.destroy();
        return ended && phone.exitValue() == 0;
    }
}
