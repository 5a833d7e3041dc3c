/*
 * Tests Siderial by driving its AWT component tree instead of calling its methods. The find helper
 * walks nested containers to collect TextFields and Buttons in panel order, and press sends an
 * ActionEvent straight to a labelled Button. Each test points user.home at a fresh temporary
 * directory, so any Siderial.ini that is read or written stays there. The Exit case runs this
 * class's main in a child JVM, then checks that JVM's exit status and the ini file it wrote.
 */
import java.applet.AppletStub;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 *  Drives Siderial through its own GUI: the TextFields in panel order
 *  (longitude, RA hours, RA minutes, Zulu, local, dial) and the Buttons.
 */
public class SiderialTest {

    @TempDir
    Path home;

    @BeforeEach
    void setHome() {
        // This must run before a test creates Siderial, or the real home directory's ini file
        // would be read.
        System.setProperty("user.home", home.toString());
    }

    /**
     *  Child JVM for the Exit test: sets the longitude and presses Exit.
     */
    public static void main(String[] argv) {
        Siderial s = new Siderial();
        s.init();
        // argv[0] is the longitude passed on the parent's command line.
        fields(s).get(0).setText(argv[0]);
        press(s, "Exit");
    }// main

    @Test
    void startOpensFrameAndTimerFillsOutputs() throws Exception {
        Siderial.main(new String[0]);
        Frame f = null;
        for(Frame each : Frame.getFrames()) {
            if(each.getTitle().equals("Siderial - (c) jdoe 2003")) f = each;
        }// for
        assertNotNull(f);
        try {
            List<TextField> t = fields((Container)f.getComponent(0));
            // Waits up to 100 polls of 100 ms, about ten seconds, for the timer to fill the dial
            // field.
            for(int i = 0; i < 100 && t.get(5).getText().isEmpty(); i++) Thread.sleep(100);
            // minutes fails the test unless each output matches h:mm.
            for(int i = 3; i < 6; i++) minutes(t.get(i));
        } 
        finally {
            // Disposing in finally keeps a failed assertion from leaving the frame open for later
            // tests.
            f.dispose();
        }
    }

    @Test
    void runComputesSiderialTimesAndWrapsAround() {
        Siderial s = new Siderial();
        s.init();
        // east of Greenwich, then one hour west of the current Zulu time
        // with a star RA beyond the local time: both wrap-arounds run
        double gmst = gmst();
        // For the first entry, longitude -30 gives local = zulu + 2. For the second, local = zulu
        // - (gmst + 1), which is about -1 hour and must wrap, while the dial 23:30 behind it wraps
        // again.
        double[][] entries = {{-30, 2, 30}, {(gmst + 1)*15, 23, 30}};
        List<TextField> t = fields(s);
        for(double[] e : entries) {
            t.get(0).setText("" + e[0]);
            t.get(1).setText("" + e[1]);
            t.get(2).setText("" + e[2]);
            press(s, "Run");
            double zulu = gmst();
            double local = zulu - e[0]/15;
            assertNear(zulu, t.get(3));
            assertNear(local, t.get(4));
            assertNear(local - e[1] - e[2]/60, t.get(5));
        }// for
    }

    @Test
    void exitSavesLongitudeAndNextStartReadsIt() throws Exception {
        // The child gets the same classpath and temporary home, so the parent can read the ini
        // file afterwards.
        Process p = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + home, "SiderialTest", "12.5").inheritIO().start();
        assertEquals(0, p.waitFor());
        assertTrue(Files.readString(home.resolve("Siderial.ini")).contains("Longitude=12.5"));

        Siderial s = new Siderial();
        s.init();
        assertEquals("12.5", fields(s).get(0).getText());
    }

    @Test
    void appletReadsNoIniAndHasNoExit() throws Exception {
        Files.writeString(home.resolve("Siderial.ini"), "Longitude=45\n");
        Siderial s = new Siderial();
        // the host's part: a stub that answers nothing
        s.setStub((AppletStub)Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {AppletStub.class}, (proxy, method, args) -> null));
        s.init();
        List<TextField> t = fields(s);
        // "0." instead of the 45 written above shows that the ini file was ignored in applet mode.
        assertEquals("0.", t.get(0).getText());
        assertTrue(buttons(s, "Exit").isEmpty());
        press(s, "Run");
        for(int i = 3; i < 6; i++) minutes(t.get(i));
    }

    @Test
    void emptyFieldFailsRunAndKeepsOutputs() {
        Siderial s = new Siderial();
        s.init();
        List<TextField> t = fields(s);
        // The first Run fills the outputs, so the later comparison checks real values rather than
        // blanks.
        press(s, "Run");
        String before = t.get(3).getText() + t.get(4).getText() + t.get(5).getText();
        t.get(2).setText("");
        // The exception passes out through dispatchEvent, and the outputs must stay as they were.
        assertThrows(NumberFormatException.class, () -> press(s, "Run"));
        assertEquals(before, t.get(3).getText() + t.get(4).getText() + t.get(5).getText());
    }

    /** Greenwich mean siderial time in hours, from the system clock. */
    private static double gmst() {
        // The number of days, with a fraction, elapsed since a fixed instant.
        double d = (System.currentTimeMillis() - 946728000000L)/86400000.0;
        return (18.697374558 + 24.06570982441908*d) % 24;
    }// gmst

    /** Asserts h:mm within two minutes of the expected hours, around the circle. */
    private static void assertNear(double hours, TextField f) {
        // floorMod folds the difference onto a 1440-minute circle. For example, text 0:01 against
        // 23.99 h gives floor(1439.4) = 1439 and floorMod(1 - 1439, 1440) = 2, which passes.
        int diff = Math.floorMod(minutes(f) - (int)Math.floor(hours*60), 24*60);
        assertTrue(diff <= 2 || diff >= 24*60 - 2, f.getText() + " for " + hours);
    }// assertNear

    private static int minutes(TextField f) {
        String text = f.getText();
        assertTrue(text.matches("\\d{1,2}:\\d\\d"), text);
        String[] hm = text.split(":");
        return Integer.parseInt(hm[0])*60 + Integer.parseInt(hm[1]);
    }// minutes

    private static void press(Container c, String label) {
        // Throws IndexOutOfBoundsException when no button has that label.
        Button b = buttons(c, label).get(0);
        b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
    }// press

    private static List<Button> buttons(Container c, String label) {
        List<Button> found = new ArrayList<Button>();
        for(Button b : find(c, Button.class, new ArrayList<Button>())) {
            if(b.getLabel().equals(label)) found.add(b);
        }// for
        return found;
    }// buttons

    private static List<TextField> fields(Container c) {
        return find(c, TextField.class, new ArrayList<TextField>());
    }// fields

    /**
     * A depth-first search in component order that appends to and returns found. A matching
     * component is not searched further, so a matching container's children are skipped.
     */
    private static <T> List<T> find(Container c, Class<T> type, List<T> found) {
        for(Component each : c.getComponents()) {
            if(type.isInstance(each)) found.add(type.cast(each));
            else if(each instanceof Container) find((Container)each, type, found);
        }// for
        return found;
    }// find

}// SiderialTest
